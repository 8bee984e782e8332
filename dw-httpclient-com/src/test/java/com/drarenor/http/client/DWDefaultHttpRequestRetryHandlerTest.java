package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.exception.DWHttpRetryIOException;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * When DWDefaultHttpRequestRetryHandler retries after an I/O failure.
 */
class DWDefaultHttpRequestRetryHandlerTest {

    /**
     * Allows one retry, so executionCount 1 may retry and 2 may not.
     */
    private static final String ONE_RETRY = "{\"retries\": 1}";

    private DWHttpRetryManager manager;
    private DWDefaultHttpRequestRetryHandler handler;
    private HttpContext httpContext;
    private DWHttpRetryInfo retryInfo;

    @BeforeEach
    void startHost() {
        DWTestHost.start();
        manager = DWHttpRetryManager.getInstance();
        handler = new DWDefaultHttpRequestRetryHandler(manager);
    }

    /** The context of a GET whose retry settings are the given JSON. */
    private boolean retry(String retryJson, IOException exception, int executionCount) {
        // The context is made once per test and reused. Each call stores fresh retry info in it,
        // so counts start over with every call.
        if (httpContext == null) {
            httpContext = DWTestHost.httpContext(new HttpGet("http://rawhost/x"));
        }
        DWHttpRetryDefinition definition = DWGsonProvider.getGson().fromJson(retryJson, DWHttpRetryDefinition.class);
        retryInfo = new DWHttpRetryInfo(new DWHttpPathPredicateDefinition("/**").setRetry(definition));
        DWHttpContextUtils.setRetryInfo(httpContext, retryInfo);
        return handler.retryRequest(exception, executionCount, httpContext);
    }

    @Test
    void defaultRejectListStopsConnectAndTimeoutFailures() {
        assertFalse(retry(ONE_RETRY, new ConnectException("refused"), 1));
        assertFalse(retry(ONE_RETRY, new SocketTimeoutException("slow"), 1));
        assertTrue(retry(ONE_RETRY, new SocketException("reset"), 1));
        // The last call's fresh retry info went from 1 to 2 when its retry was granted.
        assertEquals(2, retryInfo.getExecutionCount());
    }

    @Test
    void userRejectListReplacesTheDefaultOneButNotTheForceFlags() {
        String userList = "{\"retries\": 1, \"nonRetriableClasses\": [\"java.io.EOFException\", \"java.net.UnknownHostException\"]}";
        // ConnectException is not on the user list, so once that list replaces the default one, it
        // is retried.
        assertTrue(retry(userList, new ConnectException("refused"), 1));
        assertFalse(retry(userList, new EOFException("eof"), 1));
        // UnknownHostException is on the user list, yet it is retried while the force flag is on.
        // After the flag is switched off on the shared manager, the listed exception is refused.
        assertTrue(retry(userList, new UnknownHostException("forced"), 1));

        manager.getRetryProperties().setForceToRetryUnknownHostException(false);
        assertFalse(retry(userList, new UnknownHostException("listed"), 1));
    }

    @Test
    void retryAllIOExceptionsIgnoresTheRejectList() {
        assertTrue(retry("{\"retries\": 1, \"retryAllIOExceptions\": true}", new ConnectException("refused"), 1));
    }

    @Test
    void nonIdempotentPostIsNotRetriedThroughTheApiInfoProvider() {
        DWHttpRetryProperties checking = new DWHttpRetryProperties();
        checking.setUserConfigCheckIdempotence(true);
        // The manager checks idempotence, and its provider answers false for every request
        // context.
        handler = new DWDefaultHttpRequestRetryHandler(DWTestHost.retryManager(checking, httpContext -> false));
        HttpContext post = DWTestHost.httpContext(new HttpPost("http://rawhost/x"));
        DWHttpRetryIOException retryStatus = new DWHttpRetryIOException(DWHttpRetryManager.getInstance().getRetryInfo(post));
        assertFalse(handler.retryRequest(retryStatus, 1, post));

        HttpContext get = DWTestHost.httpContext(new HttpGet("http://rawhost/x"));
        // The GET is still retried under the same manager, so the false answer stops only the
        // POST.
        assertTrue(handler.retryRequest(new DWHttpRetryIOException(DWHttpRetryManager.getInstance().getRetryInfo(get)), 1, get));
    }

    @Test
    void eventHandlerCanStopTheRetry() {
        // Stopping each retry event refuses the retry, so the count stays at 1.
        manager.setRetryEventHandler(event -> event.stop("host says no"));
        assertFalse(retry(ONE_RETRY, new SocketException("reset"), 1));
        assertEquals(1, retryInfo.getExecutionCount());
    }

    @Test
    void retryLimitAndExtraNoHttpResponseRetries() {
        // executionCount 2 is past the one retry allowed.
        assertFalse(retry(ONE_RETRY, new SocketException("reset"), 2));

        // With retries 0, only the noHttpResponseExRetries budget applies: NoHttpResponseException
        // is retried at counts 1 and 2 and refused at 3.
        String noRetries = "{\"retries\": 0, \"noHttpResponseExRetries\": 2}";
        assertTrue(retry(noRetries, new NoHttpResponseException("none"), 1));
        assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 2, httpContext));
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 3, httpContext));
    }
}
