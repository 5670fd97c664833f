/*
 * Kinds of recognized gesture; TAP is the only one here.
 */
package app.recording;

public enum GestureType {
    TAP
}
