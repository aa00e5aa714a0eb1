package com.company.product.direct.server.controller;

import com.company.product.direct.server.controller.interfaces.UploadFileInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What is known about the ongoing direct call: the wrapped request and response, the caller's
 * address, the uploaded files and the name to send a returned file under.
 */
public class CallMetadata {

    /**
     * Typed as Object; callers cast back to the wrapper they passed in.
     */
    private final Object request;
    private final Object response;
    private final String address;
    private List<UploadFileInfo> originalFiles;
    /**
     * Keyed by File, which compares by path; a File not registered for this call gives null.
     */
    private final Map<File, String> originalFileNames = new HashMap<>(4);
    /**
     * Set by an action to send a returned file under this name instead of the file's own, as the
     * Content-Disposition filename.
     */
    private String responseCustomFileName;

    public CallMetadata(Object request, Object response, String address) {
        this.request = request;
        this.response = response;
        this.address = address;
    }

    public Object getRequest() {
        return request;
    }

    public Object getResponse() {
        return response;
    }

    public String getAddress() {
        return address;
    }

    public List<UploadFileInfo> getOriginalFiles() {
        return originalFiles;
    }

    public void setOriginalFiles(List<UploadFileInfo> originalFiles) {
        this.originalFiles = originalFiles;
    }

    /**
     * A second file with the same path replaces the earlier name.
     */
    public void addOriginalFileName(File file, String originalFileName) {
        originalFileNames.put(file, originalFileName);
    }

    /**
     * @return the client-side name of an uploaded file's temporary copy
     */
    public String getOriginalFileName(File file) {
        return originalFileNames.get(file);
    }

    public String getResponseCustomFileName() {
        return responseCustomFileName;
    }

    public void setResponseCustomFileName(String responseCustomFileName) {
        this.responseCustomFileName = responseCustomFileName;
    }
}
