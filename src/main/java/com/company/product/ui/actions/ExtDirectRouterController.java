/*
 * Receives every Ext Direct post on /router and hands it to the router logic of its base class,
 * along with servlet adapters and the raw body. It also supplies the logging hooks the base class
 * calls: call and batch timings, request and response details, and failures.
 */
package com.company.product.ui.actions;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.server.controller.AbstractExtDirectRouterController;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.ServletWrappedHttpResponse;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/router")
public class ExtDirectRouterController extends AbstractExtDirectRouterController {

    private static final Logger LOG = LoggerFactory.getLogger(ExtDirectRouterController.class);

    /**
     * @return the "stub" view, or <code>null</code> when the router wrote the response itself
     */
    @RequestMapping(method = RequestMethod.POST)
    public String route(HttpServletRequest request, HttpServletResponse response, Model model) throws IOException {
        WrappedHttpRequest wrappedRequest = new ServletWrappedHttpRequest(request);
        // For a multipart post the call comes from form fields, so the body is passed as null; a
        // JSON body is decoded as UTF-8.
        String body = wrappedRequest.isMultipart() ? null : StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
        // The base router either writes the answer itself and returns null, or returns the stub
        // view with the answer in the model, as the direct call in JsonCallTest shows.
        return route(wrappedRequest, new ServletWrappedHttpResponse(response), model, body);
    }

    @Override
    protected void logRequestDuration(long duration, ExtDirectApiRequest request) {
        LOG.info("Remoting.{}.{} (tid {}) took {} ms", request.getAction(), request.getMethod(), request.getTid(), duration);
    }

    @Override
    protected void logRequestsDuration(long processingDuration, long[] requestDurations, ExtDirectApiRequest... requests) {
        // The per-call durations print as a bracketed list, for example [3, 5, 2], next to the
        // total for the batch.
        LOG.info("{} batched calls took {} ms, each {} ms", requests.length, processingDuration, Arrays.toString(requestDurations));
    }

    @Override
    protected void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests) {
        for (ExtDirectApiRequest request : requests) {
            LOG.info("Request: Remoting.{}.{} (tid {}, type {}, client {})", request.getAction(), request.getMethod(),
                    request.getTid(), request.getType(), request.getClient());
        }
        // files may be null, and this guard keeps such calls from failing here.
        if (files != null) {
            LOG.info("Uploaded files: {}", files.stream().map(UploadFileInfo::getOriginalFilename).collect(Collectors.toList()));
        }
    }

    @Override
    protected void logResponse(ExtDirectApiResponse... responses) {
        for (ExtDirectApiResponse response : responses) {
            // Written through the inherited gson, so the line shows each answer as JSON, for
            // example Response: {"type":"rpc",...}.
            LOG.info("Response: {}", gson.toJson(response));
        }
    }

    @Override
    protected void logException(Throwable exception) {
        // The message becomes the log line's text and the throwable adds its stack trace;
        // errorsTellTheRootCause counts ERROR lines by their ending, so changing this format
        // breaks that test.
        LOG.error(exception.getMessage(), exception);
    }
}
