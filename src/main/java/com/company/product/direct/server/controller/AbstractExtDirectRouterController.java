/*
 * Routes remote method calls that arrive over HTTP to service methods through
 * RemotingSupportService, and turns their results into JSON text, a streamed file or a multipart
 * reply. route sends JSON bodies (one object or a batch array) to routePlain and form uploads to
 * routeMultipart. Both hand each request to processRequest, which checks it with validateRequest,
 * builds the argument array from the data section and uploaded files, and calls dispatchMethod.
 * For single calls, processResponse then uses the method's metadata to choose JSON, a file or a
 * multipart body, returning null when it wrote the reply itself. The Gson built in init is shared
 * by all calls, debug flags are static across instances, and logging is left to subclasses.
 */
package com.company.product.direct.server.controller;

import com.company.product.direct.dto.ExtDirectApiRequest;
import com.company.product.direct.dto.ExtDirectApiResponse;
import com.company.product.direct.dto.FileResponse;
import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.ServletUploadFileInfo;
import com.company.product.direct.server.controller.interfaces.UploadFileInfo;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.direct.server.rpc.RemotingSupportService;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.server.util.ExtDirectWebUtils;
import com.company.product.direct.util.ExtDirectUtils;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.ui.Model;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;

/**
 * An abstract router class for various implementations that is completely
 * independent from specific backend implementation. To modify the output
 * of errors, override {@link #getErrorDescription(Throwable, Throwable)}.
 */
public abstract class AbstractExtDirectRouterController {

    @Autowired
    protected RemotingSupportService remotingSupportService;

    /**
     * Used both as the key of each JSON request object's payload and as the multipart form
     * parameter that carries the payload.
     */
    private static final String DATA_SECTION = "data";
    /**
     * When true, validateRequest refuses any request whose sid is not the md5 of action, method
     * and tid joined together; changed only through setEnforceSid.
     */
    private boolean enforceSid = false;

    /**
     * validateRequest reads this set on every call while the add and remove methods change it, so
     * every compound access is wrapped in a synchronized block on the set itself.
     */
    private final Set<String> disallowedClients = Collections.synchronizedSet(new HashSet<String>(4));

    /**
     * Static, so setDebugMode switches debug behaviour for every controller instance at once;
     * volatile so request threads see the change without locking.
     */
    private static volatile boolean debugMode = false;

    /**
     * Request and response logging runs only when this flag and debugMode are both true.
     */
    private static volatile boolean logApiRequestsInDebugMode = false;

    /**
     * Assigned once in init and used for every parse and serialization afterwards, so routing
     * needs init to have run.
     */
    protected Gson gson;

    /**
     * Messages placed into exception responses by validateRequest when a request is refused or
     * names no known method.
     */
    private static final String TEXT_INVALID_LICENSE = "The API access is not licensed. Please contact support.";
    private static final String TEXT_NO_METHOD = "No such action or method exist.";
    private static final String TEXT_INVALID_CLIENT = "The application your are using is not licensed. Please contact support.";

    /**
     * Init the GSON object used in this controller for request/response operations.
     */
    @PostConstruct
    private void init() {
        // The adaptors come from the remoting service so the Gson used here handles the same
        // runtime types that service registers.
        List<RuntimeTypeAdaptor> adaptors = remotingSupportService.getTypeAdaptors();
        gson = ExtDirectUtils.createGson(adaptors);
    }

