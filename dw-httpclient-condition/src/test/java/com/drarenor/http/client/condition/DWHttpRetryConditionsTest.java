/*
 * Checks retry conditions that are chosen by an "alias" field in JSON settings. Each condition is
 * first matched directly against exceptions and responses, then run inside the retry handler and
 * the response strategy through one shared retry manager. The helper postWith parses a retry
 * definition with a single condition and puts it, with a POST request, into an HTTP context. That
 * lets each test show how the condition's checkIdempotence flag decides whether a non-idempotent
 * request is retried. One test also starts a local HTTP server to see a real client retry a read
 * timeout.
 */
package com.drarenor.http.client.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWDefaultAPIResponseRetryStrategy;
import com.drarenor.http.client.DWDefaultHttpRequestRetryHandler;
import com.drarenor.http.client.DWHTTPHostAppIdMapper;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.DWHttpClientProperties;
import com.drarenor.http.client.DWHttpRetryManager;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.context.DWHttpRetryInfo;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpServer;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.Test;

/**
 * The retry conditions, alone and in the retry handler and response strategy, for a POST that is
 * not idempotent.
 */
class DWHttpRetryConditionsTest {

    /**
     * Both fragments leave the JSON object open, so each caller closes it either with a bare "}"
     * or after adding "checkIdempotence": false. REFUSED names a ConnectException whose message
     * must contain "refused".
     */
    private static final String REFUSED = "{\"alias\": \"exceptionMsgKeywords\", \"targetClass\": \"java.net.ConnectException\", \"messageKeywords\": [\"refused\"]";
    private static final String STATUS_500 = "{\"alias\": \"responseStatuses\", \"statuses\": \"500\"";

    /**
     * A host-to-app mapper that knows no apps: every host maps to an empty array, and every other
     * lookup gives null.
     */
    private static final DWHTTPHostAppIdMapper NO_MAPPING = new DWHTTPHostAppIdMapper() {
        public String[] getAppIds(String host) {
            return new String[0];
        }

        public String getFirstAppId(String host) {
            return null;
        }

        public String getHost(String appId) {
            return null;
        }
    };

    /**
     * One manager is shared by all tests. It reads retry settings through the Gson-based JSON
     * provider, with a context predicate that always answers false, the empty mapper and null
     * properties.
     */
    private final DWHttpRetryManager manager = new DWHttpRetryManager(new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson()), httpContext -> false, NO_MAPPING, null);

    private static HttpResponse response(int status) {
        // A bare HTTP/1.1 response with an empty reason phrase, used as input for the status-based
        // checks.
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
    }

    /** A POST context whose retry settings have the one condition, and the given statuses. */
    private static HttpContext postWith(String condition, String statuses) {
        // The definition has retries set to 1, and the tests pass execution count 1, so the count
        // does not refuse the retry on its own; the matched condition and its idempotence flag
        // decide.
        DWHttpRetryDefinition definition = DWGsonProvider.getGson().fromJson("{\"retries\": 1, \"statuses\": \"" + statuses + "\", \"conditions\": [" + condition + "]}", DWHttpRetryDefinition.class);
        HttpContext httpContext = new BasicHttpContext();
        // This attribute makes the request a POST, which is not idempotent, so a condition that
        // checks idempotence refuses to retry it.
        httpContext.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpPost("http://127.0.0.1/x"));
        DWHttpContextUtils.setRetryInfo(httpContext, new DWHttpRetryInfo(new DWHttpPathPredicateDefinition("/**").setRetry(definition), "post", () -> false));
        return httpContext;
    }

    @Test
    void j9_conditionsNamedByAliasInSettingsDecideRetryAndWhetherIdempotenceIsChecked() throws Exception {
        List<DWHttpRetryCondition> conditions = new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson()).getConfig("127.0.0.1").getPaths().get(0).getRetry().getConditions();
        DWHttpRetryCondition keywords = assertInstanceOf(DWHttpRetryExMessageKeywordsCondition.class, conditions.get(0));
        DWHttpRetryConditionMatchResult matched = keywords.match(new SocketTimeoutException("Read timed out"));
        assertEquals("exceptionMsgKeywords", matched.getConditionName());
        assertFalse(matched.checkIdempotence());
        // A match needs both the configured exception class and a keyword in the message: the
        // wrong message, the wrong class and a response all give null.
        assertNull(keywords.match(new SocketTimeoutException("reset")));
        assertNull(keywords.match(new SocketException("timed out")));
        assertNull(keywords.match(response(500)));

        DWHttpRetryCondition statuses = assertInstanceOf(DWHttpRetryResponseStatusesCondition.class, conditions.get(1));
        assertEquals("responseStatuses", statuses.match(response(503)).getConditionName());
        // Unlike the keywords condition, this one reports that idempotence is checked.
        assertTrue(statuses.checkIdempotence());
        assertNull(statuses.match(response(200)));
        assertNull(statuses.match(new SocketException("reset")));

        // a client built by the library retries the read timeout that the keywords condition matches
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back later through getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (calls.incrementAndGet() == 1) {
                // Only the first call sleeps, for 500 ms, well past the 100 ms socket timeout. The
                // first attempt times out and the retry gets 200 at once.
                LockSupport.parkNanos(500_000_000L);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The manager and the properties are set through static setters before
            // createHttpClient runs.
            DWHttpRetryManager.setDWHttpRetryManager(manager);
            DWHttpClientProperties properties = new DWHttpClientProperties();
            properties.setSocketTimeout(100);
            DWHttpClientProperties.setProperties(properties);
            HttpClient client = DWHttpClient.createHttpClient(properties);
            HttpResponse answer = client.execute(new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + "/slow"));
            assertEquals(200, answer.getStatusLine().getStatusCode());
            // Two server calls mean exactly one retry followed the timeout.
            assertEquals(2, calls.get());
        } finally {
            // Stopping with no delay in finally shuts the server down even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    void unknownConditionAliasFailsWithItsName() {
        // Gson raises JsonParseException for an alias with no known condition, and the message
        // names that alias.
        JsonParseException unknown = assertThrows(JsonParseException.class, () -> DWGsonProvider.getGson().fromJson("{\"alias\": \"nowhere\"}", DWHttpRetryCondition.class));
        assertTrue(unknown.getMessage().contains("nowhere"));
    }

    @Test
    void matchedExceptionConditionOverridesTheRejectListUnlessIdempotenceIsChecked() {
        DWDefaultHttpRequestRetryHandler handler = new DWDefaultHttpRequestRetryHandler(manager);
        // Execution count 1 with checkIdempotence false: the matched refused-connection condition
        // allows the POST to be retried.
        assertTrue(handler.retryRequest(new ConnectException("Connection refused"), 1, postWith(REFUSED + ", \"checkIdempotence\": false}", "")));
        // Without the flag the condition keeps the idempotence check, so the POST is refused.
        assertFalse(handler.retryRequest(new ConnectException("Connection refused"), 1, postWith(REFUSED + "}", "")));
    }

    @Test
    void responseStrategyWithStatusesConditionChecksIdempotenceAsTheConditionSays() {
        DWDefaultAPIResponseRetryStrategy strategy = new DWDefaultAPIResponseRetryStrategy(manager);
        // Status 500 is in both the definition's statuses and the condition. With the flag absent
        // the POST is not retried; with it set to false, it is.
        assertFalse(strategy.retryRequest(response(500), 1, postWith(STATUS_500 + "}", "500")));
        assertTrue(strategy.retryRequest(response(500), 1, postWith(STATUS_500 + ", \"checkIdempotence\": false}", "500")));
    }
}
