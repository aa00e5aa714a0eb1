/*
 * Test action whose methods exercise the router's file handling. Uploads arrive as File
 * parameters, a returned File is sent as a download, and an object holding a File becomes a
 * multipart answer. One method skips the response write. What the action sees is kept in static
 * fields because the tests call it over HTTP and read them afterwards, so tests sharing these
 * fields must not run concurrently.
 */
package com.company.product;

import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.server.controller.CallMetadata;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * An action the file tests call through the router; it keeps what it saw for the tests to check.
 */
@Service
@RemotingApiAction(FileActions.class)
public class FileActions {

    /**
     * Every file the last upload call bound, first then the rest, in that order.
     */
    static final List<File> received = new ArrayList<>();
    /**
     * The temp file most recently written by write; tests check whether it still exists to see
     * whether the router deleted it.
     */
    static volatile File sent;
    /**
     * Set to "success,deleted", for example "true,true", when the router reports how a TrackedFile
     * download ended.
     */
    static volatile String completed;

    /** A file that hears how its download ended. */
    public static class TrackedFile extends File implements FileResponse {
        TrackedFile(String path) {
            super(path);
        }

        @Override
        public void complete(boolean success, boolean deleted) {
            completed = success + "," + deleted;
        }
    }

    public static class Report {
        String title = "report";
        File attachment;
    }

    static File write(String content) throws IOException {
        sent = File.createTempFile("sent", ".txt");
        Files.write(sent.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return sent;
    }

    @RemotingApiMethod
    public String upload(String label, File first, File[] others, CallMetadata callMetadata) throws IOException {
        // Of three uploaded parts, one binds to first and two to others; CallMetadata is filled in
        // by the router, not from data.
        received.clear();
        received.add(first);
        StringBuilder answer = new StringBuilder(label);
        for (File file : others) {
            received.add(file);
        }
        for (File file : received) {
            // Each temp copy is looked up by its client-side name, giving for example
            // ok|a.txt:first|b.txt:second|c.txt:third.
            answer.append('|').append(callMetadata.getOriginalFileName(file)).append(':').append(Files.readString(file.toPath()));
        }
        // Throws only after the files were read, so the test can check that the router deletes
        // uploaded temp files even when the call fails.
        if ("fail".equals(label)) {
            throw new IOException("upload refused");
        }
        return answer.toString();
    }

    @RemotingApiMethod
    public File download(String customName, CallMetadata callMetadata) throws IOException {
        // The router sends the file under this name in Content-Disposition instead of the temp
        // file's own name.
        callMetadata.setResponseCustomFileName(customName);
        return write("file body");
    }

    @RemotingApiMethod(killFile = true)
    public File downloadOnce() throws IOException {
        write("once");
        // A TrackedFile for the same path, so the router calls complete after sending; killFile
        // has the router delete the file.
        return new TrackedFile(sent.getPath());
    }

    @RemotingApiMethod(useMultipartResponse = true, killFile = true)
    public Report report() throws IOException {
        Report report = new Report();
        // The file goes out as its own multipart part, while createGson writes it into data only
        // as its name.
        report.attachment = write("attached");
        return report;
    }

    @RemotingApiMethod(skipResponseWrite = true)
    public String nothing(Boolean fail) {
        // With skipResponseWrite a normal return writes nothing, yet a thrown exception still
        // produces an exception answer.
        if (Boolean.TRUE.equals(fail)) {
            throw new IllegalStateException("nothing to write");
        }
        return null;
    }
}
