/*
 * Builds the answer to one call by copying type, tid, action and method from the request, so a
 * client can match each answer to its call, also within a batch. Data, message, where and cause
 * stay null until set. Gson leaves null fields out by default, so a plain answer carries only the
 * echoed fields and data.
 */
package com.company.product.direct.dto;

/**
 * The answer to one Ext Direct call; echoes the request's type, tid, action and method.
 */
public class ExtDirectApiResponse {

    /**
     * Replaces the echoed request type on a failed call; clients tell failed answers apart by this
     * value.
     */
    public static final String TYPE_EXCEPTION = "exception";

    private String type;
    private String tid;
    private String action;
    private String method;
    private Object data;
    private String message;
    private String where;
    private String cause;

    public ExtDirectApiResponse(ExtDirectApiRequest request) {
        this.type = request.getType();
        this.tid = request.getTid();
        this.action = request.getAction();
        this.method = request.getMethod();
    }

    /**
     * Changes only the type. Message, where and cause must be set with their own setters, and tid,
     * action and method keep their echoed values.
     */
    public ExtDirectApiResponse makeException() {
        this.type = TYPE_EXCEPTION;
        return this;
    }

    public String getType() {
        return type;
    }

    public String getTid() {
        return tid;
    }

    public String getAction() {
        return action;
    }

    public String getMethod() {
        return method;
    }

    public Object getData() {
        return data;
    }

    public ExtDirectApiResponse setData(Object data) {
        this.data = data;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public ExtDirectApiResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getWhere() {
        return where;
    }

    public ExtDirectApiResponse setWhere(String where) {
        this.where = where;
        return this;
    }

    public String getCause() {
        return cause;
    }

    public ExtDirectApiResponse setCause(String cause) {
        this.cause = cause;
        return this;
    }
}
