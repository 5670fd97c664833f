/*
 * Kinds of session stream events; each name is written as an event's type.
 */
package pro.userx.streaming.events;

public enum StreamEventType {
    DEVICE_INFO, ACTIVITY, SCREEN, EVENT, SYSTEM, TOUCH, USER_ID, USER_ATTRIBUTES, CRASH
}
