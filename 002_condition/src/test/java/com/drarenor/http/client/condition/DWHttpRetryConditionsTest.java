package com.drarenor.http.client.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWDefaultAPIResponseRetryStrategy;
import com.drarenor.http.client.DWDefaultHttpRequestRetryHandler;
import com.drarenor.http.client.DWHTTPHostAppIdMapper;
import com.drarenor.http.client.DWHttpRetryManager;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.context.DWHttpRetryInfo;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;

import java.net.ConnectException;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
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

    private static final String REFUSED = "{\"alias\": \"exceptionMsgKeywords\", \"targetClass\": \"java.net.ConnectException\", \"messageKeywords\": [\"refused\"]";
    private static final String STATUS_500 = "{\"alias\": \"responseStatuses\", \"statuses\": \"500\"";

    /** Reads a condition by its alias, as a host's settings name it. */
    private static final Gson GSON = DWGsonProvider.getGson().newBuilder()
            .registerTypeAdapter(DWHttpRetryCondition.class, (JsonDeserializer<DWHttpRetryCondition>) (json, type, context) -> context.deserialize(json,
                    "responseStatuses".equals(json.getAsJsonObject().get("alias").getAsString()) ? DWHttpRetryResponseStatusesCondition.class : DWHttpRetryExMessageKeywordsCondition.class))
            .create();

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

    private final DWHttpRetryManager manager = new DWHttpRetryManager(new DWJsonHttpRetryConfigProvider(GSON), httpContext -> false, NO_MAPPING, null);

    private static HttpResponse response(int status) {
        return new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
    }

    /** A POST context whose retry settings have the one condition, and the given statuses. */
    private static HttpContext postWith(String condition, String statuses) {
        DWHttpRetryDefinition definition = GSON.fromJson("{\"retries\": 1, \"statuses\": \"" + statuses + "\", \"conditions\": [" + condition + "]}", DWHttpRetryDefinition.class);
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpPost("http://127.0.0.1/x"));
        DWHttpContextUtils.setRetryInfo(httpContext, new DWHttpRetryInfo(new DWHttpPathPredicateDefinition("/**").setRetry(definition), "post", () -> false));
        return httpContext;
    }

    @Test
    void j9_conditionsDecideRetryAndWhetherIdempotenceIsChecked() throws Exception {
        DWHttpRetryCondition keywords = DWGsonProvider.getGson().fromJson(REFUSED + ", \"checkIdempotence\": false}", DWHttpRetryExMessageKeywordsCondition.class);
        DWHttpRetryConditionMatchResult matched = keywords.match(new ConnectException("Connection refused"));
        assertEquals("exceptionMsgKeywords", matched.getConditionName());
        assertFalse(matched.checkIdempotence());
        assertNull(keywords.match(new ConnectException("timed out")));
        assertNull(keywords.match(new SocketException("Connection refused")));
        assertNull(keywords.match(response(500)));

        DWHttpRetryCondition statuses = DWGsonProvider.getGson().fromJson("{\"statuses\": \"500, 503\"}", DWHttpRetryResponseStatusesCondition.class);
        assertEquals("responseStatuses", statuses.match(response(503)).getConditionName());
        assertTrue(statuses.checkIdempotence());
        assertNull(statuses.match(response(200)));
        assertNull(statuses.match(new SocketException("reset")));
    }

    @Test
    void matchedExceptionConditionOverridesTheRejectListUnlessIdempotenceIsChecked() {
        DWDefaultHttpRequestRetryHandler handler = new DWDefaultHttpRequestRetryHandler(manager);
        assertTrue(handler.retryRequest(new ConnectException("Connection refused"), 1, postWith(REFUSED + ", \"checkIdempotence\": false}", "")));
        assertFalse(handler.retryRequest(new ConnectException("Connection refused"), 1, postWith(REFUSED + "}", "")));
    }

    @Test
    void responseStrategyWithStatusesConditionChecksIdempotenceAsTheConditionSays() {
        DWDefaultAPIResponseRetryStrategy strategy = new DWDefaultAPIResponseRetryStrategy(manager);
        assertFalse(strategy.retryRequest(response(500), 1, postWith(STATUS_500 + "}", "500")));
        assertTrue(strategy.retryRequest(response(500), 1, postWith(STATUS_500 + ", \"checkIdempotence\": false}", "500")));
    }

    @Test
    void brokenSettingsFileGivesNoSettings() {
        assertTrue(new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson()).getConfigs().isEmpty());
    }
}
