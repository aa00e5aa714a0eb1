/*
 * Holds one remote call's routing fields. Action and method pick the target and tid pairs the
 * answer with the call. Sid and client ride along with the call. Each setter returns the same
 * object, so a call built from multipart form fields can be filled in one chain.
 */
package com.company.product.direct.dto;

/**
 * One Ext Direct call as sent by the client; read from the JSON body by Gson or built from
 * multipart form fields.
 */
public class ExtDirectApiRequest {

    private String action;
    private String method;
    /**
     * Kept as text: a numeric tid in the JSON body, such as 7, is read by Gson into the string
     * "7", and the answer echoes it quoted.
     */
    private String tid;
    private String type;
    private String sid;
    private String client;

    public String getAction() {
        return action;
    }

    public ExtDirectApiRequest setAction(String action) {
        this.action = action;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public ExtDirectApiRequest setMethod(String method) {
        this.method = method;
        return this;
    }

    public String getTid() {
        return tid;
    }

    public ExtDirectApiRequest setTid(String tid) {
        this.tid = tid;
        return this;
    }

    public String getType() {
        return type;
    }

    public ExtDirectApiRequest setType(String type) {
        this.type = type;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public ExtDirectApiRequest setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public String getClient() {
        return client;
    }

    public ExtDirectApiRequest setClient(String client) {
        this.client = client;
        return this;
    }
}
