package app.callbacks;

import core.BaseCallback;

/**
 * Invokes method with single argument and result
 */

public interface UnaryInvoker extends BaseCallback {

    /**
     * Receives the single argument and returns the call's result as an object.
     */
    Object invoke(Object arg);

}
