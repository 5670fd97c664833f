package app.callbacks;

import core.BaseCallback;

/**
 * Callback type without members of its own
 */

public interface TaskCallback extends BaseCallback {
}
