/*
 * Checks how DWHttpRetryManager picks retry settings for a request held in an HttpContext. It uses
 * the settings file that DWTestHost.retryManager loads and a host mapper that knows only
 * mappedhost. Lookups go by dwapp app id, then by the mapped app of the host, then by the raw host
 * and the EAI service header, and built-in defaults fill in when nothing matches. Lookups keyed on
 * an exception allow basic retries only for some exception types, and each context is looked up
 * only once.
 */
package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drarenor.http.client.methods.DWHttpGet;
import com.drarenor.http.client.utils.DWHttpUriRequestProxy;
import com.drarenor.http.context.DWHttpRetryInfo;

import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;

import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * How DWHttpRetryManager finds the settings of a request.
 */
class DWHttpRetryManagerTest {

    private DWHttpRetryManager manager;

    /**
     * DWTestHost.start installs a fresh manager with default properties, so a manager replaced
     * inside one test does not carry over into the next.
     */
    @BeforeEach
    void startHost() {
        DWTestHost.start();
        // This is read after start, so it is the instance that start has just registered.
        manager = DWHttpRetryManager.getInstance();
    }

    private DWHttpRetryInfo retryInfo(HttpRequest request) {
        return manager.getRetryInfo(DWTestHost.httpContext(request));
    }

    /**
     * Builds a POST to the raw host that carries the service header marking an EAI call; the
     * header must parse as JSON to count.
     */
    private static HttpPost eaiRequest(String header) {
        HttpPost post = new HttpPost("http://rawhost/eai");
        post.addHeader("digi-service", header);
        return post;
    }

    @Test
    void lookupGoesByDwappAppIdThenHostMappingThenRawHostAndEaiService() {
        // The lambda gives the real address for the app id. The proxy keeps demo as the app id,
        // and the app-id settings win over the raw-host settings, which would give 5.
        DWHttpGet dwapp = new DWHttpGet(URI.create("dwapp://demo/retry/x"), appId -> "http://rawhost");
        DWHttpRetryInfo byAppId = retryInfo(DWHttpUriRequestProxy.createProxy(dwapp));
        assertEquals("demo", byAppId.getAppId());
        // the disabled first path of "demo" is passed over
        assertEquals(2, byAppId.getRetries());

        // The mapper turns mappedhost into mappedapp, whose settings give 4 retries.
        assertEquals(4, retryInfo(new HttpGet("http://mappedhost/x")).getRetries());
        assertEquals(5, retryInfo(new HttpGet("http://rawhost/x")).getRetries());
        DWHttpRetryInfo eai = retryInfo(eaiRequest("{\"prod\":\"p\",\"name\":\"order.get\",\"tenant_id\":\"t\"}"));
        // The service header matches the eai:* entry instead of the raw host's settings.
        assertEquals("eai:*", eai.getAppId());
        assertEquals(6, eai.getRetries());
        // a broken service header is logged and the request is not taken as EAI
        assertEquals(5, retryInfo(eaiRequest("not json")).getRetries());
    }

    @Test
    void defaultsApplyWhenNoPathOfTheAppMatches() {
        // an EAI service the user settings do not name gets the built-in EAI default
        DWHttpRetryInfo eaiDefault = retryInfo(eaiRequest("{\"prod\":\"p\",\"name\":\"billing.get\"}"));
        assertEquals("404,502,503", eaiDefault.getSourceRetryDefinition().getStatuses());
        // the general default is off unless the properties turn it on
        assertNull(retryInfo(new HttpGet("http://unknown/x")));

        DWHttpRetryProperties generalOn = new DWHttpRetryProperties();
        generalOn.setGeneralAPIDefaultConfigEnabled(true);
        // retryManager also registers the new manager as the singleton. The field is reassigned so
        // that the retryInfo helper uses the new manager too.
        manager = DWTestHost.retryManager(generalOn, httpContext -> true);
        assertEquals("502,503", retryInfo(new HttpGet("http://unknown/x")).getSourceRetryDefinition().getStatuses());
    }

    @Test
    void basicRetryOnlyForNoHttpResponseAndUnknownHostWhileForced() {
        HttpGet unknown = new HttpGet("http://unknown/x");
        // The exception overload returns 3 retries for NoHttpResponseException, while the matched
        // definition itself lists 5 for that exception.
        DWHttpRetryInfo basic = manager.getRetryInfo(new NoHttpResponseException("none"), DWTestHost.httpContext(unknown));
        assertEquals(3, basic.getRetries());
        assertEquals(5, basic.getSourceRetryDefinition().getNoHttpResponseExRetries());
        assertNotNull(manager.getRetryInfo(new UnknownHostException("unknown"), DWTestHost.httpContext(unknown)));
        // A SocketException is outside basic retry, so no settings come back.
        assertNull(manager.getRetryInfo(new SocketException("reset"), DWTestHost.httpContext(unknown)));

        DWHttpRetryProperties notForced = new DWHttpRetryProperties();
        // Turning the force switch off removes UnknownHostException from basic retry, as the null
        // result below shows.
        notForced.setForceToRetryUnknownHostException(false);
        manager = DWTestHost.retryManager(notForced, httpContext -> true);
        assertNull(manager.getRetryInfo(new UnknownHostException("unknown"), DWTestHost.httpContext(unknown)));
    }

    @Test
    void oneLookupPerContextEvenWhenNothingIsFound() {
        HttpContext mapped = DWTestHost.httpContext(new HttpGet("http://mappedhost/x"));
        // The same context returns the same object, so the result is kept per context and not
        // rebuilt.
        assertSame(manager.getRetryInfo(mapped), manager.getRetryInfo(mapped));

        HttpContext unknown = DWTestHost.httpContext(new HttpGet("http://unknown/x"));
        assertNull(manager.getRetryInfo(unknown));
        // HOST_LOOKUPS counts calls into the mapper. The count is unchanged after the second call,
        // which shows that a null result is remembered too and not looked up again.
        int lookups = DWTestHost.HOST_LOOKUPS.get();
        assertNull(manager.getRetryInfo(unknown));
        assertEquals(lookups, DWTestHost.HOST_LOOKUPS.get());
    }
}
