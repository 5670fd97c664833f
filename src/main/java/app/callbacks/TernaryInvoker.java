package app.callbacks;

import core.BaseCallback;

/**
 * Invokes method with three arguments and result
 */

public interface TernaryInvoker extends BaseCallback {

    /**
     * Receives all three arguments in order and returns the call's result as an object.
     */
    Object invoke(Object arg1, Object arg2, Object arg3);

}
