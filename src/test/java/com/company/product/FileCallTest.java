/*
 * Drives FileActions through /router over HTTP to check file handling end to end. Multipart
 * uploads become temporary files that keep their part names. Returned files stream back as
 * attachments and are deleted when killFile is set. Multipart answers carry text parts, files and
 * data, and a skipped write sends an empty body. A multipart post without a tid, or a file
 * returned inside a JSON batch, must end in status 500.
 */
package com.company.product;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileCallTest {

    @Autowired
    private TestRestTemplate rest;

    /**
     * Gives the part a filename, which becomes the original name the action reads through
     * CallMetadata.
     */
    private static ByteArrayResource upload(String name, String content) {
        return new ByteArrayResource(content.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        };
    }

    private String uploadCall(String label) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("action", "FileActions");
        form.add("method", "upload");
        form.add("tid", "4");
        form.add("type", "rpc");
        // The parameters travel as a JSON array string in the data field; the files follow as
        // three parts under one repeated field name.
        form.add("data", "[\"" + label + "\"]");
        form.add("file", upload("a.txt", "first"));
        form.add("file", upload("b.txt", "second"));
        form.add("file", upload("c.txt", "third"));
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.postForObject("/router", new HttpEntity<>(form, headers), String.class);
    }

    /** The router deletes a sent file and tells it so after the client has the whole body. */
    private static void awaitCompletion() throws InterruptedException {
        // Polls at most 50 times at 100 ms, about five seconds, because deletion happens after the
        // client has read the body and can lag behind the response.
        for (int i = 0; i < 50 && FileActions.sent.exists(); i++) {
            Thread.sleep(100);
        }
        // One more pause after the file is gone, so that complete, which reports the deletion, has
        // run before the test reads completed.
        Thread.sleep(100);
    }

    private ResponseEntity<byte[]> call(String method, String data) {
        return rest.postForEntity("/router", ApplicationTest.json("{\"action\":\"FileActions\",\"method\":\"" + method
                + "\",\"tid\":1,\"type\":\"rpc\",\"data\":" + data + "}"), byte[].class);
    }

    @Test
    void uploadsArriveAsTemporaryFilesWithTheirNames() {
        assertThat(uploadCall("ok")).isEqualTo("{\"type\":\"rpc\",\"tid\":\"4\",\"action\":\"FileActions\",\"method\":\"upload\","
                + "\"data\":\"ok|a.txt:first|b.txt:second|c.txt:third\"}");
        // Temp copies from a successful upload still exist after the call has returned.
        assertThat(FileActions.received).hasSize(3).allMatch(File::exists);

        assertThat(uploadCall("fail")).contains("\"type\":\"exception\"", "\"message\":\"upload refused\"");
        // After the failing call the three temp copies are gone, so the router removes uploads
        // when the action throws.
        assertThat(FileActions.received).hasSize(3).noneMatch(File::exists);

        MultiValueMap<String, Object> withoutTid = new LinkedMultiValueMap<>();
        withoutTid.add("action", "FileActions");
        withoutTid.add("method", "upload");
        withoutTid.add("type", "rpc");
        withoutTid.add("file", upload("a.txt", "first"));
        // A multipart call with no tid and no data gets status 500, not an exception answer.
        assertThat(rest.postForEntity("/router", withoutTid, String.class).getStatusCodeValue()).isEqualTo(500);
    }

    @Test
    void downloadSendsTheFileAsAnAttachment() throws InterruptedException {
        ResponseEntity<byte[]> named = call("download", "[\"my report.txt\"]");
        // The custom name set through CallMetadata, space included, becomes the quoted attachment
        // filename.
        assertThat(named.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment; filename=\"my report.txt\"");
        assertThat(named.getHeaders().getCacheControl()).contains("no-cache");
        assertThat(new String(named.getBody(), StandardCharsets.UTF_8)).isEqualTo("file body");
        // Without killFile the returned file stays in place.
        assertThat(FileActions.sent).exists();

        ResponseEntity<byte[]> once = call("downloadOnce", "[]");
        // Without a custom name, the attachment carries the temp file's own name.
        assertThat(once.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION)).isEqualTo("attachment; filename=\"" + FileActions.sent.getName() + "\"");
        assertThat(new String(once.getBody(), StandardCharsets.UTF_8)).isEqualTo("once");
        awaitCompletion();
        assertThat(FileActions.sent).doesNotExist();
        // complete reported a full send followed by a deletion.
        assertThat(FileActions.completed).isEqualTo("true,true");
    }

    @Test
    void multipartResponseCarriesTextPartsFilesAndData() throws InterruptedException {
        ResponseEntity<byte[]> answer = call("report", "[]");
        // The answer is multipart/form-data; its parts hold the echoed fields, message, cause, the
        // file, and data as JSON.
        assertThat(answer.getHeaders().getContentType().isCompatibleWith(MediaType.MULTIPART_FORM_DATA)).isTrue();
        assertThat(new String(answer.getBody(), StandardCharsets.UTF_8))
                .contains("name=\"action\"", "FileActions", "name=\"tid\"", "name=\"message\"", "name=\"cause\"",
                        "filename=\"" + FileActions.sent.getName() + "\"", "attached", "name=\"data\"", "{\"title\":\"report\"");
        awaitCompletion();
        assertThat(FileActions.sent).doesNotExist();
    }

    @Test
    void skippedWriteAndFilesInABatch() {
        ResponseEntity<byte[]> nothing = call("nothing", "[]");
        assertThat(nothing.getStatusCodeValue()).isEqualTo(200);
        // A skipped write leaves status 200 with no body at all.
        assertThat(nothing.getBody()).isNull();
        assertThat(new String(call("nothing", "[true]").getBody(), StandardCharsets.UTF_8))
                .contains("\"type\":\"exception\"", "\"message\":\"nothing to write\"");

        ResponseEntity<String> batch = rest.postForEntity("/router", ApplicationTest.json(
                "[{\"action\":\"FileActions\",\"method\":\"download\",\"tid\":1,\"type\":\"rpc\",\"data\":[null]}]"), String.class);
        // Returning a file from a call inside a JSON batch is refused with status 500.
        assertThat(batch.getStatusCodeValue()).isEqualTo(500);
    }
}
