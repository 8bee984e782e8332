/*
 * Stores and reads per-request values as attributes of an Apache HttpContext under fixed "dwhttp."
 * keys, so that code along the request path can share them. Host, app id and service path are
 * resolved lazily: the first getAppId or getHost call inspects the request held under
 * HttpCoreContext.HTTP_REQUEST, unwraps an HttpRequestWrapper to the request it wraps, and caches
 * what it finds in the context. The EAI and retry setters write a boolean flag together with the
 * info object, so readers can test the flag without reading the object. Getters return null for
 * anything never set.
 */
package com.drarenor.http.context;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWHttpTargetEAIServiceInfo;

import java.lang.reflect.Proxy;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

public class DWHttpContextUtils {
    /********* Constants ***********/
    public static final String SCHEME_DRARENOR_APP = "dwapp";

    // http context info - diwiwin
    private static final String ATTRIBUTE_IS_DECENTRALIZED = "dwhttp.isdecentralized";
    private static final String ATTRIBUTE_IS_EAI_SERVICE = "dwhttp.iseaiservice";
    /**
     * Holds the info only while the EAI flag is true; setEAIServiceInfo stores null here
     * otherwise.
     */
    private static final String ATTRIBUTE_IS_EAI_SERVICE_INFO = "dwhttp.eaiservice.info";
    private static final String ATTRIBUTE_APPID = "dwhttp.appid";
    private static final String ATTRIBUTE_HOST = "dwhttp.host";
    private static final String ATTRIBUTE_SERVICE_PATH = "dwhttp.service.path";
    private static final String ATTRIBUTE_HAS_RETRY = "dwhttp.hasretry";
    private static final String ATTRIBUTE_RETRY_INFO = "dwhttp.retryinfo";
    private static final String ATTRIBUTE_IS_IDEMPOTENCE = "dwhttp.isidempotence";

    /**
     * Returns null when no request is stored under the core key yet, and the lookups below then
     * resolve nothing.
     */
    public static HttpRequest getRequest(HttpContext context) {
        return (HttpRequest) context.getAttribute(HttpCoreContext.HTTP_REQUEST);
    }

    public static void setAppId(HttpContext context, String appId) {
        context.setAttribute(ATTRIBUTE_APPID, appId);
    }

    private static void setHost(HttpContext context, String host) {
        context.setAttribute(ATTRIBUTE_HOST, host);
    }

    private static void setServicePath(HttpContext context, String servicePath) {
        context.setAttribute(ATTRIBUTE_SERVICE_PATH, servicePath);
    }

    public static String getServicePath(HttpContext context) {
        return (String) context.getAttribute(ATTRIBUTE_SERVICE_PATH);
    }

    public static String getHost(HttpContext context) {
        String host = (String) context.getAttribute(ATTRIBUTE_HOST);
        // A null attribute means "not resolved", so a host that resolves to null is looked up
        // again on every call.
        if (host == null) {
            HttpRequest request = getRequest(context);
            // Unwraps so that the URI and headers are read from the wrapped request rather than
            // from the wrapper.
            if (request instanceof HttpRequestWrapper) {
                request = ((HttpRequestWrapper) request).getOriginal();
            }
            host = null;
            if (request instanceof HttpUriRequest) {
                URI uri = ((HttpUriRequest) request).getURI();
                host = uri.getHost();
            }
            setHost(context, host);
        }
        return host;

    }

    /**
     * Check if the request is to a decentralized service or not
     * @return decentralized or not
     */
    public static Boolean isDecentralized(HttpContext context){
        // The same key is written by DWLoadBalanceUtils.setDecentralized; the result is null if it
        // was never set.
        return (Boolean) context.getAttribute(ATTRIBUTE_IS_DECENTRALIZED);
    }

    /**
     * Check if the request is to EAI service or not
     * @return EAI service or not
     */
    public static Boolean isEAIService(HttpContext context){
        return (Boolean) context.getAttribute(ATTRIBUTE_IS_EAI_SERVICE);
    }

