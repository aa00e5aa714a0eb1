package com.company.product.direct.server.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpRequest;
import com.google.gson.Gson;

import java.util.List;


import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class ExtDirectWebUtilsTest {

    @Test
    void addressOfTheCaller() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("127.0.0.1");
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("127.0.0.1");
        request.addHeader("user-agent", "Mozilla/5.0 Firefox/120.0");
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("0:0:0:0:0:0:0:1");
        request.setRemoteAddr("192.0.2.7");
        assertThat(ExtDirectWebUtils.getAddressFromRequest(new ServletWrappedHttpRequest(request))).isEqualTo("192.0.2.7");
    }

    @Test
    void stringInputTakesTheParameterType() {
        String[] input = {"text", "12", "7", "TRUE", "[\"a\",\"b\"]", "1.5"};
        Gson gson = new Gson();
        assertThat(ExtDirectWebUtils.extractStringInput(input, 0, String.class, gson)).isEqualTo("text");
        assertThat(ExtDirectWebUtils.extractStringInput(input, 1, Long.class, gson)).isEqualTo(12L);
        assertThat(ExtDirectWebUtils.extractStringInput(input, 2, Integer.class, gson)).isEqualTo(7);
        assertThat(ExtDirectWebUtils.extractStringInput(input, 3, Boolean.class, gson)).isEqualTo(true);
        assertThat(ExtDirectWebUtils.extractStringInput(input, 4, List.class, gson)).isEqualTo(List.of("a", "b"));
        assertThat(ExtDirectWebUtils.extractStringInput(input, 5, Double.class, gson)).isEqualTo(1.5);
    }
}
