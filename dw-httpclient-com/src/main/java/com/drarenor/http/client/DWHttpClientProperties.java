/*
 * Holds the HTTP client settings: pool sizes, timeouts, IAM credentials, token mode, eviction
 * options and a keep-alive strategy. Pool sizes and timeouts have defaults. The IAM fields and the
 * keep-alive strategy stay null until set. One shared instance is published through the static
 * setProperties and read back through getProperties. setProperties must run first, or
 * getProperties throws a DWRuntimeException. The string constants give the bean name, the
 * configuration key for the prefix, and the infixes and global ID used in configuration names.
 */
package com.drarenor.http.client;

import com.drarenor.app.container.exceptions.DWRuntimeException;

import org.apache.http.conn.ConnectionKeepAliveStrategy;

/**
 * http client 相關設定。
 */
public class DWHttpClientProperties {

	/**
	 * The error message in getProperties tells callers to depend on this name, so that the
	 * instance is registered before they read it.
	 */
	public static final String BEAN_NAME = "dw-http-client-properties";

	/**
	 * http client 設定前綴詞的設定鍵
	 */
	public static final String KEY_CONFIG_PREFIX = "dap.http.client.config.prefix";

	/**
	 * 連線池相關設定字串
	 */
	public static final String CONN_PROPERTY_INFIX = "HttpConnectionConfig";

	/**
	 * 要求相關設定字串
	 */
	public static final String REQUEST_PROPERTY_INFIX = "HttpRequestConfig";

	/**
	 * 全域設定的ID
	 */
	public static final String GLOBAL_CONFIG_ID = "dw";
	
	/**
	 * 连接池的最大连接数，并发最大的连接数
	 */
	private int maxTotal = 20;

	/**
	 * 连接池连接某个服务器的连接数量，设定路由基数，
	 */
	private int defaultMaxPerRoute = 10;

	/**
	 * 连接闲置多久之后要做一次连接检查
	 */
	private int validateAfterInactivity = 2000;

	/**
	 * 从连接池获取连接的等待超时时间
	 */
	private int connectionRequestTimeout = 20000;

	/**
	 * 连接超时
	 */
	private int connectTimeout = 60000;

	/**
	 * 接收数据超时
	 */
	private int socketTimeout = 30000;

	/**
	 * iam的連結位置
	 */
	private String iamUrl;

	/**
	 * appId
	 */
	private String appId;

	/**
	 * ap token
	 */
	private String iamApToken;

	/**
	 * ap secret
	 */
	private String iamApSecret;

	/**
	 * token模式
	 */
	private String tokenMode;

	/**
	 * 是否強制關閉不活躍的連線
	 */
	private boolean evictExpiredConnections = false;

	/**
	 * 連線關閉的毫秒數
	 */
	private Long evictIdleConnectionsMaxIdleTime = null;

	/**
	 * Keep alive 的策略
	 */
	private ConnectionKeepAliveStrategy connectionKeepAliveStrategy;

	/**
	 * This object is created eagerly and has no setter. getAttachAppAuthInfoProperties therefore
	 * never returns null, and callers change the nested settings in place on this same object.
	 */
	private DWAttachAppAuthInfoProperties attachAppAuthInfoProperties = new DWAttachAppAuthInfoProperties();

	/**
	 * Process-wide holder for the instance handed to setProperties. It is null until that call,
	 * and getProperties checks for that.
	 */
	private static DWHttpClientProperties properties;

	/**
	 * Passing null puts the holder back to unset, and later getProperties calls throw again.
	 */
	public static void setProperties(DWHttpClientProperties properties) {
		DWHttpClientProperties.properties = properties;
	}

	/**
	 * This fails fast with a DWRuntimeException instead of returning null. Code that runs before
	 * setProperties gets an error that names the missing bean, rather than a NullPointerException
	 * further on.
	 */
	public static DWHttpClientProperties getProperties() {
		if (null == DWHttpClientProperties.properties) {
			throw new DWRuntimeException("DWHttpClientProperties.properties is not ready, please contact DAP for this issue, that your component maybe need depends on DWHttpClientProperties.BEAN_NAME");
		}
		return DWHttpClientProperties.properties;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public int getDefaultMaxPerRoute() {
		return defaultMaxPerRoute;
	}

	public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
		this.defaultMaxPerRoute = defaultMaxPerRoute;
	}

	public int getValidateAfterInactivity() {
		return validateAfterInactivity;
	}

	public void setValidateAfterInactivity(int validateAfterInactivity) {
		this.validateAfterInactivity = validateAfterInactivity;
	}

	public int getConnectionRequestTimeout() {
		return connectionRequestTimeout;
	}

	public void setConnectionRequestTimeout(int connectionRequestTimeout) {
		this.connectionRequestTimeout = connectionRequestTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public String getIamUrl() {
		return iamUrl;
	}

	public void setIamUrl(String iamUrl) {
		this.iamUrl = iamUrl;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getIamApToken() {
		return iamApToken;
	}

	public void setIamApToken(String iamApToken) {
		this.iamApToken = iamApToken;
	}

	public String getIamApSecret() {
		return iamApSecret;
	}

	public void setIamApSecret(String iamApSecret) {
		this.iamApSecret = iamApSecret;
	}

	public String getTokenMode() {
		return tokenMode;
	}

	public void setTokenMode(String tokenMode) {
		this.tokenMode = tokenMode;
	}

	public boolean isEvictExpiredConnections() {
		return evictExpiredConnections;
	}

	public void setEvictExpiredConnections(boolean evictExpiredConnections) {
		this.evictExpiredConnections = evictExpiredConnections;
	}

	/**
	 * This getter can return null: the field is a boxed Long that defaults to null, unlike the
	 * primitive timeout fields. Callers must treat null as "no idle time configured".
	 */
	public Long getEvictIdleConnectionsMaxIdleTime() {
		return evictIdleConnectionsMaxIdleTime;
	}

	public void setEvictIdleConnectionsMaxIdleTime(Long evictIdleConnectionsMaxIdleTime) {
		this.evictIdleConnectionsMaxIdleTime = evictIdleConnectionsMaxIdleTime;
	}

	public DWAttachAppAuthInfoProperties getAttachAppAuthInfoProperties() {
		return attachAppAuthInfoProperties;
	}

	/**
	 * This returns null unless a strategy was set. No default strategy is created here.
	 */
	public ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
		return connectionKeepAliveStrategy;
	}

	public void setConnectionKeepAliveStrategy(ConnectionKeepAliveStrategy connectionKeepAliveStrategy) {
		this.connectionKeepAliveStrategy = connectionKeepAliveStrategy;
	}

}
