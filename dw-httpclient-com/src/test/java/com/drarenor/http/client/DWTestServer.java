/*
 * Serves as the single HTTP endpoint for the tests. Replies are queued with reply; handle hands
 * them out in order and repeats the last one, recording each request in received before answering.
 * reset clears both lists between tests. A reply can be delayed so that a client timeout can be
 * provoked.
 */
package com.drarenor.http.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A JDK HttpServer on 127.0.0.1 that answers queued replies, the last one again and again, and
 * records what it received.
 */
public final class DWTestServer {

    /** One request as the server saw it. */
    public record Received(String method, String uri, Headers headers, String body) {
    }

    /**
     * delayMillis holds the reply back before its headers are sent.
     */
    private record Reply(int status, String body, long delayMillis) {
    }

    private final HttpServer server;
    private final Deque<Reply> replies = new ConcurrentLinkedDeque<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();

    public DWTestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Cached threads let a delayed reply wait while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public DWTestServer reply(int status, String body) {
        return reply(status, body, 0);
    }

    public DWTestServer reply(int status, String body, long delayMillis) {
        replies.add(new Reply(status, body, delayMillis));
        return this;
    }

    /**
     * Throws when nothing has been received yet.
     */
    public Received last() {
        return received.get(received.size() - 1);
    }

    /** Forgets the replies and what was received. */
    public void reset() {
        replies.clear();
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().toString(), exchange.getRequestHeaders(), body));
        // Polls only while more than one reply is queued, so the last reply stays and repeats. For
        // example, with 503 then 200 queued, the first request gets 503 and every later one gets
        // 200.
        Reply reply = replies.size() > 1 ? replies.poll() : replies.peek();
        // With nothing queued, the answer is 200 with an empty JSON object.
        if (reply == null) {
            reply = new Reply(200, "{}", 0);
        }
        try {
            Thread.sleep(reply.delayMillis());
            byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
            // An empty body is sent with length -1, meaning no body; passing 0 would mean a
            // chunked body of unknown length.
            exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
        } catch (InterruptedException | IOException e) {
            // the client has gone, as a timeout test means it to
        } finally {
            // Closing in finally ends the exchange even when the sleep or the write failed.
            exchange.close();
        }
    }
}
