/*
 * Kinds of update; TOUCH is the only kind declared.
 */
package app.recording;

public enum UpdateKind {
    TOUCH
}
