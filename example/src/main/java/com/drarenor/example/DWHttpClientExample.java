/*
 * Runs the dw-httpclient bean outside a full host application. main supplies the beans and the
 * property a host would provide, then starts a Spring context that scans com.drarenor and installs
 * a retry manager. It sends one GET to app "demo" and prints either the JSON body as a map or the
 * failure status and body. It needs two arguments; with fewer, reading args[0] or args[1] throws
 * ArrayIndexOutOfBoundsException.
 */
package com.drarenor.example;

import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHTTPHostAppIdMapper;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.DWHttpClientProperties;
import com.drarenor.http.client.DWHttpRetryManager;
import com.drarenor.http.client.DWHttpRetryProperties;
import com.drarenor.http.client.config.DWJsonHttpRetryConfigProvider;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.obnenia.component.httpclient.api.HttpClientRequestContextProvider;
import com.obnenia.component.httpclient.api.HttpClientResourceBundleProvider;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * Does a host's part and GETs dwapp://demo/&lt;path&gt; through the dw-httpclient bean.
 * Arguments: the base URL of app "demo", then the path.
 */
public class DWHttpClientExample {

    public static void main(String[] args) throws Exception {
        // Default client properties are set globally before the context is built.
        DWHttpClientProperties.setProperties(new DWHttpClientProperties());

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources()
                .addFirst(new MapPropertySource("example", Collections.singletonMap("demoUrl", args[0])));
        // Every config lookup answers "example", whatever path is asked for.
        context.registerBean("configAdapter", ConfigAdapter.class, () -> path -> "example");
        context.registerBean("httpClientRequestContextProvider", HttpClientRequestContextProvider.class, ExampleRequestContext::new);
        context.registerBean("httpClientResourceBundleProvider", HttpClientResourceBundleProvider.class,
                () -> () -> Locale.US);
        context.scan("com.drarenor");
        // Beans registered above must exist before refresh, which is when the scanned components
        // are created.
        context.refresh();

        // After the context start, which registers the "simple" backoff the settings file names.
        DWHTTPHostAppIdMapper hostAppIdMapper = new DWHTTPHostAppIdMapper() {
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
        // The context predicate given here always answers true, and default retry properties are
        // passed.
        DWHttpRetryManager.setDWHttpRetryManager(new DWHttpRetryManager(
                new DWJsonHttpRetryConfigProvider(DWGsonProvider.getGson()),
                httpContext -> true, hostAppIdMapper, new DWHttpRetryProperties()));

        DWHttpClient client = (DWHttpClient) context.getBean("dw-httpclient");
        try {
            // The dwapp scheme addresses app demo, and the response body is read into a Map.
            Map<?, ?> result = client.execute(new HttpGet("dwapp://demo/" + args[1]), Map.class);
            System.out.println(result);
        } catch (DWHttpFailedException e) {
            // A failed call carries its status code and its body, read here as a String.
            System.out.println(e.getStatusCode() + " " + e.getEntity(String.class));
        } finally {
            // Closing in finally shuts the context down after success and failure alike.
            context.close();
        }
    }

    /**
     * The host's request context: a fixed token.
     */
    private static class ExampleRequestContext implements HttpClientRequestContextProvider {
        public String getToken() {
            return "example-token";
        }

        /**
         * Returns the given token unchanged for any app.
         */
        public String getAppToken(String token) {
            return token;
        }

        public String getSourceAppAwareCurrentAppToken() {
            return null;
        }

        public String getSourceAppAwareCurrentAppId() {
            return null;
        }
    }
}
