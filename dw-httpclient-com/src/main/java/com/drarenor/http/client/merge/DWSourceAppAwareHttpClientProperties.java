/*
 * Wraps another DWHttpClientProperties and forwards every accessor it overrides to that wrapped
 * source, except getAppId and getIamApToken. Those two are answered on each call by the
 * "httpClientRequestContextProvider" Spring bean, so their values follow the current request
 * context. Pool sizes, timeouts, keep-alive and eviction settings, the secret and the token mode
 * stay shared with the source. Setters always write to the source, so changes made through the
 * wrapper are visible to anyone holding the source.
 */
package com.drarenor.http.client.merge;

import com.obnenia.component.httpclient.api.HttpClientRequestContextProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWAttachAppAuthInfoProperties;
import com.drarenor.http.client.DWHttpClientProperties;

import org.apache.http.conn.ConnectionKeepAliveStrategy;

public class DWSourceAppAwareHttpClientProperties extends DWHttpClientProperties {

	/**
	 * Holds the actual values; it is set once in the constructor and never replaced.
	 */
	private DWHttpClientProperties source;

	/**
	 * No null check here, so a null source only fails with NullPointerException at the first
	 * forwarded call.
	 */
	public DWSourceAppAwareHttpClientProperties(DWHttpClientProperties source) {
		this.source = source;
	}

	@Override
	public DWAttachAppAuthInfoProperties getAttachAppAuthInfoProperties() {
		return source.getAttachAppAuthInfoProperties();
	}

	@Override
	public int getMaxTotal() {
		return source.getMaxTotal();
	}

	@Override
	public void setMaxTotal(int maxTotal) {
		source.setMaxTotal(maxTotal);
	}

	@Override
	public int getDefaultMaxPerRoute() {
		return source.getDefaultMaxPerRoute();
	}

	@Override
	public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
		source.setDefaultMaxPerRoute(defaultMaxPerRoute);
	}

	@Override
	public int getValidateAfterInactivity() {
		return source.getValidateAfterInactivity();
	}

	@Override
	public void setValidateAfterInactivity(int validateAfterInactivity) {
		source.setValidateAfterInactivity(validateAfterInactivity);
	}

	@Override
	public int getConnectionRequestTimeout() {
		return source.getConnectionRequestTimeout();
	}

	@Override
	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		source.setConnectionRequestTimeout(connectionRequestTimeout);
	}

	@Override
	public int getConnectTimeout() {
		return source.getConnectTimeout();
	}

	@Override
	public void setConnectTimeout(int connectTimeout) {
		source.setConnectTimeout(connectTimeout);
	}

	@Override
	public int getSocketTimeout() {
		return source.getSocketTimeout();
	}

	@Override
	public void setSocketTimeout(int socketTimeout) {
		source.setSocketTimeout(socketTimeout);
	}

	@Override
	public String getIamUrl() {
		return source.getIamUrl();
	}

	@Override
	public void setIamUrl(String iamUrl) {
		source.setIamUrl(iamUrl);
	}

	@Override
	public String getAppId() {
		// The bean is looked up by name on every call rather than cached, so the id reflects
		// whatever the provider reports for the current request; a bean of another type gives
		// ClassCastException.
		HttpClientRequestContextProvider requestContextProvider =
				(HttpClientRequestContextProvider) SpringContextUtils.getBean("httpClientRequestContextProvider");
		
		return requestContextProvider.getSourceAppAwareCurrentAppId();
	}

	@Override
	public void setAppId(String appId) {
		// Writes to the source only; getAppId above never reads this value back.
		source.setAppId(appId);
	}

	@Override
	public String getIamApToken() {
		// Same per-call lookup as getAppId, so the token is never taken from the source.
		HttpClientRequestContextProvider requestContextProvider =
				(HttpClientRequestContextProvider) SpringContextUtils.getBean("httpClientRequestContextProvider");
		
		return requestContextProvider.getSourceAppAwareCurrentAppToken();
	}

	@Override
	public void setIamApToken(String iamApToken) {
		// Stored in the source only; getIamApToken above ignores it.
		source.setIamApToken(iamApToken);
	}

	@Override
	public String getIamApSecret() {
		return source.getIamApSecret();
	}

	@Override
	public void setIamApSecret(String iamApSecret) {
		source.setIamApSecret(iamApSecret);
	}

	@Override
	public String getTokenMode() {
		return source.getTokenMode();
	}

	@Override
	public void setTokenMode(String tokenMode) {
		source.setTokenMode(tokenMode);
	}

	@Override
	public boolean isEvictExpiredConnections() {
		return source.isEvictExpiredConnections();
	}

	@Override
	public void setEvictExpiredConnections(boolean evictExpiredConnections) {
		source.setEvictExpiredConnections(evictExpiredConnections);
	}

	@Override
	public Long getEvictIdleConnectionsMaxIdleTime() {
		return source.getEvictIdleConnectionsMaxIdleTime();
	}

	@Override
	public void setEvictIdleConnectionsMaxIdleTime(Long evictIdleConnectionsMaxIdleTime) {
		source.setEvictIdleConnectionsMaxIdleTime(evictIdleConnectionsMaxIdleTime);
	}

	@Override
	public ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
		return source.getConnectionKeepAliveStrategy();
	}

	@Override
	public void setConnectionKeepAliveStrategy(ConnectionKeepAliveStrategy connectionKeepAliveStrategy) {
		source.setConnectionKeepAliveStrategy(connectionKeepAliveStrategy);
	}
	
}
