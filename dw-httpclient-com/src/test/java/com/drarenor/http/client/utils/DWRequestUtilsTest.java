/*
 * Checks the dwapp URIs that DWURIBuilder builds, how DWHttpUriRequestProxy resolves them through
 * the <appId>Url properties, and the headers that DWRequestHeaderUtils adds. Each test starts the
 * host afresh and points demo at a fixed base URL. No request is sent, so that address is only
 * read into URIs. The header tests change the DWHttpClientProperties that start installed, which
 * the utilities read.
 */
package com.drarenor.http.client.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.http.client.DWHttpClientProperties;
import com.drarenor.http.client.DWTestHost;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Building app URIs, resolving them through the request proxy, and the auth headers.
 */
class DWRequestUtilsTest {

    private DWHttpClientProperties properties;

    @BeforeEach
    void startHost() {
        properties = DWTestHost.start();
        // Replaces the server URL that start set with a base that has a path and a trailing slash,
        // which the proxy must join to request paths.
        DWTestHost.PROPERTIES.put("demoUrl", "http://127.0.0.1:1/base/");
    }

    @Test
    void uriBuilderMakesStandardServiceAndRestfulRoutesWithJsonParameters() throws Exception {
        // Each route helper uses the app id as host and puts restful/standard or restful/service
        // in front of the given segments.
        assertEquals("dwapp://app/x", DWURIBuilder.create("app", "x").build().toString());
        assertEquals("dwapp://app/restful/standard/mdc/Get", DWURIBuilder.createStandardRouteDapAPI("app", "/mdc/Get").build().toString());
        assertEquals("dwapp://app/restful/service/wf/sd/list", DWURIBuilder.createServiceRouteDapAPI("app", "wf", "sd", "list").build().toString());
        assertEquals("dwapp://app/restful/service/wf/orders/7", DWURIBuilder.createServiceRouteRestfulDapAPI("app", "wf", new String[] {"orders", "7"}).build().toString());

        // Non-string values are written as JSON before URL encoding: [1,2] becomes %5B1%2C2%5D,
        // and the space in a b becomes +.
        DWURIBuilder builder = DWURIBuilder.create("app", "q").addParameter("ids", Arrays.asList(1, 2)).addParameter("name", (Object) "a b");
        assertEquals("dwapp://app/q?ids=%5B1%2C2%5D&name=a+b", builder.build().toString());
        // The same builder is reused: null parameters drop the whole query, and setParameters
        // replaces earlier parameters rather than adding to them.
        assertEquals("dwapp://app/q", builder.setParameters((Map<String, Object>) null).build().toString());
        assertEquals("dwapp://app/q?k=%7B%22n%22%3A1%7D", builder.setParameters(Collections.singletonMap("k", Map.of("n", 1))).build().toString());
    }

    @Test
    void proxyKeepsTheQueryRereadsAfterSetUriAndFailsWithoutTheAppUrl() {
        // The base ends in a slash and the path starts with one, yet the result has a single
        // slash. The query is carried over with %20 left as encoded.
        HttpUriRequest proxy = DWHttpUriRequestProxy.createProxy(new HttpGet("dwapp://demo/a/b?c=1&d=%20"));
        assertEquals("http://127.0.0.1:1/base/a/b?c=1&d=%20", proxy.getURI().toString());
        // The app id is kept in a DWAPP header.
        assertEquals("demo", proxy.getFirstHeader("DWAPP").getValue());

        // a class proxy reaches setURI too
        HttpGet source = new HttpGet("dwapp://demo/a");
        // A class-based Spring proxy with DWHttpUriRequestProxy as advice intercepts setURI on the
        // HttpGet itself, not only through the interface.
        ProxyFactory factory = new ProxyFactory(source);
        factory.setProxyTargetClass(true);
        factory.addAdvice(new DWHttpUriRequestProxy(source));
        HttpGet classProxy = (HttpGet) factory.getProxy();
        assertEquals("http://127.0.0.1:1/base/a", classProxy.getURI().toString());
        // After setURI the proxy returns the new URI instead of the resolved one, and no DWAPP
        // header remains. HttpCore matches header names without regard to case, so the lookup for
        // dwapp also covers DWAPP.
        classProxy.setURI(URI.create("http://127.0.0.1:2/plain"));
        assertEquals("http://127.0.0.1:2/plain", classProxy.getURI().toString());
        assertNull(classProxy.getFirstHeader("dwapp"));

        // No nowhereUrl property exists, so creating the proxy fails at once, and the message
        // names the missing key.
        RuntimeException missing = assertThrows(RuntimeException.class, () -> DWHttpUriRequestProxy.createProxy(new HttpGet("dwapp://nowhere/a")));
        assertTrue(missing.getMessage().contains("nowhereUrl"));
    }

    @Test
    void authHeadersRespectExclusionPresentHeadersAndTheSwitch() {
        // Token and secret are set, but attaching stays off by default, so no header is added.
        properties.setIamApToken("app-token");
        properties.setIamApSecret("app-secret");
        HttpGet disabled = new HttpGet("http://127.0.0.1/x");
        DWRequestHeaderUtils.attachAppAuthInfo("demo", disabled);
        assertFalse(disabled.containsHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN));

        // Once attaching is enabled, an app in the exclude set still gets no headers.
        properties.getAttachAppAuthInfoProperties().setEnabled(true);
        properties.getAttachAppAuthInfoProperties().getExcludeAppIdSet().add("iam");
        HttpGet excluded = new HttpGet("http://127.0.0.1/x");
        DWRequestHeaderUtils.attachAppAuthInfo("iam", excluded);
        assertFalse(excluded.containsHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_SECRET));

        // A token header already on the request is kept and not doubled, while the missing secret
        // is still added.
        HttpGet present = new HttpGet("http://127.0.0.1/x");
        present.addHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN, "mine");
        DWRequestHeaderUtils.attachAppAuthInfo("demo", present);
        assertEquals(1, present.getHeaders(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN).length);
        assertEquals("mine", present.getFirstHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN).getValue());
        assertEquals("app-secret", present.getFirstHeader(DWRequestHeaderUtils.HEADER_IAM_API_APP_SECRET).getValue());
    }

    @Test
    void iamHeadersFallBackToTheContextAppTokenAndSendNoUserTokenOutsideIamMode() {
        // The properties from start hold no app token here, so the app-token header comes from the
        // request context provider.
        properties.setTokenMode("iam");
        Map<String, String> headers = DWRequestHeaderUtils.getIamApiRequiredHeaders();
        assertEquals("context-app-token", headers.get(DWRequestHeaderUtils.HEADER_IAM_API_APP_TOKEN));
        assertFalse(headers.containsKey(DWRequestHeaderUtils.HEADER_IAM_API_USER_TOKEN));
        // The language header follows the host's resource-bundle locale, Traditional Chinese, as
        // zh-TW.
        assertEquals("zh-TW", headers.get(DWRequestHeaderUtils.HEADER_STANDARD_ACCEPT_LANGUAGE));
    }
}
