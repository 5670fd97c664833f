/*
 * Holds one queued update: its kind, an optional gesture, frame batch and view info, and a
 * timestamp. Recorder.enqueueTouch creates these for its event queue.
 */
package app.recording;

public class TouchEvent {
    public NativeViewInfo sourceState;
    public UpdateKind eventType;
    public long timestamp;
    public FrameBatch target;
    public GestureType data;

    /**
     * Uses the caller's timestamp and empty view info, leaving the gesture and batch null.
     */
    public TouchEvent(UpdateKind type, long timestamp) {
        sourceState = NativeViewInfo.empty();
        eventType = type;
        this.timestamp = timestamp;
    }

    public UpdateKind getType() {
        return eventType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public FrameBatch getTarget() {
        return target;
    }

    public GestureType getData() {
        return data;
    }

    public NativeViewInfo getState() {
        return sourceState;
    }

    public TouchEvent(UpdateKind type, GestureType data, FrameBatch target, NativeViewInfo state) {
        eventType = type;
        this.target = target;
        sourceState = state;
        this.data = data;
        // Timestamped with elapsed realtime at construction rather than by the caller.
        timestamp = TimeUtils.elapsedRealtime();
    }
}
