/*
 * Two lifecycle states; allStates builds a new array on each call.
 */
package app.recording;

public enum LifecycleEvent {

    RESUME, PAUSE;

    public static LifecycleEvent[] allStates () {
        return new LifecycleEvent[]{RESUME, PAUSE};
    }

}
