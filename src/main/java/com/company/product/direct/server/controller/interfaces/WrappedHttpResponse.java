/*
 * Abstracts the response operations used for downloads; ExtDirectWebUtils resets it, sets headers,
 * writes the body stream, then flushes.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.IOException;
import java.io.OutputStream;

public interface WrappedHttpResponse {
    void reset();

    void setHeader(String name, String value);

    void setContentType(String type);

    void setContentLength(long length);

    OutputStream getOutputStream() throws IOException;

    void flushBuffer() throws IOException;

    void addCookie(String name, String value, String path, Integer maxAge);
}
