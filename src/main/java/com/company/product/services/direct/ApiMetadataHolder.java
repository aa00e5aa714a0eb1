/*
 * Serializes the remoting API description to JSON when it is first asked for, then returns the
 * cached text on later calls.
 */
package com.company.product.services.direct;

import com.company.product.direct.server.rpc.RemotingSupportService;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the API description as JSON; made on the first call, when every action is registered.
 */
@Service
public class ApiMetadataHolder {

    @Autowired
    private RemotingSupportService remotingSupportService;

    /**
     * Volatile, so another thread sees the finished string rather than a stale null.
     */
    private volatile String serializedMetadata;

    public String getSerializedMetadata() {
        if (serializedMetadata == null) {
            // Class values, such as parameter types, are written as their full names, for example
            // java.lang.String, as the API test expects.
            serializedMetadata = new GsonBuilder()
                    .registerTypeAdapter(Class.class, (JsonSerializer<Class<?>>) (clazz, type, context) -> new JsonPrimitive(clazz.getName()))
                    .create()
                    .toJson(remotingSupportService.getMetadata());
        }
        return serializedMetadata;
    }
}
