/*
 * Exercises the static helpers of ExtDirectWebUtils against Spring's mock servlet request and
 * response, wrapped in the project's servlet wrappers. The tests cover resolving the caller's
 * address, converting positional string inputs to a target type with Gson, and streaming a file as
 * an attachment. The file tests check the inferred content type, cache headers and body. A
 * separate test checks that preparing a file response discards headers set before it.
 */
package com.company.product.direct.server.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpResponse;
import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ExtDirectWebUtilsTest {

    @Test
    void addressOfTheCaller() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("127.0.0.1");
        // The mock's remote address alone decides the result while no other headers are set.
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("127.0.0.1");
        request.addHeader("user-agent", "Mozilla/5.0 Firefox/120.0");
        // Once a browser user-agent header is present, the expected address switches to the IPv6
        // loopback form, although the remote address is still the same IPv4 loopback value.
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("0:0:0:0:0:0:0:1");
        request.setRemoteAddr("192.0.2.7");
        // With the same header present, a non-loopback remote address is expected back unchanged,
        // so the switch applies only to the loopback case.
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("192.0.2.7");
    }

    @Test
    void stringInputTakesTheParameterType() {
        // Each element is picked by its index, and its parsing depends only on the class passed
        // with it.
        String[] input = {"text", "12", "7", "TRUE", "[\"a\",\"b\"]", "1.5"};
        Gson gson = new Gson();
        assertThat(ExtDirectWebUtils.extractStringInput(input, 0, String.class, gson)).isEqualTo("text");
        assertThat(ExtDirectWebUtils.extractStringInput(input, 1, Long.class, gson)).isEqualTo(12L);
        assertThat(ExtDirectWebUtils.extractStringInput(input, 2, Integer.class, gson)).isEqualTo(7);
        // Upper-case "TRUE" is expected to parse as true.
        assertThat(ExtDirectWebUtils.extractStringInput(input, 3, Boolean.class, gson)).isEqualTo(true);
        // The element is JSON text, so a list class yields a list of its string elements.
        assertThat(ExtDirectWebUtils.extractStringInput(input, 4, List.class, gson)).isEqualTo(List.of("a", "b"));
        assertThat(ExtDirectWebUtils.extractStringInput(input, 5, Double.class, gson)).isEqualTo(1.5);
    }

    private static MockHttpServletResponse send(File file) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Both flags are passed as true in every call made through this helper.
        ExtDirectWebUtils.sendFile(new ServletWrappedHttpResponse(response), new ServletWrappedHttpRequest(new MockHttpServletRequest()),
                file, true, true);
        return response;
    }

    @Test
    void sendFileDetectsTheMimeTypeAndSendsTheBytes(@TempDir Path folder) throws Exception {
        File page = Files.writeString(folder.resolve("my page.html"), "<html><body>hi</body></html>").toFile();
        MockHttpServletResponse response = send(page);
        assertThat(response.getContentType()).isEqualTo("text/html");
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"my page.html\"");
        assertThat(response.getHeader("Cache-Control")).contains("no-cache");
        assertThat(response.getHeader("Pragma")).isEqualTo("no-cache");
        // The reported content length must equal the file's size on disk, and the body must hold
        // its bytes unchanged.
        assertThat(response.getContentLengthLong()).isEqualTo(page.length());
        assertThat(response.getContentAsString(StandardCharsets.UTF_8)).isEqualTo("<html><body>hi</body></html>");

        assertThat(send(Files.writeString(folder.resolve("data.xml"), "<?xml version=\"1.0\"?><a/>").toFile()).getContentType())
                .isEqualTo("application/xml");
        // Bytes with no recognisable extension or content fall back to octet-stream. Only the
        // prefix is checked, so parameters appended to the type still pass.
        assertThat(send(Files.write(folder.resolve("raw.bin"), new byte[] {1, 2, 3}).toFile()).getContentType())
                .startsWith("application/octet-stream");
    }

    @Test
    void prepareFileResponseSetsAttachmentAndCacheHeaders() {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setHeader("X-Earlier", "1");
        ExtDirectWebUtils.prepareFileResponse(new ServletWrappedHttpResponse(response),
                new ServletWrappedHttpRequest(new MockHttpServletRequest()), "a b.txt");
        // A header set before the call is expected to be gone afterwards, so the helper resets the
        // response before writing its own headers.
        assertThat(response.getHeader("X-Earlier")).isNull();
        assertThat(response.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"a b.txt\"");
        assertThat(response.getHeader("Expires")).isEqualTo("Thu, 25 Nov 1981 08:52:00 GMT");
        assertThat(response.getContentType()).startsWith("application/octet-stream");
    }
}
