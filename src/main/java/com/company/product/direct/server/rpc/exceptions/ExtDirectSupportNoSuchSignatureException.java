package com.company.product.direct.server.rpc.exceptions;

/**
 * No action or method is registered under the requested name.
 */
public class ExtDirectSupportNoSuchSignatureException extends Exception {

    /**
     * The message names the unknown part, e.g. "'NoAction' action" or "'nope' method".
     */
    public ExtDirectSupportNoSuchSignatureException(String message) {
        super(message);
    }
}
