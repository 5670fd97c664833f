/*
 * User-id stream event, timestamped at construction, that carries one optional string value.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.recording.TimeUtils;

public class UserIdStreamEvent extends BaseStreamEvent {

    private final String value;

    public UserIdStreamEvent(String value) {
        super(StreamEventType.USER_ID, TimeUtils.elapsedRealtime());
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        // With a null or empty value, the JSON holds only what getJsonObject supplies.
        if (!TextUtils.isEmpty(value)) {
            json.put("value", value);
        }

        return json.toString();
    }
}
