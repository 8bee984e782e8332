package com.drarenor.http.client;

import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.config.DWHttpAPIInfoProvider;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.obnenia.component.httpclient.api.HttpClientRequestContextProvider;
import com.obnenia.component.httpclient.api.HttpClientResourceBundleProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Does what a host hands in: the shared properties, one Spring context that scans com.drarenor
 * with the host's beans and properties, and the retry manager with the host's mapper.
 */
public final class DWTestHost {

    /** The context's properties, such as &lt;appId&gt;Url; read live. */
    public static final Map<String, Object> PROPERTIES = new ConcurrentHashMap<>();

    /** How often the host mapping was asked. */
    public static final AtomicInteger HOST_LOOKUPS = new AtomicInteger();

    /** Maps host "mappedhost" to app "mappedapp". */
    public static final DWHTTPHostAppIdMapper MAPPER = new DWHTTPHostAppIdMapper() {
        public String[] getAppIds(String host) {
            return new String[] {getFirstAppId(host)};
        }

        public String getFirstAppId(String host) {
            HOST_LOOKUPS.incrementAndGet();
            return "mappedhost".equals(host) ? "mappedapp" : null;
        }

        public String getHost(String appId) {
            return null;
        }
    };

    private static AnnotationConfigApplicationContext context;

    private static DWTestServer server;

    /**
     * Fresh shared properties, the context (started once) and a retry manager with the default
     * retry properties that counts every API as idempotent. Apps "demo" and "all" are at the
     * server, which forgets what it had.
     */
    public static DWHttpClientProperties start() {
        server().reset();
        PROPERTIES.put("demoUrl", server.url());
        PROPERTIES.put("allUrl", server.url());
        DWHttpClientProperties properties = new DWHttpClientProperties();
        DWHttpClientProperties.setProperties(properties);
        context();
        retryManager(new DWHttpRetryProperties(), httpContext -> true);
        return properties;
    }

    /** The one server on 127.0.0.1, started on first use. */
    public static synchronized DWTestServer server() {
        if (server == null) {
            try {
                server = new DWTestServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    public static synchronized AnnotationConfigApplicationContext context() {
        if (context == null) {
            context = new AnnotationConfigApplicationContext();
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("host", PROPERTIES));
            context.registerBean("configAdapter", ConfigAdapter.class, () -> path -> "config:" + path);
            context.registerBean("httpClientRequestContextProvider", HttpClientRequestContextProvider.class, RequestContext::new);
            context.registerBean("httpClientResourceBundleProvider", HttpClientResourceBundleProvider.class,
                    () -> () -> Locale.TRADITIONAL_CHINESE);
            context.scan("com.drarenor");
            context.refresh();
        }
        return context;
    }

    /** Settings from the test classpath's service-retry-config.json. */
    public static DWHttpRetryManager retryManager(DWHttpRetryProperties retryProperties, DWHttpAPIInfoProvider apiInfoProvider) {
        DWHttpRetryManager manager = new DWHttpRetryManager(new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson()),
                apiInfoProvider, MAPPER, retryProperties);
        DWHttpRetryManager.setDWHttpRetryManager(manager);
        return manager;
    }

    /** A context holding the request, as HttpClient's is while it runs. */
    public static HttpContext httpContext(HttpRequest request) {
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(HttpCoreContext.HTTP_REQUEST, request);
        return httpContext;
    }

    /** The host's request context. */
    private static class RequestContext implements HttpClientRequestContextProvider {
        public String getToken() {
            return "user-token";
        }

        public String getAppToken(String token) {
            return "context-app-token";
        }

        public String getSourceAppAwareCurrentAppToken() {
            return "source-app-token";
        }

        public String getSourceAppAwareCurrentAppId() {
            return "source-app";
        }
    }
}
