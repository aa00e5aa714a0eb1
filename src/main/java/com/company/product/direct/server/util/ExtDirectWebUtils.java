/*
 * Static helpers for the remoting layer: streaming files as HTTP downloads and turning raw request
 * arguments into typed Java parameters. A download runs from sendFile to prepareFileResponse
 * (reset, no-cache and disposition headers), then to copy, followed by a length check and a flush.
 * For argument binding, getTemporaryDto classifies the input and counts parameters, producing the
 * flags and count that extractJsonInput and extractStringInput take one parameter index at a time.
 * getAddressFromRequest maps Firefox loopback requests to the IPv6 loopback address.
 */
package com.company.product.direct.server.util;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ExtDirectWebUtils {

    /**
     * copy moves data in 16 KiB chunks; EOF is the value InputStream.read returns at end of
     * stream.
     */
    private static final int COPY_BUFFER_SIZE = 16384;
    private static final int EOF = -1;

    public static final String LOCALHOST = "127.0.0.1";
    public static final String IPV6_DEFAULT = "0:0:0:0:0:0:0:1";
    public static final String FIREFOX = "Firefox";

    // the default value for file download if there is no actual defined value
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream; charset=utf-8";

    /**
     * Writes no body and sets no Content-Length, because no file is given.
     */
    public static void prepareFileResponse(final WrappedHttpResponse response, final WrappedHttpRequest request,
                                           final String fileDisplayName) {
        prepareFileResponse(response, request, fileDisplayName, null, APPLICATION_OCTET_STREAM, true);
    }

    /**
     * Same headers, plus a Content-Length taken from the given file.
     */
    public static void prepareFileResponse(final WrappedHttpResponse response, final WrappedHttpRequest request,
                                           final String fileDisplayName, final File file) {
        prepareFileResponse(response, request, fileDisplayName, file, APPLICATION_OCTET_STREAM, true);
    }

    private static void prepareFileResponse(final WrappedHttpResponse response, final WrappedHttpRequest request,
                                            final String fileDisplayName, final File file, String mimeContentType,
                                            final boolean sendAsAttachment) {

        // reset runs first so that headers or buffered output set earlier are not mixed into the
        // download.
        response.reset();
        response.setContentType(mimeContentType);
        // An Expires value in the past together with no-store makes clients and proxies fetch the
        // file again on each request.
        response.setHeader("Expires", "Thu, 25 Nov 1981 08:52:00 GMT");
        response.setHeader("Cache-Control", "no-store, no-cache, must-revalidate, pre-check=0");
        // Pragma no-cache is skipped for IE 6-8 over SSL
        if (!(request.isSecure() && isIe678(request))) {
            response.setHeader("Pragma", "no-cache");
        }
        if (sendAsAttachment) {
            // The UTF-8 URL-encoded filename
            try {
                String encoded = URLEncoder.encode(fileDisplayName, "UTF-8");
                // For example, "my file.txt" is encoded as "my+file.txt" and is sent quoted as "my
                // file.txt".
                encoded = encoded.replace("+", " "); // " " URL encoded as "+", but should be left as is in Content-Disposition header
                response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required on every Java platform, so this fallback to the raw
                // name is not expected to run.
                e.printStackTrace();
                response.setHeader("Content-Disposition", "attachment; filename=\"" + fileDisplayName + "\"");
            }
        }

        // A null file leaves Content-Length unset.
        if (file != null) {
            response.setContentLength(file.length());
        }
        // close the connection after the file download
        response.setHeader("Connection", "close");
    }

    /**
     * Sends the file under its own name. With autodetection, the first bytes decide the type (an
     * HTML file can be served as text/html), and unrecognised content falls back to octet-stream.
     * The file must be non-null here when autodetection is on, since toPath runs before the
     * private overload's null check.
     */
    public static void sendFile(final WrappedHttpResponse response, final WrappedHttpRequest request, File file,
                                final boolean autodetectMimeType, final boolean sendAsAttachment) throws IOException {
        String mimeContentType = null;
        // try to detect MimeType (html files, etc.)
        if (autodetectMimeType) {
            mimeContentType = detectContentType(file.toPath());
        }

        if (mimeContentType == null) {
            mimeContentType = APPLICATION_OCTET_STREAM;
        }

        sendFile(response, request, file.getName(), file, mimeContentType, sendAsAttachment);
    }


    /**
     * Always sends as an octet-stream attachment and uses fileDisplayName rather than the file's
     * own name.
     */
    public static void sendFile(final WrappedHttpResponse response, final WrappedHttpRequest request,
                                final String fileDisplayName, File file) throws IOException {
        sendFile(response, request, fileDisplayName, file, APPLICATION_OCTET_STREAM, true);
    }

    private static void sendFile(final WrappedHttpResponse response, final WrappedHttpRequest request,
                                 final String fileDisplayName, File file, final String mimeContentType,
                                 final boolean sendAsAttachment) throws IOException {

        // The check comes before any header change, so a missing file leaves the response
        // untouched.
        if (file == null) {
            throw new IOException("no file to send");
        }
        prepareFileResponse(response, request, fileDisplayName, file, mimeContentType, sendAsAttachment);
        // try-with-resources closes both streams, including when the size check throws.
        try (
                FileInputStream inputStream = new FileInputStream(file);
                OutputStream outputStream = response.getOutputStream();
        ) {
            final long size = file.length();
            final long transferred = copy(inputStream, outputStream);
            // For example, a 100-byte file that shrinks to 90 bytes during the copy gives
            // transferred 90 and an IOException. By then the 100-byte Content-Length and 90 body
            // bytes have already been written, and flushBuffer is skipped.
            if (size != transferred) {
                throw new IOException("transferred size (" + transferred + ") is not equal file size (" + size + ")");
            }
            response.flushBuffer();
        }
    }

    /**
     * Matches only the MSIE 6, 7 and 8 tokens; a missing User-Agent header counts as not IE.
     */
    private static boolean isIe678(final WrappedHttpRequest request) {
        final String userAgent = request.getHeader("user-agent");// HttpHeaders.USER_AGENT
        return userAgent != null && (userAgent.contains("MSIE 8.") || userAgent.contains("MSIE 7.") || userAgent.contains("MSIE 6."));
    }

    /**
     * getRemoteAddr is compared only when the user agent contains Firefox, and it must be non-null
     * in that case. Every other request gets the raw remote address.
     */
    public static String getAddressFromRequest(final WrappedHttpRequest request) {
        final String userAgent = request.getHeader("user-agent");
        // Firefox on IPv4 localhost is reported with the IPv6 loopback address
        if (userAgent != null && userAgent.contains(FIREFOX) && request.getRemoteAddr().equals(LOCALHOST)) {
            return IPV6_DEFAULT;
        }

        return request.getRemoteAddr();
    }

    /**
     * Writes each chunk as soon as it is read and returns the total byte count. Neither stream is
     * closed here; the caller owns both. For example, 40000 bytes may arrive as 16384, 16384 and
     * 7232, and copy returns 40000.
     */
    public static long copy(final InputStream input, final OutputStream output)
            throws IOException {
        final byte[] buffer = new byte[COPY_BUFFER_SIZE];
        long count = 0;
        int n;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * parameterCount is the size for a JsonArray, the length for a String[], 1 for a JsonObject
     * and 0 otherwise. For example, a plain String gives 0, both flags false and a null array.
     */
    public static TemporaryUtilDto getTemporaryDto(final Object data) {
        // it is Serialized Json Object the simpliest variant - we will try to deserialize it based on Name of parameters
        final boolean isJsonObjectInput = data instanceof JsonObject;
        // it is Serialized Json Array the simpliest variant - we will try to deserialize content based on number of parameters
        final boolean isJsonArrayInput = data instanceof JsonArray;
        // in following case we get Array as a String[] - it is Ext Direct case
        final String[] arrayStr = (data instanceof String[] ? (String[]) data : null);
        final int parameterCount = isJsonArrayInput ? ((JsonArray) data).size() : ((arrayStr != null ? arrayStr.length : ((isJsonObjectInput) ? 1 : 0)));
        return new TemporaryUtilDto(isJsonObjectInput, isJsonArrayInput, arrayStr, parameterCount);
    }

    /**
     * inputReadPoint is the index of the parameter being bound. A null element from either branch
     * makes Gson return null.
     */
    public static Object extractJsonInput(final boolean isJsonArrayInput, int parameterCount, int inputReadPoint,
                                          final Object data, final Class signature, final Gson gson) {

        JsonElement el;
        if (isJsonArrayInput) {
            // Reading past the end gives null instead of an exception, so missing trailing
            // arguments bind as null.
            if (inputReadPoint >= ((JsonArray) data).size()) {
                el = null;
            } else {
                el = ((JsonArray) data).get(inputReadPoint);
            }
        } else {
            // Non-array input is a single element used for every read point below parameterCount.
            // With a JsonObject the count is 1, so only index 0 receives it. data must be a
            // JsonElement whenever the index is in range, or the cast fails.
            el = (inputReadPoint < parameterCount ? ((JsonElement) data) : null);
        }
        // in case of call via universal rest we will get JsonObject-s with a name of parameter
        // if we have, for example, method func(MyObject obj) -> via rest controller we get MyObject{field}
        // we can check class Name: starts not with com.*
        if (el instanceof JsonObject && ((JsonObject) el).size() > 0 && !signature.getCanonicalName().startsWith("com.")) {
            // get first element from map
            el = ((JsonObject) el).entrySet().iterator().next().getValue();
        }
        // After the unwrap above, {"id":5} bound to Long yields 5, while a class whose name starts
        // with com. receives the whole object. A List signature is always read as
        // ArrayList<String>, whatever element type the method declares.
        return (List.class.equals(signature)) ? (gson.fromJson(el, new TypeToken<ArrayList<String>>() {
        }.getType())) : (gson.fromJson(el, signature));
    }

    /**
     * inputReadPoint must be a valid index into arrayStr, or ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public static Object extractStringInput(final String[] arrayStr, int inputReadPoint, final Class signature, final Gson gson) {

        final String value = arrayStr[inputReadPoint];
        Object paramValue;
        if (signature.equals(String.class)) {
            paramValue = value;
        } else if (signature.equals(Long.class)) {
            // Long.valueOf and Integer.valueOf throw NumberFormatException on text such as "abc"
            // or on null; "42" bound to Integer gives 42.
            paramValue = Long.valueOf(value);
        } else if (signature.equals(Integer.class)) {
            paramValue = Integer.valueOf(value);
        } else if (signature.equals(Boolean.class)) {
            // Yields true only for "true" in any letter case; anything else, null included, gives
            // false.
            paramValue = Boolean.valueOf(value);
        } else {
            // Any other type, primitives such as int.class included, is parsed as JSON text;
            // ["a","b"] bound to List gives a two-element ArrayList<String>.
            paramValue = (List.class.equals(signature)) ? (gson.fromJson(value, new TypeToken<ArrayList<String>>() {
            }.getType())) : (gson.fromJson(value, signature));
        }
        return paramValue;
    }

    /**
     * guessContentTypeFromStream needs a stream that supports mark and reset, which
     * BufferedInputStream supplies. It returns null for unrecognised content, and sendFile
     * replaces that with octet-stream. The stream is closed before returning.
     */
    private static String detectContentType(final Path path) throws IOException {

        try (InputStream stream = new BufferedInputStream(new FileInputStream(path.toFile()))) {
            return URLConnection.guessContentTypeFromStream(stream);
        }
    }
}
