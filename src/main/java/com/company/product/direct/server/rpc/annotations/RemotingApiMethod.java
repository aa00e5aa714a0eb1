/*
 * Marks a method with runtime-readable flags for remote invocation: file deletion, multipart or
 * skipped response writing, buffering, and which tenant kinds may call it. Only isTenantAllowed
 * defaults to true.
 */
package com.company.product.direct.server.rpc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface RemotingApiMethod {
    public boolean killFile() default false;

    public boolean useMultipartResponse() default false;

    public boolean skipResponseWrite() default false;

    public boolean disableBuffering() default false;

    public boolean isMasterTenantAllowed() default false;

    public boolean isTenantAllowed() default true;
}
