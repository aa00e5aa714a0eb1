/*
 * Gives one uploaded file's client-side name, its form field name, and its content as a stream or
 * copied into a given file.
 */
package com.company.product.direct.server.controller.interfaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * One file uploaded with a multipart call.
 */
public interface UploadFileInfo {

    String getOriginalFilename();

    InputStream getStream() throws IOException;

    void transferTo(File targetFile) throws IOException;

    String getFileUploadFieldName();
}
