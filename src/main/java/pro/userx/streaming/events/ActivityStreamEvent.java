/*
 * Lifecycle stream event carrying an optional id and a required phase; the phase is serialized by
 * its enum constant name.
 */
package pro.userx.streaming.events;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import app.recording.LifecycleEvent;

public class ActivityStreamEvent extends BaseStreamEvent {

    private final String id;
    private final LifecycleEvent phase;

    public ActivityStreamEvent(long time, String id, LifecycleEvent phase) {
        super(StreamEventType.ACTIVITY, time);
        this.id = id;
        this.phase = phase;
    }

    public LifecycleEvent getPhase() {
        return phase;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject json = getJsonObject();

        // The id is left out of the JSON when it is null or empty.
        if (!TextUtils.isEmpty(id)) {
            json.put("id", id);
        }

        // The phase must be non-null, because name() is called on it.
        json.put("phase", phase.name());

        return json.toString();
    }
}
