package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.gateway.config.DWHttpRequestConfig;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.drarenor.http.client.entity.DWHttpResponseEntity;
import com.drarenor.http.client.entity.DWJsonEntity;
import com.drarenor.http.client.exception.DWExternalAPIHttpFailedException;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.merge.DWSourceAppAwareHttpClientProperties;
import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.client.utils.DWURIBuilder;
import com.drarenor.http.context.DWLoadBalanceUtils;
import com.google.gson.Gson;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One test for each thing the client does, each through a client built as the program builds
 * it, against a server on 127.0.0.1.
 */
class DWHttpClientTest {

    private final DWTestServer server = DWTestHost.server();
    private DWHttpClientProperties properties;

    @BeforeEach
    void startHost() {
        // Later builders read these properties, so changes made at the start of a test take effect
        // for that test's clients.
        properties = DWTestHost.start();
    }

    @Test
    void j1_buildsPooledClientFromSettingsWithSecurityInterceptorAndSharedDefaults() throws Exception {
        properties.setIamApToken("app-token");
        properties.getAttachAppAuthInfoProperties().setEnabled(true);
        // The app token header reaching the server shows that the built client runs
        // DWSecurityInterceptor.
        HttpClient client = DWHttpClient.createHttpClient(properties, null);
        HttpResponse response = client.execute(new HttpGet(server.url() + "/plain"));
        // Consuming the entity releases the pooled connection before the next call.
        EntityUtils.consume(response.getEntity());
        assertEquals("app-token", server.last().headers().getFirst(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN));

        // the deprecated constructors take their timeouts from the shared properties
        properties.setSocketTimeout(200);
        server.reply(200, "late", 1000);
        DWHttpClient deprecated = new DWHttpClient((DWHttpRequestConfig) null);
        // The reply is held for 1000 ms against a 200 ms socket timeout, so a
        // SocketTimeoutException shows that the shared timeout was applied.
        assertThrows(SocketTimeoutException.class, () -> deprecated.execute(new HttpGet(server.url() + "/slow")));
    }

    @Test
    void j2_rawCallSendsSuppliedHeadersAndSetsTheLoadBalanceFlag() throws Exception {
        DWHttpClient client = new DWHttpClient(properties);
        client.initLoadBalance("true", "false");
        HttpGet get = new HttpGet(server.url() + "/raw");
        get.setHeader("X-Trace", "old");
        // The supplied X-Trace replaces the request's own value, so only t1 is sent.
        HttpResponse response = client.execute(get, () -> Map.of("X-Trace", "t1"), new DWRequestOption(true));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals(List.of("t1"), server.last().headers().get("X-Trace"));
        // DWRequestOption(true) left the load-balance flag TRUE; the plain execute further down
        // sets it back to FALSE.
        assertEquals(Boolean.TRUE, DWLoadBalanceUtils.getLoadBalanceFlag());

        // the same request sent again carries the supplied header once
        EntityUtils.consume(response.getEntity());
        EntityUtils.consume(client.execute(get, () -> Map.of("X-Trace", "t1"), new DWRequestOption(true)).getEntity());
        // Still a single value after sending the same request again, so supplied headers do not
        // pile up on a reused request.
        assertEquals(List.of("t1"), server.last().headers().get("X-Trace"));

        EntityUtils.consume(client.execute(new HttpGet(server.url() + "/raw")).getEntity());
        assertEquals(Boolean.FALSE, DWLoadBalanceUtils.getLoadBalanceFlag());
    }

    @Test
    void j3_typedCallDecodesJsonAndAnyOtherStatusThanOkFails() throws Exception {
        DWHttpClient client = new DWHttpClient(properties);
        // Replies are taken in order: 200 for the POST and 404 for the GET.
        server.reply(200, "{\"name\":\"a\",\"n\":2}").reply(404, "{\"errorCode\":\"E1\",\"errorMessage\":\"gone\"}");
        HttpPost post = new HttpPost(server.url() + "/typed");
        post.setEntity(new DWJsonEntity(Map.of("id", 7)));
        Map<?, ?> map = client.execute(post, Map.class);
        assertEquals("a", map.get("name"));
        // DWJsonEntity wrote the map as compact JSON.
        assertEquals("{\"id\":7}", server.last().body());

        DWHttpFailedException failed = assertThrows(DWHttpFailedException.class, () -> client.execute(new HttpGet(server.url() + "/typed"), String.class));
        assertEquals(404, failed.getStatusCode());
        assertEquals("E1", failed.getDapApiFailedEntity().getErrorCode());
        // The external API exception puts the failed call's status, URL and parsed body under the
        // sourceAPI instructor.
        Map<?, ?> sourceAPI = (Map<?, ?>) new DWExternalAPIHttpFailedException(failed).getInstructors().get("sourceAPI");
        assertEquals(404, sourceAPI.get("status"));
        assertEquals(server.url() + "/typed", sourceAPI.get("url"));
        assertEquals("gone", ((Map<?, ?>) sourceAPI.get("response")).get("errorMessage"));
    }

    @Test
    void j4_envelopeCallsReadTheServiceResultAndSendTheHostHeaders() throws Exception {
        // The client bean from the Spring context is used because it sends the host's token and
        // language headers.
        DWHttpClient client = (DWHttpClient) DWTestHost.context().getBean("dw-httpclient");
        server.reply(200, "{\"duration\":5,\"response\":{\"success\":true,\"data\":{\"id\":7}}}");
        HttpGet get = new HttpGet(server.url() + "/envelope");

        // The same GET is sent three times, and each call reads one level deeper: the envelope,
        // then its response, then the response data.
        DWHttpResponseEntity<Map> entity = client.executeAndGetDWHttpResponseEntity(get, Map.class);
        assertEquals(5, entity.getDuration());
        DWBaseServiceResult<Boolean, Map> result = client.executeAndGetDWServiceResult(get, Boolean.class, Map.class);
        // Gson reads JSON numbers into a raw Map as Double, hence 7.0.
        assertEquals(7.0, result.getData().get("id"));
        Map<?, ?> data = client.executeAndGetDWServiceResultData(get, Map.class);
        assertEquals(7.0, data.get("id"));
        assertEquals("user-token", server.last().headers().getFirst("token"));
        assertEquals("zh-TW", server.last().headers().getFirst("Accept-Language"));
    }