    /**
     * @return if the request is EAI call, return EAI service info
     */
    public static DWHttpTargetEAIServiceInfo getEAIServiceInfo(HttpContext context){
        return (DWHttpTargetEAIServiceInfo) context.getAttribute(ATTRIBUTE_IS_EAI_SERVICE_INFO);
    }

    /**
     * Store EAI service info to context attribute
     * @param context HttpContext
     * @return service info is set
     */
    public static boolean setEAIServiceInfo(HttpContext context, DWHttpTargetEAIServiceInfo eaiServiceInfo) {
        // Info without a service name counts as not EAI, so the flag becomes false and the stored
        // info is cleared.
        boolean isEAIService = (eaiServiceInfo != null && eaiServiceInfo.getServiceName() != null);
        context.setAttribute(DWHttpContextUtils.ATTRIBUTE_IS_EAI_SERVICE, isEAIService);
        context.setAttribute(DWHttpContextUtils.ATTRIBUTE_IS_EAI_SERVICE_INFO, isEAIService ? eaiServiceInfo : null);
        return isEAIService;
    }

    public static String getAppId(HttpContext context) {
        String appId = (String) context.getAttribute(ATTRIBUTE_APPID);
        String host = (String) context.getAttribute(ATTRIBUTE_HOST);
        String servicePath = null;
        // Resolution runs only when neither the app id nor the host is cached, so once getHost has
        // cached a host, this returns the stored app id, which may be null.
        if (appId == null && host == null) {
            // 应用 id
            DWAppIdProvider appIdProvider = null;

            HttpRequest request = getRequest(context);
            if (request instanceof HttpRequestWrapper) {
                request = ((HttpRequestWrapper) request).getOriginal();
            }

            // Only proxy request classes are checked, and only a "dwapp" header that itself
            // implements DWAppIdProvider supplies the app id; a plain header of that name is
            // ignored.
            if (request != null && Proxy.isProxyClass(request.getClass())) {
                Header dwappHeader = request.getFirstHeader(DWHttpContextUtils.SCHEME_DRARENOR_APP);
                if (dwappHeader instanceof DWAppIdProvider) {
                    appIdProvider = (DWAppIdProvider) dwappHeader;
                }
            }

            if (appIdProvider != null) {
                appId = appIdProvider.getAppId();
            }
            // Caches the result even when it is null.
            setAppId(context, appId);

            host = null;

            if (request instanceof HttpUriRequest) {
                URI uri = ((HttpUriRequest) request).getURI();
                host = uri.getHost();
                // Host and path are taken from the same URI as in getHost, so a later
                // getServicePath call reads the value stored here.
                servicePath = uri.getPath();
            }

            setHost(context, host);
            setServicePath(context, servicePath);
        }
        return appId;
    }

    /**
     * Store whether the request is idempotent in the context
     */
    public static void setIdempotence(HttpContext context, boolean idempotence) {
        context.setAttribute(ATTRIBUTE_IS_IDEMPOTENCE, idempotence);
    }

    public static Boolean isIdempotence(HttpContext context) {
        return (Boolean) context.getAttribute(ATTRIBUTE_IS_IDEMPOTENCE);
    }

    /**
     * Store whether have 'retryable infomation' of a request  in the context
     */
    private static void setRetry(HttpContext context, boolean retry) {
        context.setAttribute(ATTRIBUTE_HAS_RETRY, retry);
    }

    public static Boolean hasRetry(HttpContext context) {
        return (Boolean) context.getAttribute(ATTRIBUTE_HAS_RETRY);
    }

    public static boolean setRetryInfo(HttpContext context,DWHttpRetryInfo retryInfo ) {
        // A null info sets the flag to false and also clears any previously stored info.
        boolean hasRetry = retryInfo != null;
        DWHttpContextUtils.setRetry(context, hasRetry);
        context.setAttribute(ATTRIBUTE_RETRY_INFO,retryInfo);
        return hasRetry;
    }

    public static DWHttpRetryInfo getRetryInfo(HttpContext context) {
        return (DWHttpRetryInfo) context.getAttribute(ATTRIBUTE_RETRY_INFO);
    }
}
