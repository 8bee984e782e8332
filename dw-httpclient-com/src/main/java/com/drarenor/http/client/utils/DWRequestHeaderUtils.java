/*
 * Builds request headers for calls to other services and attaches app credentials.
 * getDapApiRequiredHeaders yields "token" and Accept-Language from the request context and locale
 * beans. attachAppAuthInfo adds app token and secret headers from DWHttpClientProperties when they
 * are absent and the app id is not excluded. getIamApiRequiredHeaders adds the app token, the user
 * token when the token mode is "IAM", and the language. The context and resource bundle beans are
 * looked up by name on every call.
 */
package com.drarenor.http.client.utils;

import com.obnenia.component.httpclient.api.HttpClientRequestContextProvider;
import com.obnenia.component.httpclient.api.HttpClientResourceBundleProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.http.client.DWHttpClientProperties;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpRequest;

/**
 * HttpRequest 帶入 HTTPClient Pool 來源系統的 Token
 */
public final class DWRequestHeaderUtils {

	public static final String HEADER_STANDARD_ACCEPT_LANGUAGE = "Accept-Language";
	public static final String HEADER_DAP_API_TOKEN = "token"; 

	public static final String PROPERTY_IAM_AP_TOKEN    = "iamApToken";
	public static final String PROPERTY_IAM_AP_SECRET   = "iamApSecret";
	public static final String PROPERTY_SERVER_HTTP_TOKEN_MODE   = "serverHttpTokenmode";
	
	public static final String SERVER_HTTP_TOKEN_MODE_IAM   = "IAM";
	
	public static final String HEADER_IAM_API_USER_TOKEN = "digi-middleware-auth-user";
	public static final String HEADER_IAM_API_APP_TOKEN  = "digi-middleware-auth-app";
	public static final String HEADER_IAM_API_APP_SECRET = "digi-middleware-auth-app-secret";
	
	/**
	 * Get required headers for accessing DAP api.
	 * @return Required headers for accessing DAP api.
	 */
	public static Map<String, String> getDapApiRequiredHeaders() {

		// A new map is built on each call; a missing token or locale is left out, so the result
		// may be empty.
		Map<String, String> requiredHeaders = new HashMap<>();

		HttpClientRequestContextProvider requestContextProvider =
				(HttpClientRequestContextProvider) SpringContextUtils.getBean("httpClientRequestContextProvider");
		
		String token = requestContextProvider.getToken();
		if (token != null && !token.isEmpty()) {
			requiredHeaders.put(HEADER_DAP_API_TOKEN, token);
		}

		HttpClientResourceBundleProvider resourceBundleProvider =
				(HttpClientResourceBundleProvider) SpringContextUtils.getBean("httpClientResourceBundleProvider");
		
		Locale locale = resourceBundleProvider.getCurrentLocale();
		if (locale != null) {
			// Example: locale zh_TW becomes "zh-TW".
			requiredHeaders.put(HEADER_STANDARD_ACCEPT_LANGUAGE, locale.toLanguageTag());	
		}
		
		return requiredHeaders;
	}
	
	

	public static void attachAppAuthInfo(String appId, HttpRequest request) {

		// A header already on the request is kept, never overwritten or duplicated.
		if (!request.containsHeader(HEADER_IAM_API_APP_TOKEN)) {
			String apToken = DWHttpClientProperties.getProperties().getIamApToken();
			if (apToken!= null && !apToken.isEmpty()) {
				// The exclusion check runs only when a token is configured.
				if (!DWHttpClientProperties.getProperties().getAttachAppAuthInfoProperties().isExclude(appId)) {
					request.addHeader(HEADER_IAM_API_APP_TOKEN, apToken);
				}
			}
		}

		// Same rules as the token: only if absent, non-empty and the app is not excluded.
		if (!request.containsHeader(HEADER_IAM_API_APP_SECRET)) {
			String apSecret = DWHttpClientProperties.getProperties().getIamApSecret();
			if (apSecret!= null && !apSecret.isEmpty()) {
				if (!DWHttpClientProperties.getProperties().getAttachAppAuthInfoProperties().isExclude(appId)) {
					request.addHeader(HEADER_IAM_API_APP_SECRET, apSecret);
				}
			}
		}
	};
	
	public static Map<String, String> getIamApiRequiredHeaders() {
		Map<String, String> requiredHeaders = new HashMap<>();

		String iamApToken = DWHttpClientProperties.getProperties().getIamApToken();
		// A configured token takes priority; the context provider is asked only when it is missing
		// or empty.
		if (iamApToken == null || iamApToken.isEmpty()) {
			HttpClientRequestContextProvider requestContextProvider =
					(HttpClientRequestContextProvider) SpringContextUtils.getBean("httpClientRequestContextProvider");
			
			iamApToken = requestContextProvider.getAppToken("");
		}
		// Always put, even when both sources yield null or empty.
		requiredHeaders.put(HEADER_IAM_API_APP_TOKEN, iamApToken);
		
		
		
		String tokenMode = DWHttpClientProperties.getProperties().getTokenMode();
		// Case-sensitive: only exactly "IAM" enables the user token, so "iam" does not.
		if (StringUtils.isNotBlank(tokenMode) && tokenMode.equals(SERVER_HTTP_TOKEN_MODE_IAM)) {
			HttpClientRequestContextProvider requestContextProvider =
					(HttpClientRequestContextProvider) SpringContextUtils.getBean("httpClientRequestContextProvider");
			
			String token = requestContextProvider.getToken();
			if (token != null && !token.isEmpty()) {	
				// The user token is added only when non-empty.
				requiredHeaders.put(HEADER_IAM_API_USER_TOKEN, token);
			}
		}
		
		HttpClientResourceBundleProvider resourceBundleProvider =
				(HttpClientResourceBundleProvider) SpringContextUtils.getBean("httpClientResourceBundleProvider");
		
		Locale locale = resourceBundleProvider.getCurrentLocale();
		// Locale handling matches getDapApiRequiredHeaders.
		if (locale != null) {
			requiredHeaders.put(HEADER_STANDARD_ACCEPT_LANGUAGE, locale.toLanguageTag());
		}

		return requiredHeaders;
	}
	
}
