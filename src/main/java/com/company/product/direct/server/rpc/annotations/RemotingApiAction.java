package com.company.product.direct.server.rpc.annotations;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean as a remoting action, known to clients by the simple name of {@link #value()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface RemotingApiAction {
    // Only the simple name is used: FileActions.class makes the action "FileActions" in calls and
    // in the API.
    public Class<?> value();

    /** Adaptors the router's Gson reads parameters and writes results through. */
    public Class<? extends RuntimeTypeAdaptor>[] typeAdaptors() default {};
}
