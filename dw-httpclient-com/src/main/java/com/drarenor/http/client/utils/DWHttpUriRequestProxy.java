package com.drarenor.http.client.utils;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpRequest;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.aop.framework.ProxyFactory;

public class DWHttpUriRequestProxy implements MethodInterceptor {

	/**
	 * Set by initialize and reset only by clear, so resolution runs at most once per URI.
	 */
	private boolean initialized = false;

	/**
	 * Request 物件是否具備 appId
	 * 
	 * @return 是否具備
	 */
	public boolean hasAppId() {
		// Calling this triggers initialize, so a missing app URL property can throw here.
		String appId = getAppId();
		return (appId != null && !appId.isEmpty());
	}

	public String getAppId() {
		initialize();
		return appId;
	}

	/**
	 * 目前 request 用的 URI 實際上會從 dwapp://appId 動態轉換成
	 * http scheme, 且要保留原先 URI 的 path and query部分
	 */
	private URI realUri;

	private String appId;

	private HttpUriRequest sourceRequest;

	private DWAppIdHeader appIdHeader;

	public DWHttpUriRequestProxy(HttpUriRequest sourceRequest) {
		Objects.requireNonNull(sourceRequest);
		this.sourceRequest = sourceRequest;
	}

	private void initialize() {

		if (this.initialized) {
			return;
		}

		// Read from the unproxied source, so this call does not re-enter invoke.
		URI sourceURI = this.sourceRequest.getURI();
		Objects.requireNonNull(sourceURI);

		/**
		 * 判斷
		 * Scheme 是否為 dwapp
		 * 且 host 有值
		 */
		if (sourceURI.getScheme() != null &&
			"dwapp".equals(sourceURI.getScheme().toLowerCase()) &&
			sourceURI.getHost() != null)
		{
			// Only a "dwapp" scheme in any case with a host sets the app id; otherwise realUri
			// stays null and getURI falls back to the target.
			this.appId = sourceURI.getHost();
		}

		if (this.appId != null && !this.appId.isEmpty()) {
			this.appIdHeader = new DWAppIdHeader();
			/**
			 * 根據 appId 取得 springboot propertes 中設定的 uri
			 */
			String path = sourceURI.getRawPath();
			String query = sourceURI.getRawQuery();
			String servicePath = path + (query == null ? "": "?" + query);
			this.realUri = covertToRealScheme(this.appIdHeader, this.sourceRequest, servicePath);
		}

		this.initialized = true;
	}

	private void clear() {
		this.initialized = false;
		this.realUri = null;
		this.appId = null;
		this.appIdHeader = null;
	}

	private URI getRealURI(Object o, Method getRealURIMethod) throws Throwable {
		initialize();
		if (this.realUri == null) {
			// Not a dwapp URI: the intercepted getURI is run on the target unchanged.
			return (URI)getRealURIMethod.invoke(o);
		}

		return this.realUri;
	}

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {

		Method method = invocation.getMethod();
		Object[] objects = invocation.getArguments();
		Object o = invocation.getThis();

		String methodName = method.getName();

		// 判斷是否是 getFirstHeader 並且 header name 為 dwapp
		// ※ method: public Header getFirstHeader(String name)
		if ("getFirstHeader".equals(methodName)
				&& objects.length == 1
				&& objects[0] != null
				&& this.hasAppId()
				// 當是要取得 DWApp Header 的 appId
				&& ((String)objects[0]).equalsIgnoreCase("dwapp"))
		{
			// 將 appId 模擬為一個 header 回傳
			return this.appIdHeader;
		}
		if ("getURI".equals(methodName)) {
			return getRealURI(o, method);
		}
		if ("setURI".equals(methodName)) {
			// Clears the cache before delegating, so the next getURI resolves the new URI.
			clear();
		}
		return method.invoke(o, objects);

	}

	/**
	 * DWHttpUriRequestProxy 所搭配的 appid header
	 */
	public class DWAppIdHeader implements Header, DWAppIdProvider, DWAppUriProvider {
		/**
		 * Synthetic header: it has no elements, and its value is the outer proxy's app id read
		 * live.
		 */
		public HeaderElement[] getElements() throws ParseException {
			return new HeaderElement[0];
		};
		public String getName() {
			return "dwapp";
		};
		@Override
		public String getAppId() {
			return DWHttpUriRequestProxy.this.appId;
		}

		@Override
		public String getAppUriString(DWAppIdProvider appIdProvider) {
			// Ignores the argument and resolves by this header's own app id through the property
			// lookup.
			return DWAppUriUtils.getUri(this);
		}

		@Override
		public String getValue() {
			return getAppId();
		}
	}

	public static HttpUriRequest createProxy(HttpUriRequest sourceRequest) {
		DWHttpUriRequestProxy interceptor = new DWHttpUriRequestProxy(sourceRequest);
		ProxyFactory factory = new ProxyFactory(sourceRequest);
		factory.addAdvice(interceptor);

		HttpUriRequest proxy = (HttpUriRequest) factory.getProxy();

		// Forces initialization now, so URL resolution errors surface at proxy creation; for
		// non-dwapp URIs the URI host stands in as the app id.
		String appId = interceptor.getAppId();
		if (appId == null) {
			if (sourceRequest.getURI() != null) {
				appId = sourceRequest.getURI().getHost();
			}
		}

		// Headers go onto the source request, which the proxy delegates to, so they are visible
		// through the proxy as well.
		DWRequestHeaderUtils.attachAppAuthInfo(appId, sourceRequest);

		return proxy;
	}


	/**
	 * 將 dwapp://appId 轉為真實的 URI 並且要保留原先 URI 的 path and query部分
	 * @param appIdHeader 提供 appId 的 header
	 * @param request Source HttpRequest
	 * @param servicePath 原先 URI 的 path and query
	 * @return 目前 HttpUriRequest 的 URI
	 */
	private static URI covertToRealScheme(DWAppIdHeader appIdHeader, HttpRequest request, String servicePath) {

		DWAppUriProvider appUriProvider = null;
		// Wrappers are unwrapped recursively down to the original request before choosing where
		// the base URL comes from.
		if (request instanceof HttpRequestWrapper) {
			HttpRequestWrapper wrapper = (HttpRequestWrapper) request;
			return covertToRealScheme(appIdHeader, wrapper.getOriginal(), servicePath);
		} else if (request instanceof DWAppUriProvider) {
			appUriProvider = (DWAppUriProvider)request;
		} else {
			appUriProvider = appIdHeader;
		}

		return covertToRealScheme(appIdHeader, appUriProvider, servicePath);
	}

	private static URI covertToRealScheme(DWAppIdProvider appIdProvider, DWAppUriProvider appUriProvider, String servicePath) {

		String appUri = appUriProvider.getAppUriString(appIdProvider);


		boolean appUriHasSlash = appUri.endsWith("/");
		boolean servicePathHasSlash = servicePath.startsWith("/");
		boolean servicePathOnlyQueryString = servicePath.startsWith("?");

		if (appUriHasSlash && (servicePathOnlyQueryString || servicePathHasSlash)) {
    		appUri = appUri.substring(0, appUri.length() - 1);
    	} else if (!appUriHasSlash && !servicePathHasSlash && !servicePathOnlyQueryString) {
    		appUri = appUri + "/";
    	}

		String uriString = appUri + servicePath;

		try {
			return new URI(uriString);
		} catch (URISyntaxException e) {
			// The checked URISyntaxException is rethrown unchecked.
			throw new RuntimeException("DWHttpUriRequestProxy.covertToRealScheme failed!", e);
		}
	}
}
