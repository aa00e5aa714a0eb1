/*
 * Adapts a servlet response to the router's response view, so the router can clear it, set
 * headers, stream a body and add cookies without touching servlet types.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the response view on to a servlet response.
 */
public class ServletWrappedHttpResponse implements WrappedHttpResponse {

    private final HttpServletResponse response;

    public ServletWrappedHttpResponse(HttpServletResponse response) {
        this.response = response;
    }

    @Override
    public void reset() {
        // Clears status, headers and buffered body; the servlet API throws IllegalStateException
        // once the response is committed.
        response.reset();
    }

    @Override
    public void setHeader(String name, String value) {
        response.setHeader(name, value);
    }

    @Override
    public void setContentType(String type) {
        response.setContentType(type);
    }

    @Override
    public void setContentLength(long length) {
        // Uses the long variant, so files over 2 GB still get a correct Content-Length.
        response.setContentLengthLong(length);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return response.getOutputStream();
    }

    @Override
    public void flushBuffer() throws IOException {
        response.flushBuffer();
    }

    @Override
    public void addCookie(String name, String value, String path, Integer maxAge) {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(path);
        // A null maxAge leaves the servlet default of -1, so the cookie lasts until the browser
        // closes.
        if (maxAge != null) {
            cookie.setMaxAge(maxAge);
        }
        response.addCookie(cookie);
    }
}
