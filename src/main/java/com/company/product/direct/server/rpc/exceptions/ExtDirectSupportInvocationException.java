package com.company.product.direct.server.rpc.exceptions;

/**
 * Wraps what an action method threw when it was invoked.
 */
public class ExtDirectSupportInvocationException extends Exception {

    /**
     * Checked, so every caller of an invocation must handle an action's failure.
     */
    public ExtDirectSupportInvocationException(Throwable cause) {
        super(cause);
    }
}