    /**
     * The default method, implemented by extended classes to route requests.
     * @param request servlet request
     * @param response servlet response
     * @param model spring model
     * @param body request body (if any)
     * @return text response or <code>null</code>
     */
    protected String route(WrappedHttpRequest request, WrappedHttpResponse response, Model model, String body) {
        // The metadata carries the raw request, response and client address down the call chain,
        // so processResponse and sendFile can later write straight to the response.
        CallMetadata callMetadata = new CallMetadata(request, response, ExtDirectWebUtils.getAddressFromRequest(request));
        String responseText;
        // File parts are flattened across all form field names into one list in the map's
        // iteration order; processRequest hands them to File and File[] parameters in exactly that
        // order.
        if (request.isMultipart()) {
            MultiValueMap<String, MultipartFile> rawFiles = request.getMultiFileMap();
            List<UploadFileInfo> files = new ArrayList<>();
            for (Map.Entry<String, List<MultipartFile>> entry : rawFiles.entrySet()) {
                for (MultipartFile multipartFile : entry.getValue()) {
                    files.add(new ServletUploadFileInfo(multipartFile));
                }
            }
            // Keeping the uploads on the metadata lets code further down, such as routePlain's
            // logging, read them from the metadata.
            callMetadata.setOriginalFiles(files);
            responseText = routeMultipart(request.getParameterMap(), files, callMetadata);
        } else {
            responseText = routePlain(body, callMetadata);
        }
        // A null result means processResponse already wrote the reply (file or multipart) or the
        // method skips writing one, so nothing goes into the model.
        if (responseText == null) {
            return null;
        }
        // Otherwise the JSON text is put under the model attribute "response" and the name "stub"
        // is returned to the caller.
        model.addAttribute("response", responseText);
        return "stub";
    }

