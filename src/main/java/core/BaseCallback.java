package core;

/**
 * Marker type shared by every callback interface in app.callbacks.
 */
public interface BaseCallback {
}
