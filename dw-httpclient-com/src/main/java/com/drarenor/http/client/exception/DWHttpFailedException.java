/*
 * Invocation exception holding the request and response of a failed call, with lazy access to the
 * response body as text or as a Gson-parsed object.
 */
package com.drarenor.http.client.exception;

import com.drarenor.app.container.exceptions.DWInvocationException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.entity.DWHttpFailedResponseEntity;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * 
 * 异常类 - apRun调用失败，sub-system请求返回异常<br/>
 * 根据status判断为具体哪个调用失败，提供状态code、API返回等详细信息
 */
public class DWHttpFailedException extends DWInvocationException {
    private static Log log = LogFactory.getLog(DWHttpFailedException.class);

    private HttpRequest request;

    private HttpResponse response;

    /**
     * Set only after a successful read, so the body stream is read at most once and a failed read
     * is tried again on the next call.
     */
    private boolean hasReadEntity;

    private String entityString = null;

    public DWHttpFailedException(HttpRequest request, HttpResponse response) {
        super();
        this.request = request;
        this.response = response;
    }

    public HttpRequest getRequest() {
        return request;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public int getStatusCode() {
        return response.getStatusLine().getStatusCode();
    }

    public <T> T getEntity(Type entityTypeOfT) {
        T entity = null;
        Gson gson = DWGsonProvider.getGson();

        try {
            if (!hasReadEntity) {
                entityString = EntityUtils.toString(response.getEntity(), "UTF-8");

                hasReadEntity = true;
            }

            // Raw text short-circuit: a body {"errorCode":"E1"} comes back unchanged for String,
            // while getDapApiFailedEntity parses the same cached text and yields errorCode E1.
            if (entityTypeOfT == String.class) {
                return (T) entityString;
            }

            // Gson parse errors are unchecked and propagate as they are, unlike IOException, which
            // is wrapped in a RuntimeException below.
            entity = gson.fromJson(entityString, entityTypeOfT);

        } catch (IOException e) {
            throw new RuntimeException("DWHttpFailedException getEntity failed!", e);
        }

        return entity;
    }

    public <T> T getEntity(Class<T> entityType) {
        return getEntity((Type) entityType);
    }

    public DWHttpFailedResponseEntity getDapApiFailedEntity() {
        return this.getEntity(DWHttpFailedResponseEntity.class);
    }
}
