package com.company.product.direct.server.controller;

/**
 * Holder class for {@link CallMetadata} for the current thread.
 * Implemented as stub context holder for most common cases.
 *
 */
public class CallContext {

    /**
     * Each thread sees only its own metadata. Whoever sets a value must reset it to null
     * afterwards.
     */
    private static ThreadLocal<CallMetadata> contexts = new ThreadLocal<>();
    
    public static CallMetadata getCallMetadata() {
    	return contexts.get();
    }

    public static void setCallMetadata(CallMetadata cm) {
    	contexts.set(cm);
    }
}
