/*
 * Starts the whole application on a random port. It checks end to end that the API description
 * lists EchoAction and that posting a JSON call to /router runs it.
 */
package com.company.product;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Shared with the other tests; the JSON content type keeps the post from being treated as
     * multipart, so the router reads the raw body.
     */
    static HttpEntity<String> json(String body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body, headers);
    }

    @Test
    void apiDescribesActionsAndRouterCallsThem() {
        String api = rest.getForObject("/api", String.class);
        // The description opens with the namespace and lists each method with its name, its
        // skipResponseWrite flag and its parameter type names.
        assertThat(api).startsWith("{\"namespace\":\"Remoting\"")
                .contains("\"EchoAction\":{", "\"hello\":{\"name\":\"hello\",\"skipResponseWrite\":false,\"parameterTypes\":[\"java.lang.String\"]");

        String answer = rest.postForObject("/router",
                json("{\"action\":\"EchoAction\",\"method\":\"hello\",\"tid\":7,\"type\":\"rpc\",\"data\":[\"World\"]}"), String.class);
        // The numeric tid 7 comes back as the string "7", and fields left null, such as message,
        // are absent.
        assertThat(answer).isEqualTo("{\"type\":\"rpc\",\"tid\":\"7\",\"action\":\"EchoAction\",\"method\":\"hello\",\"data\":\"Hello, World\"}");
    }
}
