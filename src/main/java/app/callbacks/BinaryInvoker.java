package app.callbacks;

import core.BaseCallback;

/**
 * Invokes method with two arguments and result
 */

public interface BinaryInvoker extends BaseCallback {

    /**
     * Receives both arguments in order and returns the call's result as an object.
     */
    Object invoke(Object arg1, Object arg2);

}
