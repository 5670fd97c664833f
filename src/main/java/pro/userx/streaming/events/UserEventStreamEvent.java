/*
 * Named user event with optional string parameters, serialized under the EVENT stream type.
 */
package pro.userx.streaming.events;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.recording.TimeUtils;

public class UserEventStreamEvent extends BaseStreamEvent {

    private final String name;

    private final Map<String, String> params;

    public UserEventStreamEvent(long time, String name, Map<String, String> params) {
        // A time of 0 is replaced with the current elapsed realtime; any other value is kept.
        super(StreamEventType.EVENT, time == 0 ? TimeUtils.elapsedRealtime() : time);
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getParams() {
        return params;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        json.put("name", name);

        // Params are nested as a JSON object only when there is at least one entry.
        if (params != null && !params.isEmpty()) {
            json.put("params", new JSONObject(params));
        }

        return json.toString();
    }
}
