/*
 * Checks retries triggered by a received response, both against DWTestServer replies for app demo
 * and directly against DWDefaultAPIResponseRetryStrategy. Queued replies let one test send a
 * retryable answer followed by a good one, and the server's received list counts how many attempts
 * the client made.
 */
package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.utils.DWHttpUriRequestProxy;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Retries decided on a received response: DWHttpResponseInterceptor in every client, and
 * DWDefaultAPIResponseRetryStrategy for a host that sets it.
 */
class DWResponseRetryTest {

    /**
     * Shared by all tests; DWTestHost.start resets it, so each test queues its own replies.
     */
    private final DWTestServer server = DWTestHost.server();
    private DWHttpClient client;

    @BeforeEach
    void startHost() {
        client = new DWHttpClient(DWTestHost.start());
    }

    @Test
    void bodyKeywordOnOkIsRetried() throws Exception {
        // The body busy now is retried as a keyword match on an OK answer, and the second queued
        // reply is the one returned.
        server.reply(200, "busy now").reply(200, "fine");
        assertEquals("fine", client.execute(new HttpGet("dwapp://demo/retry/x"), String.class));
        // A HEAD answer has no entity, which is no keyword match.
        assertEquals(200, client.execute(new HttpHead("dwapp://demo/retry/x")).getStatusLine().getStatusCode());
    }

    @Test
    void unlistedStatusIsNotRetriedAndListedOneStopsAtTheLimit() throws Exception {
        server.reply(500, "broken");
        assertEquals(500, assertThrows(DWHttpFailedException.class, () -> client.execute(new HttpGet("dwapp://demo/retry/x"), String.class)).getStatusCode());
        // Exactly one request arrives, because 500 is not a listed status and the failure comes
        // straight back.
        assertEquals(1, server.received.size());

        server.reset();
        // One queued reply is served again on every attempt.
        server.reply(503, "busy");
        DWHttpFailedException failed = assertThrows(DWHttpFailedException.class, () -> client.execute(new HttpGet("dwapp://demo/retry/x"), String.class));
        assertEquals("busy", failed.getEntity(String.class));
        // Three requests are the first attempt plus the two retries the demo settings allow, and
        // the exception keeps the last body.
        assertEquals(3, server.received.size());
    }

    @Test
    void strategyRetriesListedStatusAndKeywordWhileRetriesRemain() {
        // The strategy gets demo's settings through the manager from the context. Count 3
        // returning false marks the retry limit.
        DWDefaultAPIResponseRetryStrategy strategy = new DWDefaultAPIResponseRetryStrategy(DWHttpRetryManager.getInstance());
        DWHttpGet demo = new DWHttpGet(URI.create("dwapp://demo/retry/x"), appId -> "http://rawhost");
        HttpContext httpContext = DWTestHost.httpContext(DWHttpUriRequestProxy.createProxy(demo));
        // A 500 and a plain OK match nothing, while a 503 and a busy body are retried at counts 1
        // and 2.
        assertFalse(strategy.retryRequest(response(500, "broken"), 1, httpContext));
        assertFalse(strategy.retryRequest(response(200, "fine"), 1, httpContext));
        assertTrue(strategy.retryRequest(response(503, "busy"), 1, httpContext));
        assertTrue(strategy.retryRequest(response(200, "busy again"), 2, httpContext));
        assertFalse(strategy.retryRequest(response(503, "busy"), 3, httpContext));
    }

    /**
     * Gives the response a UTF-8 text entity so that the keyword check has a body to read.
     */
    private static HttpResponse response(int status, String body) {
        HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
        response.setEntity(new StringEntity(body, "UTF-8"));
        return response;
    }
}
