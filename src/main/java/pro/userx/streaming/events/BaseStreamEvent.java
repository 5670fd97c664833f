package pro.userx.streaming.events;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event of the session stream: its type and time, written as one JSON line.
 */
public abstract class BaseStreamEvent {
    private final StreamEventType type;
    private final long time;

    public BaseStreamEvent(StreamEventType type, long time) {
        this.type = type;
        this.time = time;
    }

    /**
     * A new object holding the fields every event has; subclasses add their own to it.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type.name());
        json.put("time", time);
        return json;
    }

    public abstract String toJson() throws JSONException;
}
