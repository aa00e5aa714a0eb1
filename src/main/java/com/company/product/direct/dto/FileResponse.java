package com.company.product.direct.dto;

/**
 * Implemented by a {@link java.io.File} an action returns when it must hear how the download ended.
 */
public interface FileResponse {

    /**
     * @param success the file was sent completely
     * @param deleted the file was deleted (or marked for deletion on exit) afterwards
     */
    void complete(boolean success, boolean deleted);
}
