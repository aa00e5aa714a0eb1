package com.company.product.direct.server.rpc.model;

import java.util.Map;

/**
 * The API description exposed to clients: the namespace and, per action name, its methods by name.
 */
public class RemotingMetadata {

    private String namespace;
    /**
     * Outer key is the action's simple name, inner key the method name, e.g. EchoAction, then
     * hello.
     */
    private Map<String, Map<String, RemotingMethod>> actions;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Map<String, Map<String, RemotingMethod>> getActions() {
        return actions;
    }

    public void setActions(Map<String, Map<String, RemotingMethod>> actions) {
        this.actions = actions;
    }
}
