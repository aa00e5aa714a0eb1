/*
 * Abstracts the request data the utilities read: headers, client address, TLS flag, parameters and
 * multipart files keyed by form field name.
 */
package com.company.product.direct.server.controller.interfaces;

import java.util.Map;

import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

public interface WrappedHttpRequest {
    String getHeader(String name);

    String getRemoteAddr();

    boolean isSecure();

    boolean isMultipart();

    Map<String, String[]> getParameterMap();

    Map<String, MultipartFile> getFileMap();

    MultiValueMap<String, MultipartFile> getMultiFileMap();
}
