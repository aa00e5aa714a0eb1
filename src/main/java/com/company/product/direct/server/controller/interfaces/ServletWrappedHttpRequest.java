/*
 * Adapts a servlet request to the router's request view, passing header, address, security,
 * parameter and file lookups straight through. Multipart handling depends on Spring having already
 * resolved the upload into a MultipartHttpServletRequest, which is what isMultipart checks.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Hands the request view on to a servlet request; the file maps are there for multipart requests only.
 */
public class ServletWrappedHttpRequest implements WrappedHttpRequest {

    private final HttpServletRequest request;

    public ServletWrappedHttpRequest(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public String getHeader(String name) {
        return request.getHeader(name);
    }

    @Override
    public String getRemoteAddr() {
        return request.getRemoteAddr();
    }

    @Override
    public boolean isSecure() {
        return request.isSecure();
    }

    @Override
    public boolean isMultipart() {
        // True only when Spring's multipart resolver has wrapped the request; a plain JSON post is
        // a bare servlet request.
        return request instanceof MultipartHttpServletRequest;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return request.getParameterMap();
    }

    @Override
    public Map<String, MultipartFile> getFileMap() {
        // Throws ClassCastException on a non-multipart request, so check isMultipart first; the
        // same holds for getMultiFileMap, which keeps every file under a repeated field name where
        // this map keeps one.
        return ((MultipartHttpServletRequest) request).getFileMap();
    }

    @Override
    public MultiValueMap<String, MultipartFile> getMultiFileMap() {
        return ((MultipartHttpServletRequest) request).getMultiFileMap();
    }
}
