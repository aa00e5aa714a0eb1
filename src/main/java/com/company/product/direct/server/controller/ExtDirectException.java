package com.company.product.direct.server.controller;

/**
 * Tells where a direct call failed, around the failure itself.
 */
public class ExtDirectException extends RuntimeException {

    /**
     * Unchecked, so it passes through the routing code without throws clauses.
     */
    public ExtDirectException(String message, Throwable cause) {
        super(message, cause);
    }
}
