/*
 * Crash stream event stamped with the elapsed-realtime clock at construction, carrying a message,
 * a stack trace and an optional external id.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.recording.TimeUtils;

public class CrashStreamEvent extends BaseStreamEvent {

    private final String externalId;
    private final String message;
    private final String stackTrace;

    public CrashStreamEvent(String message, String stackTrace, String externalId) {
        super(StreamEventType.CRASH, TimeUtils.elapsedRealtime());
        this.message = message;
        this.stackTrace = stackTrace;
        this.externalId = externalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        // Written without an emptiness check; with org.json, a null value leaves the key out.
        json.put("message", message);
        json.put("stackTrace", stackTrace);

        // The external id appears only when it is non-empty.
        if (!TextUtils.isEmpty(externalId)) {
            json.put("externalId", externalId);
        }

        return json.toString();
    }
}
