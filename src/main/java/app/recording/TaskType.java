/*
 * Names three task kinds: config requests, session uploads and icon uploads.
 */
package app.recording;

public enum TaskType {
    REQUEST_CONFIGS,
    UPLOAD_SESSION,
    UPLOAD_ICON
}
