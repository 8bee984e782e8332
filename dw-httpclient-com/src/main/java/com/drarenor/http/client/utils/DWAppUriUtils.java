/*
 * Resolves an application's base URL from Spring Environment properties. An app id maps to the
 * property named by the id plus "Url", except "iam" in any case, which maps to "iamUrl". The
 * private lookup throws a RuntimeException naming the key when the property is missing or empty,
 * while getIAMUri returns the raw value.
 */
package com.drarenor.http.client.utils;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWAppIdProvider;

import java.util.Objects;

public class DWAppUriUtils {
	
	public static final String PROPERTY_PREFIX_OTHER_DAP_URL = "OtherDapUrl";
	public static final String PROPERTY_SUFFIX_APP_URL = "Url";
	
	
	/**
	 * Treats null and "" alike, so an empty property is as fatal as a missing one.
	 */
	private static String getURIString(String uriPropertyKey) {
		String baseUrl = SpringContextUtils.getEnvironment().getProperty(uriPropertyKey);
		if (baseUrl != null && !baseUrl.isEmpty()) {
			return baseUrl;
		}
		throw new RuntimeException(String.format("property [%s] is null or empty!", uriPropertyKey));
	}
	
	/**
	 * Unlike getUri, this returns null when "iamUrl" is not set, without throwing.
	 */
	public static String getIAMUri() throws RuntimeException {
		return SpringContextUtils.getEnvironment().getProperty("iamUrl");
	}
	
	/**
	 * 根據 appId 取得 appId springboot propertes 中設定的 uri
	 * @param appId
	 * @return appId springboot propertes 中設定的 uri 字串
	 * 
	 */
	public static String getUri(String appId) throws RuntimeException {
		Objects.requireNonNull(appId);
		
		// Example: "IAM" reads "iamUrl", while "crm" reads "crmUrl"; the key keeps the id's
		// original case.
		if ("iam".equalsIgnoreCase(appId)) {
			return getURIString("iamUrl");
		} else {
			String key = appId + PROPERTY_SUFFIX_APP_URL;
			return getURIString(key);
		}
	}
	
	
	public static String getUri(DWAppIdProvider provider) throws RuntimeException {
		Objects.requireNonNull(provider);
		// A provider returning a null id fails in getUri's requireNonNull.
		String appId = provider.getAppId();
		return getUri(appId);
	}
	
	
	@Deprecated
	/********************************* 已停用 不使用 ********************************/
	public static String getOtherDapUri(String appId) throws RuntimeException {
		Objects.requireNonNull(appId);
		
		// Prefix form, e.g. id "x" reads property "OtherDapUrlx".
		String key = PROPERTY_PREFIX_OTHER_DAP_URL + appId;
		return getURIString(key);
	}
	
	@Deprecated
	/********************************* 已停用 不使用 ********************************/
	public static String getOtherDapUri(DWAppIdProvider provider) throws RuntimeException {
		Objects.requireNonNull(provider);
		
		String appId = provider.getAppId();
		return getOtherDapUri(appId);
	}
}
