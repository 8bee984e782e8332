/*
 * Wraps a DWHttpClientProperties instance and forwards nearly every getter and setter to it, so
 * pool sizes, timeouts, IAM settings and eviction options come from that one source object. The
 * exceptions are getAppId and getIamApToken, which ask DWSourceAppAwareUtils for the current app's
 * values on every call. As a result, one shared configuration can serve several apps, with
 * identity resolved each time it is read.
 */
package com.drarenor.http.client.merge;

import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.http.client.DWAttachAppAuthInfoProperties;
import com.drarenor.http.client.DWHttpClientProperties;

import org.apache.http.conn.ConnectionKeepAliveStrategy;

public class DWSourceAppAwareHttpClientProperties extends DWHttpClientProperties {

    /**
     * Set once in the constructor and never reassigned. The overridden accessors read and write
     * here, so the fields this object inherits from DWHttpClientProperties are left untouched by
     * them.
     */
    private DWHttpClientProperties source;

    /**
     * The source is not checked for null. A null source only surfaces later, as a
     * NullPointerException from any call that delegates to it.
     */
    public DWSourceAppAwareHttpClientProperties(DWHttpClientProperties source) {
        this.source = source;
    }

    @Override
    public DWAttachAppAuthInfoProperties getAttachAppAuthInfoProperties() {
        return this.source.getAttachAppAuthInfoProperties();
    }

    @Override
    public int getMaxTotal() {
        return this.source.getMaxTotal();
    }

    @Override
    public void setMaxTotal(int maxTotal) {
        this.source.setMaxTotal(maxTotal);
    }

    @Override
    public int getDefaultMaxPerRoute() {
        return this.source.getDefaultMaxPerRoute();
    }

    @Override
    public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
        this.source.setDefaultMaxPerRoute(defaultMaxPerRoute);
    }

    @Override
    public int getValidateAfterInactivity() {
        return this.source.getValidateAfterInactivity();
    }

    @Override
    public void setValidateAfterInactivity(int validateAfterInactivity) {
        this.source.setValidateAfterInactivity(validateAfterInactivity);
    }

    @Override
    public int getConnectionRequestTimeout() {
        return this.source.getConnectionRequestTimeout();
    }

    @Override
    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.source.setConnectionRequestTimeout(connectionRequestTimeout);
    }

    @Override
    public int getConnectTimeout() {
        return this.source.getConnectTimeout();
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.source.setConnectTimeout(connectTimeout);
    }

    @Override
    public int getSocketTimeout() {
        return this.source.getSocketTimeout();
    }

    @Override
    public void setSocketTimeout(int socketTimeout) {
        this.source.setSocketTimeout(socketTimeout);
    }

    @Override
    public String getIamUrl() {
        return this.source.getIamUrl();
    }

    @Override
    public void setIamUrl(String iamUrl) {
        this.source.setIamUrl(iamUrl);
    }

    // resolved from the app currently in context rather than from the source properties
    public String getAppId() {
        return DWSourceAppAwareUtils.getCurrentAppId();
    }

    @Override
    public void setAppId(String appId) {
        // Writes through to the source, but getAppId on this wrapper still returns the context app
        // id. The value set here is visible only through the source object itself.
        this.source.setAppId(appId);
    }

    // resolved from the app currently in context rather than from the source properties
    public String getIamApToken() {
        return DWSourceAppAwareUtils.getCurrentAppToken();
    }

    @Override
    public void setIamApToken(String iamApToken) {
        // As with setAppId, the stored token is ignored by this wrapper's getIamApToken and only
        // reaches callers that read the source directly.
        this.source.setIamApToken(iamApToken);
    }

    @Override
    public String getIamApSecret() {
        // Unlike the app id and token, the secret is not resolved per app. Every context app is
        // therefore paired with the source's single secret.
        return this.source.getIamApSecret();
    }

    @Override
    public void setIamApSecret(String iamApSecret) {
        this.source.setIamApSecret(iamApSecret);
    }

    @Override
    public String getTokenMode() {
        // The token mode is shared by all apps, because it is read from the source rather than
        // from the current app.
        return this.source.getTokenMode();
    }

    @Override
    public void setTokenMode(String tokenMode) {
        this.source.setTokenMode(tokenMode);
    }

    @Override
    public boolean isEvictExpiredConnections() {
        // Eviction settings belong to the shared source, so changing them through any wrapper
        // affects every holder of that source.
        return this.source.isEvictExpiredConnections();
    }

    @Override
    public void setEvictExpiredConnections(boolean evictExpiredConnections) {
        this.source.setEvictExpiredConnections(evictExpiredConnections);
    }

    @Override
    public Long getEvictIdleConnectionsMaxIdleTime() {
        return this.source.getEvictIdleConnectionsMaxIdleTime();
    }

    @Override
    public void setEvictIdleConnectionsMaxIdleTime(Long evictIdleConnectionsMaxIdleTime) {
        this.source.setEvictIdleConnectionsMaxIdleTime(evictIdleConnectionsMaxIdleTime);
    }

    @Override
    public ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
        // Returns whatever strategy the source holds. A strategy set through this wrapper is
        // therefore seen by the source and by any other object that wraps it.
        return this.source.getConnectionKeepAliveStrategy();
    }

    @Override
    public void setConnectionKeepAliveStrategy(ConnectionKeepAliveStrategy connectionKeepAliveStrategy) {
        this.source.setConnectionKeepAliveStrategy(connectionKeepAliveStrategy);
    }

}
