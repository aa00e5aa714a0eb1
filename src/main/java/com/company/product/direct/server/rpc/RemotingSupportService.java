/*
 * Declares the contract for remote actions: API-wide metadata or metadata for one action and
 * method pair, the bean and bean name behind an action, reflective Method lookup, dispatch with
 * arguments, and the registered runtime type adaptors.
 */
package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMetadata;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.Method;
import java.util.List;

public interface RemotingSupportService {

    RemotingMetadata getMetadata();

    boolean exists(String action, String method);

    String getBeanName(String action);

    Object dispatch(String action, Method method, Object args) throws ExtDirectSupportNoSuchSignatureException, ExtDirectSupportInvocationException;

    Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException;

    /**
     * This overload describes a single method of an action, while the no-argument getMetadata
     * covers the whole API.
     */
    RemotingMethod getMetadata(String action, String method)
            throws ExtDirectSupportNoSuchSignatureException;

    List<RuntimeTypeAdaptor> getTypeAdaptors();

    Object getBeanFor(String action);
}
