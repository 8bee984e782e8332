/*
 * Keeps a load-balance flag and an HttpContext in thread-local slots, so they apply only to the
 * calling thread until reset. storeSetting copies the current thread's flag into a context and
 * restoreSetting copies it back, so another thread that receives the context can pick up the same
 * flag. Each set needs a matching reset on the same thread, or the value stays with a pooled
 * thread.
 */
package com.drarenor.http.context;

import org.apache.http.protocol.HttpContext;

public class DWLoadBalanceUtils {

    private static ThreadLocal<Boolean> loadBalanceLocal = new ThreadLocal<>();

    // httpcontext 参数
    private static ThreadLocal<HttpContext> httpContextThreadLocal = new ThreadLocal<>();

    public static void setLoadBalanceFlag(boolean loadBalanceEnable) {
        loadBalanceLocal.set(loadBalanceEnable);
    }

    public static Boolean getLoadBalanceFlag() {
        return loadBalanceLocal.get();
    }

    public static void resetFlag() {
        loadBalanceLocal.remove();
    }

    /**
     * set http context to thread, remember to reset it which avoids memory leak.
     *
     * @param httpContext
     */
    public static void setHttpContext(HttpContext httpContext) {
        httpContextThreadLocal.set(httpContext);
    }

    public static HttpContext getHttpContext() {
        return httpContextThreadLocal.get();
    }

    public static void resetHttpContext() {
        httpContextThreadLocal.remove();
    }

    /**
     * Set whether the target is decentralized
     *
     * @param httpContext
     */
    public static void setDecentralized(HttpContext httpContext, boolean decentralized) {
        // Writes the same key that DWHttpContextUtils.isDecentralized reads.
        httpContext.setAttribute("dwhttp.isdecentralized", decentralized);
    }

    public static void storeSetting(HttpContext storage) {
        storage.setAttribute("dwhttp.loadbalance.store-mark", true);
        storage.setAttribute("dwhttp.loadbalance.flag", getLoadBalanceFlag());
    }


    public static void restoreSetting(HttpContext storage) {
        // Ignores contexts never passed to storeSetting; a stored null flag clears this thread's
        // flag instead of setting it.
        if (!Boolean.TRUE.equals(storage.getAttribute("dwhttp.loadbalance.store-mark"))) {
            return;
        }
        Object flag = storage.getAttribute("dwhttp.loadbalance.flag");
        if (flag == null) {
            resetFlag();
        } else if (flag instanceof Boolean) {
            setLoadBalanceFlag((Boolean) flag);
        }
    }

}
