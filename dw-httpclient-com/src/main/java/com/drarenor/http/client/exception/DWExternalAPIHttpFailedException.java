/*
 * Exception for callers that need the details of a failed API call: each constructor records the
 * request URL, status code and response body in a sourceAPI map inside the inherited instructors.
 * Inputs arrive as a request and response, as plain values, or as a DWHttpFailedException, and all
 * three routes end in the same map builder. The body is stored as a parsed JSON map when possible,
 * otherwise as raw text.
 */
package com.drarenor.http.client.exception;

import com.drarenor.app.container.exceptions.DWException;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 系统执行内部、外部请求返回异常。
 * 
 * <p>
 * 仅适合用于外部第三方需要捕获的异常定义，
 * 用于判断特定外部API调用返回异常，并进行想要的处理。
 * 提供状态code、API返回等详细信息。
 */
public class DWExternalAPIHttpFailedException extends DWException {
    private static Log log = LogFactory.getLog(DWExternalAPIHttpFailedException.class);

    /**
     * Key under which the url, status and response map is placed in the instructors.
     */
    public static String INSTRUCTOR_SOURCE_API = "sourceAPI";

    public DWExternalAPIHttpFailedException(HttpRequest request, HttpResponse response) {
        super();
        createErrorInstructors(request, response);
    }

    public DWExternalAPIHttpFailedException(String message, HttpRequest request,
            HttpResponse response) {
        super(message);

        createErrorInstructors(request, response);
    }

    public DWExternalAPIHttpFailedException(String errorCode, String message, HttpRequest request,
            HttpResponse response) {
        super(errorCode, message);

        createErrorInstructors(request, response);
    }

    public DWExternalAPIHttpFailedException(String url, int statusCode, String responseBodyString) {
        super();
        createErrorInstructors(url, statusCode, responseBodyString);
    }

    public DWExternalAPIHttpFailedException(String message, String url, int statusCode,
            String responseBodyString) {
        super(message);

        createErrorInstructors(url, statusCode, responseBodyString);
    }

    public DWExternalAPIHttpFailedException(String errorCode, String message, String url,
            int statusCode, String responseBodyString) {
        super(errorCode, message);

        createErrorInstructors(url, statusCode, responseBodyString);
    }
    
    /**
     * Keeps the source exception as the cause and reuses its message.
     */
    public DWExternalAPIHttpFailedException(DWHttpFailedException sourceException) {
        super(sourceException.getMessage(), sourceException);
        
        createErrorInstructors(sourceException);
    }
    
    public DWExternalAPIHttpFailedException(String errorCode, DWHttpFailedException sourceException) {
        super(errorCode, sourceException.getMessage(), sourceException);
        createErrorInstructors(sourceException);
    }
    
    private Map<String, Object> createErrorInstructors(DWHttpFailedException sourceException) {
        // Reads the body through getEntity(String.class), which returns the text the source
        // exception cached, so a body already read there is not read again.
        String url = sourceException.getRequest().getRequestLine().getUri();
        int statusCode = sourceException.getStatusCode();
        String responseBodyString = sourceException.getEntity(String.class);
        
        return createErrorInstructors(url, statusCode, responseBodyString);
    }
    
    private Map<String, Object> createErrorInstructors(String url, int status,
            String responseBodyString) {
        Map<String, Object> sourceAPI = new HashMap<String, Object>();
        // The map is registered before it is filled; being the same object, the entries put
        // afterwards are visible through the instructors.
        this.getInstructors().put(INSTRUCTOR_SOURCE_API, sourceAPI);

        sourceAPI.put("url", url);
        sourceAPI.put("status", status);
        sourceAPI.put("response", this.getResponseBodyObject(responseBodyString));

        return sourceAPI;

    }

    private Map<String, Object> createErrorInstructors(HttpRequest request, HttpResponse response) {
        String url = request.getRequestLine().getUri();
        return this.createErrorInstructors(url, response);
    }

    private Map<String, Object> createErrorInstructors(String url, HttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        String responseBodyString = getResponseBodyString(response);

        return this.createErrorInstructors(url, statusCode, responseBodyString);
    }

    private String getResponseBodyString(HttpResponse response) {
        String bodyString = null;
        try {
            // Consumes the response entity stream; any failure, including a response with no
            // entity, is logged and leaves the body null instead of breaking exception
            // construction.
            bodyString = EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            log.error("DWExternalAPIHttpFailedException can not get response body!", e);
        }

        return bodyString;
    }

    private Object getResponseBodyObject(String responseBodyString) {
        if (responseBodyString == null) {
            return responseBodyString;
        }

        try {
            Gson gson = new Gson();
            // Parses the body as a JSON object, e.g. {"code":1} becomes a map; text that is not a
            // JSON object fails, is logged and is kept as the raw string, while an empty body
            // yields null from Gson.
            return gson.fromJson(responseBodyString, Map.class);
        } catch (Exception e) {
            log.error("DWExternalAPIHttpFailedException can not get response body!", e);
        }

        return responseBodyString;
    }

}
