/*
 * Tests MDCUtil's API idempotency lookup against a local HTTP server. Each test queues replies as
 * status and body pairs. For every request, the server handler records the URI and body and the
 * caller's port, then answers with the next queued reply. startServer points MDCUtil at the server
 * before each test, so each lookup reaches it.
 */
package com.drarenor.http.client.config.mdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * MDCUtil against an MDC service on 127.0.0.1 that answers queued statuses and bodies.
 */
class MDCUtilTest {

    private HttpServer server;
    /**
     * Each entry is {Integer status, String body}, polled once per request. A test must queue a
     * reply for every request it expects, or the handler fails on the missing entry.
     */
    private final Queue<Object[]> replies = new ConcurrentLinkedQueue<>();
    /**
     * Each entry is the request URI and body joined by one space, so tests split on the first
     * space to get them back.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Equal ports on two requests mean they came over the same client connection.
     */
    private final List<Integer> clientPorts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when MDCUtil's URL is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            clientPorts.add(exchange.getRemoteAddress().getPort());
            Object[] reply = replies.poll();
            byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) reply[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MDCUtil.setMDCUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void j13_apiIdempotencyIsAskedOfTheMdcService() {
        replies.add(new Object[] {200, "{\"data\": {\"idempotency\": true}}"});
        assertTrue(MDCUtil.getApiIdempotency("order.get", null));
        String[] request = received.get(0).split(" ", 2);
        assertEquals("/restful/standard/mdc/ApiBaseInfo/Get", request[0]);
        JsonObject body = JsonParser.parseString(request[1]).getAsJsonObject();
        assertEquals("order.get", body.get("api_name").getAsString());
        // A null tenant id is sent as an empty string rather than left out.
        assertEquals("", body.get("tenant_id").getAsString());
    }

    @Test
    void errorCodeAnswerOrNoUrlGivesFalse() {
        replies.add(new Object[] {200, "{\"errorCode\": \"MDC-1\", \"errorMessage\": \"no such api\", \"data\": {\"idempotency\": true}}"});
        assertFalse(MDCUtil.getApiIdempotency("order.get", "t1"));

        MDCUtil.setMDCUrl(null);
        assertFalse(MDCUtil.getApiIdempotency("order.get", "t1"));
        // Only the first call reached the server, so with no URL set the lookup answers false
        // without sending anything.
        assertEquals(1, received.size());
    }

    @Test
    void unavailableServiceIsTriedAgainAfterItsWait() {
        replies.add(new Object[] {503, "busy"});
        replies.add(new Object[] {200, "{\"data\": {\"idempotency\": true}}"});
        assertTrue(MDCUtil.getApiIdempotency("order.get", "t1"));
        // The 503 and then the 200 make two requests for one lookup.
        assertEquals(2, received.size());
        // The error answer was read to its end, so its pooled connection carried the retry.
        assertEquals(clientPorts.get(0), clientPorts.get(1));
    }
}
