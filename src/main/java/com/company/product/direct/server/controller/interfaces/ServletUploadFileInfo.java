/*
 * Adapts a Spring MultipartFile to UploadFileInfo by forwarding each call to the wrapped file:
 * original filename, content stream, transfer to disk and form field name. It keeps no state of
 * its own, so every result depends on the MultipartFile.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.web.multipart.MultipartFile;

public class ServletUploadFileInfo implements UploadFileInfo {

    private MultipartFile multipartFile;

    /**
     * The file is stored without a null check, so a null part fails on the first method call.
     */
    public ServletUploadFileInfo(MultipartFile multipartFile) {
        this.multipartFile = multipartFile;
    }

    @Override
    public String getOriginalFilename() {
        return multipartFile.getOriginalFilename();
    }

    @Override
    public InputStream getStream() throws IOException {
        return multipartFile.getInputStream();
    }

    @Override
    public void transferTo(File targetFile) throws IOException {
        multipartFile.transferTo(targetFile);
    }

    @Override
    public String getFileUploadFieldName() {
        // getName returns the multipart form field name, not the uploaded filename.
        return multipartFile.getName();
    }

}