    @Test
    void j5_appAddressIsSentToTheAppUrlProperty() throws Exception {
        DWHttpClient client = new DWHttpClient(properties);
        EntityUtils.consume(client.execute(new HttpGet("dwapp://demo/app/path?q=1")).getEntity());
        assertEquals("/app/path?q=1", server.last().uri());

        // The function from app id to base URL replaces that lookup, and the standard route puts
        // /restful/standard/ before the given path.
        DWHttpGet ownBase = new DWHttpGet(DWURIBuilder.createStandardRouteDapAPI("other", "mdc/Get").build(), appId -> server.url() + "/base");
        EntityUtils.consume(client.execute(ownBase).getEntity());
        assertEquals("/base/restful/standard/mdc/Get", server.last().uri());
    }

    @Test
    void j6_appAuthHeadersAreAttachedAndIamHeadersBuilt() {
        properties.setIamApToken("app-token");
        properties.setIamApSecret("app-secret");
        properties.setTokenMode("IAM");
        properties.getAttachAppAuthInfoProperties().setEnabled(true);
        HttpGet request = new HttpGet("http://127.0.0.1/x");
        DWRequestHeaderUtils.attachAppAuthInfo("demo", request);
        assertEquals("app-token", request.getFirstHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN).getValue());
        assertEquals("app-secret", request.getFirstHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_SECRET).getValue());

        Map<String, String> iamHeaders = DWRequestHeaderUtils.getIamApiRequiredHeaders();
        assertEquals("app-token", iamHeaders.get(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN));
        assertEquals("user-token", iamHeaders.get(DWRequestHeaderUtils.HEADER_IAM_API_USER_TOKEN));
    }

    @Test
    void j7_ioFailureIsRetriedBySettingsFoundByAppId() throws Exception {
        properties.setSocketTimeout(200);
        DWHttpClient client = new DWHttpClient(properties);
        // The first reply is held past the 200 ms timeout, so the I/O failure is retried and the
        // second reply is returned.
        server.reply(200, "late", 1000).reply(200, "in time");
        // The retry settings for this call are found by its app id, all.
        assertEquals("in time", client.execute(new HttpGet("dwapp://all/x"), String.class));
        assertEquals(2, server.received.size());
    }

    @Test
    void j8_listedStatusIsRetriedWhileRetriesRemain() throws Exception {
        DWHttpClient client = new DWHttpClient(properties);
        // Two 503 replies, then a 200: the listed status is retried twice before the call
        // succeeds.
        server.reply(503, "busy").reply(503, "busy").reply(200, "done");
        assertEquals("done", client.execute(new HttpGet("dwapp://demo/retry/x"), String.class));
        assertEquals(3, server.received.size());
    }

    @Test
    void j10_retrySettingsFileIsReadFromTheClasspath() {
        DWJsonHttpRetryConfigProvider provider = new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson());
        // get(1) is the second path entry in the demo app's settings file.
        DWHttpRetryDefinition retry = provider.getConfig("demo").getPaths().get(1).getRetry();
        assertEquals(2, retry.getRetries());
        assertInstanceOf(DWHttpRetrySimpleBackoff.class, retry.getBackoff());
        assertEquals(2, retry.getBackoff().calculate(1, 0));
        // An app with no entry in the file gives null rather than empty settings.
        assertNull(provider.getConfig("unknown"));

        // a Gson that can't make the backoff fails the load, which gives no settings
        assertTrue(new DWJsonHttpRetryConfigProvider(new Gson()).getConfigs().isEmpty());
    }

    @Test
    void j11_springContextBuildsTheClientBeansAndAnswersBeansAndProperties() {
        assertInstanceOf(DWHttpClient.class, SpringContextUtils.getBean("dw-httpclient"));
        assertInstanceOf(HttpClient.class, SpringContextUtils.getBean("dw-httpclient-source"));
        assertTrue(DWTestHost.context().containsBean("dw-httpclient-retry-backoff-deserializer"));
        assertEquals(server.url(), SpringContextUtils.getEnvironment().getProperty("demoUrl"));
        // The host's config adapter answers this path with "config:" followed by the path.
        assertEquals("config:a.b", DWAdapterConfigUtils.getConfig("a.b"));
    }

    @Test
    void j12_sourceAppAwarePropertiesTakeAppAndTokenFromTheRequestContext() throws Exception {
        properties.setAppId("own-app");
        properties.setIamApToken("own-token");
        properties.setIamApSecret("own-secret");
        // Once installed as the shared properties, the wrapper takes the app token from the
        // request context but keeps the wrapped secret.
        DWHttpClientProperties.setProperties(new DWSourceAppAwareHttpClientProperties(properties));
        DWHttpClientProperties aware = DWHttpClientProperties.getProperties();
        assertEquals("source-app-token", aware.getIamApToken());
        assertEquals("own-secret", aware.getIamApSecret());
        // The service route is built on the source app from the request context, not on own-app.
        assertEquals("dwapp://source-app/restful/service/wf/sd/list", DWURIBuilder.createServiceRouteDapAPI("wf", "sd", "list").build().toString());
    }
}
