/*
 * Mutable record of one captured screen: its time, an untyped payload, the source activity, a
 * label and whether the app was in the foreground. The constructor does not set the summary, so it
 * reads null until setSummary is called.
 */
package app.recording;

import android.app.Activity;

public class ScreenRecord {

    public long timestamp;

    /**
     * The payload is untyped, so readers must cast it to whatever type the producer stored.
     */
    public Object payload;

    public Activity activity;

    public String label;

    public boolean foreground;

    public EventSummary summary;

    public ScreenRecord(long timestamp, Object payload, Activity activity, String label, boolean fg) {
        this.timestamp = timestamp;
        this.payload = payload;
        this.activity = activity;
        this.label = label;
        this.foreground = fg;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSummary(EventSummary summary) {
        this.summary = summary;
    }

    public String getLabel() {
        return label;
    }

    public Object getPayload() {
        return payload;
    }

    public EventSummary getSummary() {
        return summary;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isForeground() {
        return foreground;
    }
}
