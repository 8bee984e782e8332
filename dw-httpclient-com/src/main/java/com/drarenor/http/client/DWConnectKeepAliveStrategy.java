/*
 * Caps how long HttpClient keeps an idle pooled connection by combining the duration the built-in
 * strategy reads from the server's Keep-Alive header with a configured upper bound.
 */
package com.drarenor.http.client;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

/**
 * 使用內建的 keep-alive strategy，並可額外設定 keep-alive 上限，
 * 取 server 回應的 "Keep-Alive" 與自訂值兩者中較小者
 */
public class DWConnectKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
    /**
     * 自訂 keep-alive 上限(ms)，<= -1 表示只使用預設值
     */
    private long keepAliveTimeout = -1;

    public long getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(long keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        long defaultTimeout = super.getKeepAliveDuration(response, context);
        long customTimeout = this.keepAliveTimeout;
        // Values of -1 or less mean "not set". A custom -1 passes the server value through. A
        // server -1 (no timeout sent) yields the custom value. Otherwise the smaller wins: server
        // 30000 and custom 5000 give 5000.
        if (customTimeout <= -1) {
            return defaultTimeout;
        } else if (defaultTimeout <= -1) {
            return customTimeout;
        } else {
            // 兩者都有設定, 取最小值
            return (defaultTimeout > customTimeout) ? customTimeout : defaultTimeout;
        }
    }
}