    /**
     * Main router method for plain ExtDirect (JSON) requests
     * @param body request body
     * @param callMetadata metadata for the request
     * @return string response
     */
    protected String routePlain(String body, CallMetadata callMetadata) {
        if (body == null) {
            throw new RuntimeException("null HTTP request body is not supported");
        }
        ExtDirectApiResponse response;
        String stringResponse;
        long processingStart = System.currentTimeMillis();
        // Only the first character decides the shape: a body starting with '[' such as
        // [{...},{...}] is a batch of two calls run in order; anything else is parsed as one call
        // object.
        if (body.charAt(0) == '[') { // Bulk request.
            ExtDirectApiRequest[] requests = gson.fromJson(body, ExtDirectApiRequest[].class);
            ExtDirectApiResponse[] responses = new ExtDirectApiResponse[requests.length];
            long[] requestsDuration = new long[requests.length];

            // The body is parsed a second time as a raw tree so each call's "data" element reaches
            // processRequest unconverted and can be converted per parameter type; element i lines
            // up with requests[i].
            JsonArray allDataSections = JsonParser.parseString(body).getAsJsonArray();
            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), requests);
            }
            for (int i = 0; i < requests.length; i++) {
                long requestStart = System.currentTimeMillis();
                // Files are passed as null because batch calls never carry uploads.
                responses[i] = processRequest(requests[i], allDataSections.get(i).getAsJsonObject().get(DATA_SECTION), null, callMetadata);
                // Batch replies are one JSON array, so a file result ends the whole batch with an
                // exception even though the service method has already run.
                if (responses[i].getData() instanceof FileResponse || responses[i].getData() instanceof File) {
                    throw new RuntimeException("file responses are not supported");
                }
                // Each call is timed on its own, and the total from processingStart is logged
                // after the loop together with all per-call times.
                requestsDuration[i] = System.currentTimeMillis() - requestStart;
                logRequestDuration(requestsDuration[i], requests[i]);
            }
            logRequestsDuration(System.currentTimeMillis() - processingStart, requestsDuration, requests);

            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(responses);
            }
            // The batch array is serialized directly, without processResponse, so
            // skipResponseWrite and multipart settings do not apply to batch calls.
            stringResponse = gson.toJson(responses);
        } else { // Single request.
            ExtDirectApiRequest request = gson.fromJson(body, ExtDirectApiRequest.class);
            // Parsed again as a raw object so the "data" element can be taken out unconverted, as
            // in the batch branch.
            JsonObject obj = JsonParser.parseString(body).getAsJsonObject();
            JsonElement dataSection = obj.get(DATA_SECTION);
            if (debugMode && logApiRequestsInDebugMode) {
                logRequest(callMetadata.getOriginalFiles(), request);
            }
            response = processRequest(request, dataSection, null, callMetadata);
            // processResponse may write to the HTTP response itself and return null, which route
            // then passes on.
            stringResponse = processResponse(callMetadata, request, response);
            // The time is measured after processResponse, so it includes any file or multipart
            // sending.
            logRequestDuration(System.currentTimeMillis() - processingStart, request);

            if (debugMode && logApiRequestsInDebugMode) {
                logResponse(response);
            }
        }
        return stringResponse;
    }

    /**
     * Main router method for multipart ExtDirect uploads
     * @param parameters multipart parameters map
     * @param files list of files
     * @param callMetadata metadata for the call
     * @return string response
     */
    protected String routeMultipart(Map<String, String[]> parameters, List<UploadFileInfo> files,
                                    CallMetadata callMetadata) {

        // extractRequest throws when action, method, tid or type is missing or repeated, so such
        // uploads never reach processRequest.
        ExtDirectApiRequest request = extractRequest(parameters);

        JsonArray dataSection = null;
        String[] data = parameters.get(DATA_SECTION);
        // Only the first "data" value is used and it must parse as a JSON array; when absent or
        // empty, dataSection stays null and only file and metadata parameters get values.
        if (data != null && data.length > 0 && !data[0].isEmpty()) {
            dataSection = JsonParser.parseString(data[0]).getAsJsonArray();
        }
        if (debugMode && logApiRequestsInDebugMode) {
            logRequest(files, request);
        }
        // Passing the upload list lets File and File[] parameters of the target method receive the
        // uploaded content.
        ExtDirectApiResponse response = processRequest(request, dataSection, files, callMetadata);
        String stringResponse = processResponse(callMetadata, request, response);

        if (debugMode && logApiRequestsInDebugMode) {
            logResponse(response);
        }
        return stringResponse;
    }

    /**
     * Builds the request from single-valued form fields; the optional sid and client are set only
     * when given exactly once, otherwise they are left unset.
     */
    private ExtDirectApiRequest extractRequest(Map<String, String[]> parameters) {
        String[] actionParameter = parameters.get("action");
        String[] methodParameter = parameters.get("method");
        String[] transactionIdParameter = parameters.get("tid");
        String[] typeParameter = parameters.get("type");
        if (actionParameter == null || actionParameter.length != 1) {
            throw new RuntimeException("'action' is not present in request");
        }
        if (methodParameter == null || methodParameter.length != 1) {
            throw new RuntimeException("'method' is not present in request");
        }
        if (transactionIdParameter == null || transactionIdParameter.length != 1) {
            throw new RuntimeException("'tid' is not present in request");
        }
        if (typeParameter == null || typeParameter.length != 1) {
            throw new RuntimeException("'type' is not present in request");
        }
        ExtDirectApiRequest request = new ExtDirectApiRequest()
                .setAction(actionParameter[0])
                .setMethod(methodParameter[0])
                .setTid(transactionIdParameter[0])
                .setType(typeParameter[0]);
        String[] sid = parameters.get("sid");
        if (sid != null && sid.length == 1) {
            request.setSid(sid[0]);
        }
        String[] client = parameters.get("client");
        if (client != null && client.length == 1) {
            request.setClient(client[0]);
        }
        return request;
    }

    /**
     * Looks up the method's metadata to decide how the already computed response is delivered; a
     * null return means the reply was written directly or deliberately skipped.
     */
    private String processResponse(CallMetadata callMetadata, ExtDirectApiRequest request, ExtDirectApiResponse response) {
        RemotingMethod method;
        try {
            method = remotingSupportService.getMetadata(request.getAction(), request.getMethod());
        } catch (Throwable t) {
            // A refused or unknown call keeps the answer validateRequest gave it.
            return gson.toJson(ExtDirectApiResponse.TYPE_EXCEPTION.equals(response.getType()) ? response : handleException(request, response, t));
        }

        if (response.getData() == null) {
            // A null result on a method with skipResponseWrite sends nothing, but an exception
            // response with null data still falls through to be serialized so the client sees the
            // error.
            if (method.getSkipResponseWrite() && !ExtDirectApiResponse.TYPE_EXCEPTION.equals(response.getType())) {
                return null;
            }
        } else {
            // A File result is streamed with sendFile whatever the multipart setting; if sending
            // throws, the error is turned into an exception response in JSON instead.
            if (response.getData() instanceof File) {
                try {
                    File file = (File) response.getData();
                    sendFile(file, method.isDeleteFile(), callMetadata);
                    return null;
                } catch (Throwable t) {
                    return gson.toJson(handleException(request, response, t));
                }
            } else if (method.isUseMultipartResponse()) {
                try {
                    sendMultipartResponse(response, method.isDeleteFile(), callMetadata);
                    return null;
                } catch (Throwable t) {
                    return gson.toJson(handleException(request, response, t));
                }
            }
        }
        // Reached for ordinary data and for null data on methods that do not skip writing.
        return gson.toJson(response);
    }

    /**
     * When overriding, please do not forget to invoke {@link CallContext#setCallMetadata(CallMetadata)}
     * before the actual dispatch and {@link CallContext#setCallMetadata(CallMetadata)} with <code>null</code>
     * in "finally" section.
     * @param request request to execute
     * @param data data section of a request (JSON element)
     * @param files request files (if any)
     * @param cm metadata for the request
     * @return response for the request
     */
    protected ExtDirectApiResponse processRequest(ExtDirectApiRequest request, Object data, List<UploadFileInfo> files, CallMetadata cm) {
        // A refused request returns before the thread-local metadata is set, so no cleanup is
        // needed on that path.
        ExtDirectApiResponse errorResponse = validateRequest(request);
        if (errorResponse != null) {
            return errorResponse;
        }
        // The response is built from the request so its identifying fields are carried back; the
        // result is attached only after dispatch succeeds.
        ExtDirectApiResponse response = new ExtDirectApiResponse(request);
        List<File> uploadedFiles = null;
        Object serviceResponse;
        try {
            // Metadata is visible to the service through CallContext during the call; the finally
            // block clears it so a reused thread does not carry it into another request.
            CallContext.setCallMetadata(cm);
            TemporaryUtilDto temporaryDto = ExtDirectWebUtils.getTemporaryDto(data);
            int parameterCount = temporaryDto.getParameterCount();
            String[] arrayStr = temporaryDto.getArrayStr();

            Method method = remotingSupportService.getMethod(request.getAction(), request.getMethod());
            // The argument array is sized by the Java signature, not by the client data, so
            // parameters that nothing fills stay null.
            Class[] signature = method.getParameterTypes();
            Object[] parameters = new Object[signature.length];

            Object paramValue = null;
            Iterator<UploadFileInfo> filesIterator = null;
            if (files != null) {
                filesIterator = files.iterator();
                uploadedFiles = new ArrayList<>(files.size());
            }

            // Only parameters filled from the data section advance this counter. Example: for
            // (CallMetadata, String, File, int) with data ["a", 5], slot 0 gets the metadata, slot
            // 1 data item 0, slot 2 the next upload, slot 3 data item 1.
            int inputReadPoint = 0;
            for (int i = 0; i < parameters.length; i++) {
                paramValue = null;
                // A File[] parameter takes all remaining uploads, so a File or File[] parameter
                // after it gets no files.
                if (files != null && File[].class.equals(signature[i])) {
                    List<File> targetFiles = new ArrayList<>();
                    while (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();
                        // Each upload is copied into a new temporary file; its original name is
                        // recorded in the metadata under that file, because the temporary name is
                        // generated.
                        File targetFile = createTempFile("upload", ".tmp");
                        file.transferTo(targetFile);
                        targetFiles.add(targetFile);
                        uploadedFiles.add(targetFile);
                        cm.addOriginalFileName(targetFile, file.getOriginalFilename());
                    }
                    paramValue = targetFiles.toArray(new File[targetFiles.size()]);
                } else if (files != null && File.class.equals(signature[i])) {
                    // A single File parameter takes the next upload if one is left, otherwise it
                    // stays null.
                    if (filesIterator.hasNext()) {
                        UploadFileInfo file = filesIterator.next();
                        File targetFile = createTempFile("upload", ".tmp");
                        paramValue = targetFile;
                        file.transferTo(targetFile);
                        uploadedFiles.add(targetFile);
                        cm.addOriginalFileName(targetFile, file.getOriginalFilename());
                    }
                } else if (signature[i].equals(CallMetadata.class)) {
                    paramValue = cm;
                } else {
                    if (temporaryDto.isJsonArrayInput() || temporaryDto.isJsonObjectInput()) {
                        paramValue = ExtDirectWebUtils.extractJsonInput(temporaryDto.isJsonArrayInput(),
                                parameterCount, inputReadPoint, data, signature[i], gson);
                        inputReadPoint++;
                    } else {
                        // When the data is neither JSON array nor object and no string array is
                        // available, the parameter stays null and the read position does not move.
                        if (temporaryDto.getArrayStr() != null) {
                            paramValue = ExtDirectWebUtils.extractStringInput(arrayStr, inputReadPoint, signature[i], gson);
                            inputReadPoint++;
                        }
                    }
                }
                parameters[i] = paramValue;
            }

            serviceResponse = dispatchMethod(request.getAction(), method, parameters);
        } catch (Throwable t) {
            // On any failure the temporary copies made so far are removed, with deletion at exit
            // as a fallback; on success they are left for the service method.
            if (uploadedFiles != null) { // Delete temporary files
                for (File f : uploadedFiles) {
                    if (f.exists()) {
                        if (!f.delete()) {
                            f.deleteOnExit();
                        }
                    }
                }
            }
            // Failures, including argument conversion errors, become an exception response rather
            // than propagating to the router.
            return handleException(request, response, t);
        } finally {
            CallContext.setCallMetadata(null);
        }

        // The service method's return value becomes the response data that processResponse or the
        // batch loop inspects next.
        return response.setData(serviceResponse);
    }

    /**
     * Dispatch to ExtDirectService, following to {@link #processRequest(ExtDirectApiRequest, Object, List, CallMetadata)}
     * With arguments extracted as well. Can be overriden to implement custom re-routing like Java / Spring security.
     * @param action action name (bean name)
     * @param method method triggered
     * @param parameters parameter objects
     * @return service method response object
     * @throws ExtDirectSupportInvocationException
     * @throws ExtDirectSupportNoSuchSignatureException
     */
    protected Object dispatchMethod(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        // The argument array arrives typed as Object and is forwarded unchanged; subclasses can
        // override this to wrap or redirect the dispatch.
        return remotingSupportService.dispatch(action, method, parameters);
    }

    /**
     * Validate extDirectApiRequest before processing.
     * @param request request to process
     * @return error response from request parameters or <code>null</code>
     */
    private ExtDirectApiResponse validateRequest(ExtDirectApiRequest request) {
        // With enforcement on, the sid must match the md5 of the concatenation, e.g. action "A",
        // method "m", tid "1" requires the md5 of "Am1".
        if (enforceSid) {
            String sid = request.getSid();
            if (StringUtils.isEmpty(sid)) {
                return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
            } else {
                try {
                    String hash = ExtDirectUtils.md5(request.getAction() + request.getMethod() + request.getTid());
                    if (!sid.equals(hash)) {
                        return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
                    }
                } catch (Exception e) {
                    // A hashing failure is logged with the action and method and treated the same
                    // as a wrong sid.
                    logException(wrapException(request, e));
                    return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_LICENSE);
                }
            }
        }

        // The unlocked isEmpty check skips locking when no client is refused; the check is
        // repeated under the lock before reading. A request with an empty client name is not
        // refused.
        if (!disallowedClients.isEmpty()) {
            synchronized (disallowedClients) {
                if (!disallowedClients.isEmpty()) {
                    String client = request.getClient();
                    if (!StringUtils.isEmpty(client) && disallowedClients.contains(client)) {
                        return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_INVALID_CLIENT);
                    }
                }
            }
        }
        // Unknown action or method names produce a refusal here, so processRequest never
        // dispatches them.
        if (!remotingSupportService.exists(request.getAction(), request.getMethod())) {
            return new ExtDirectApiResponse(request).makeException().setMessage(TEXT_NO_METHOD);
        }
        return null;
    }

    /**
     * Wraps the failure with a message naming the action and method, e.g. "At Remoting.A.m", for
     * logging.
     */
    private ExtDirectException wrapException(ExtDirectApiRequest request, Throwable t) {
        return new ExtDirectException(MessageFormat.format(
                "At Remoting.{0}.{1}", request.getAction(), request.getMethod()), t);
    }

    /**
     * Uses the deepest cause for classification; ExceptionUtils returns null when t has no cause,
     * so t itself is used. Access-denied and missing-credentials failures are not logged. The
     * message falls back to the cause's simple class name, which is also sent as the cause, and
     * where is left empty.
     */
    private ExtDirectApiResponse handleException(ExtDirectApiRequest request, ExtDirectApiResponse response, Throwable t) {
        /** Spring-Security-aware exception processing, may be adjusted for other frameworks. */
        Throwable rootCause = ExceptionUtils.getRootCause(t);
        if (rootCause == null) {
            rootCause = t;
        }
        if (!(rootCause instanceof AccessDeniedException)
                && !(rootCause instanceof AuthenticationCredentialsNotFoundException)) {
            logException(wrapException(request, t));
        }
        Throwable rc = ObjectUtils.firstNonNull(rootCause, t);
        String description = getErrorDescription(rc, t);
        return response.makeException()
                .setMessage(description == null ? rc.getClass().getSimpleName() : description)
                .setCause(rc.getClass().getSimpleName())
                .setWhere("");
    }

    /**
     * Spring MessageSource support for description may be done in this method.
     * @param rootCause root cause of the exception
     * @param exception the exception itself
     * @return detailed exception description (to display in the grid)
     */
    protected String getErrorDescription(Throwable rootCause, Throwable exception) {
        // Default text comes from ExtDirectUtils for the root cause; overriding lets subclasses
        // produce localized or filtered messages, and returning null makes handleException use the
        // class name.
        return ExtDirectUtils.getDescription(rootCause);
    }

    /** Log the request duration. */
    protected abstract void logRequestDuration(long duration, ExtDirectApiRequest request);

    /** Log the array of requests duration. */
    protected abstract void logRequestsDuration(long processingDuration, long[] requestDurations,
                                                ExtDirectApiRequest... requests);

    /**
     * logRequest and logResponse are called only when both debug flags are on; logException is
     * called for failures that handleException or validateRequest log.
     */
    protected abstract void logRequest(List<UploadFileInfo> files, ExtDirectApiRequest... requests);
    protected abstract void logResponse(ExtDirectApiResponse... responses);
    protected abstract void logException(Throwable exception);

    /**
     * Set the debug mode for the router.
     * @param debugMode enable/disable debug mode
     * @param logApiRequestsInDebugMode log or not requests and responses in debug mode
     */
    public static void setDebugMode(boolean debugMode, boolean logApiRequestsInDebugMode) {
        // Both fields are static, so this affects every instance; the two writes are separate, so
        // a request running meanwhile may see one flag changed before the other.
        AbstractExtDirectRouterController.debugMode = debugMode;
        AbstractExtDirectRouterController.logApiRequestsInDebugMode = logApiRequestsInDebugMode;
    }

    /**
     * Takes effect for requests validated after the change.
     */
    public void setEnforceSid(boolean enforceSid) {
        this.enforceSid = enforceSid;
    }

    /**
     * Locks the same monitor that validateRequest uses for its check, so a lookup never overlaps a
     * change.
     */
    public void addToDisallowedClients(String clientName) {
        synchronized (disallowedClients) {
            disallowedClients.add(clientName);
        }
    }

    /**
     * Removing a name that is not present leaves the set unchanged.
     */
    public void removeFromDisallowedClients(String clientName) {
        synchronized (disallowedClients) {
            disallowedClients.remove(clientName);
        }
    }

    /**
     * Send response in multipart form back to client. Files held in {@link File} fields
     * of the response data are attached as binary parts.
     * @param response ExtDirect response to send back
     * @param deleteAfterwards should the files be deleted afterwards
     * @param callMetadata metadata describing the ongoing direct call
     * @throws IOException 
     */
    private void sendMultipartResponse(ExtDirectApiResponse response, boolean deleteAfterwards, CallMetadata callMetadata) throws IOException {
        // Attached files are collected here so the finally block can delete them even when
        // building or writing fails.
        List<File> filesToDelete = new ArrayList<>();
        try {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE mode with UTF-8 so part headers and text bodies are written in a
            // form browsers accept.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setCharset(StandardCharsets.UTF_8);
            ContentType contentType = ContentType.APPLICATION_JSON;
            // Each response field goes out as its own JSON-typed text part; a null field is sent
            // as an empty string.
            builder.addTextBody("action", ObjectUtils.firstNonNull(response.getAction(), ""), contentType);
            builder.addTextBody("method", ObjectUtils.firstNonNull(response.getMethod(), ""), contentType);
            builder.addTextBody("type", ObjectUtils.firstNonNull(response.getType(), ""), contentType);
            builder.addTextBody("tid", ObjectUtils.firstNonNull(response.getTid(), ""), contentType);
            builder.addTextBody("message", ObjectUtils.firstNonNull(response.getMessage(), ""), contentType);
            builder.addTextBody("where", ObjectUtils.firstNonNull(response.getWhere(), ""), contentType);
            builder.addTextBody("cause", ObjectUtils.firstNonNull(response.getCause(), ""), contentType);
            Object data = response.getData();
            if (data == null) {
                // The data part is never omitted; null data becomes an empty text part.
                builder.addTextBody("data", ""); // Prevent nulls because of ExtJS.
            } else {
                // Only fields declared directly on the data's class are scanned; each non-null
                // File field is attached as a part named "file" under the file's own name, and the
                // whole object is still serialized into the data part.
                for (Field field : data.getClass().getDeclaredFields()) {
                    if (File.class.equals(field.getType())) {
                        field.setAccessible(true);
                        File file = (File) field.get(data);
                        if (file != null) {
                            filesToDelete.add(file);
                            builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
                        }
                    }
                }
                builder.addTextBody("data", gson.toJson(data), contentType);
            }
            HttpEntity entity = builder.build();

            // The reply is written straight to the HTTP response; the content type comes from the
            // entity so it carries the multipart boundary.
            WrappedHttpResponse httpResponse = (WrappedHttpResponse) callMetadata.getResponse();
            httpResponse.setContentType(entity.getContentType().getValue());
            try (OutputStream outputStream = httpResponse.getOutputStream()) {
                entity.writeTo(outputStream);
            }
        } catch (Throwable t) {
            // Every failure, reflection errors included, is turned into an IOException so
            // processResponse can report it as an exception response.
            throw new IOException(t);
        } finally {
            // Deletion runs whether or not writing succeeded, with deletion at exit as a fallback
            // for files that cannot be removed now.
            if (deleteAfterwards) {
                for (File file : filesToDelete) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, setting delete - on - exit.");
                    }
                }
            }
        }
    }

    /**
     * Send a file to client.
     * @param file file to send
     * @param deleteAfterwards should the file be deleted afterwards
     * @param callMetadata metadata describing the ongoing direct call
     * @throws IOException
     */
    protected void sendFile(File file, boolean deleteAfterwards, final CallMetadata callMetadata) throws IOException {
        // These flags are reported to FileResponse.complete so the file object learns whether it
        // was sent and removed.
        boolean success = false;
        boolean deleted = false;
        try {
            // A custom file name set on the metadata replaces the file's own name in what the
            // client receives.
            ExtDirectWebUtils.sendFile((WrappedHttpResponse) callMetadata.getResponse(), (WrappedHttpRequest) callMetadata.getRequest(), (callMetadata.getResponseCustomFileName() != null ? callMetadata.getResponseCustomFileName() : file.getName()), file);
            success = true;
        } finally {
            try {
                if (deleteAfterwards) {
                    // A file that cannot be deleted now is marked for deletion at exit and counted
                    // as deleted.
                    deleted = file.delete();
                    if (!deleted) {
                        file.deleteOnExit();
                        deleted = true;
                        System.err.println("Can't delete the '" + file.getName() + "' file after sending, setting delete - on - exit.");
                    }
                }
            } finally {
                // The nested finally makes complete run even when sending or deleting throws,
                // reporting success as false in that case.
                if (file instanceof FileResponse) {
                    ((FileResponse) file).complete(success, deleted);
                }
            }
        }
    }

    /**
     * Create a temporary file for upload. Default implementation uses
     * {@link File#createTempFile(String, String)}. Override this method
     * to provide your own temporary file handling logic.
     * @param prefix temp file name prefix
     * @param suffix temp file name sufffix
     * @return created file handle
     * @throws IOException if an I/O error occurs
     */
    protected File createTempFile(String prefix, String suffix) throws IOException {
        // Files go to the default temporary directory; subclasses can override this to choose
        // another location or naming.
        return File.createTempFile(prefix, suffix);
    }
}
