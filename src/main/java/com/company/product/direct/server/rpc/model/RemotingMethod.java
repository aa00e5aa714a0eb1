/*
 * Holds the name, parameter types and response-handling flags of one remote method. They are set
 * once in the constructor, and the class offers getters but no setters.
 */
package com.company.product.direct.server.rpc.model;

public class RemotingMethod {

    private String name;
    /**
     * skipResponseWrite is the only flag kept as a boxed Boolean, so it can be null and callers of
     * getSkipResponseWrite must allow for that.
     */
    private Boolean skipResponseWrite;
    private Class[] parameterTypes;
    private boolean deleteFile;
    private boolean disableBuffering;
    private boolean useMultipartResponse;

    /**
     * The other Boolean arguments are unboxed into primitive fields, so passing null for
     * deleteFile, disableBuffering or useMultipartResponse throws NullPointerException.
     */
    public RemotingMethod(String name, Boolean deleteFile, Boolean skipResponseWrite,
                          Boolean disableBuffering, Boolean useMultipartResponse, Class[] parameterTypes) {
        this.name = name;
        this.skipResponseWrite = skipResponseWrite;
        this.disableBuffering = disableBuffering;
        this.parameterTypes = parameterTypes;
        this.deleteFile = deleteFile;
        this.useMultipartResponse = useMultipartResponse;
    }

    public boolean isDisableBuffering() {
        return disableBuffering;
    }

    public Boolean getSkipResponseWrite() {
        return skipResponseWrite;
    }

    public boolean isDeleteFile() {
        return deleteFile;
    }

    public String getName() {
        return name;
    }

    /**
     * The stored array itself is returned, so changes made by a caller are seen by this object.
     */
    public Class[] getParameterTypes() {
        return parameterTypes;
    }

    public boolean isUseMultipartResponse() {
        return useMultipartResponse;
    }
}
