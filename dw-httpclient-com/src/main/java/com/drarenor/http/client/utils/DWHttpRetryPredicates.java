/*
 * Predicates that decide whether a configured path definition applies to the current request for
 * retry. The default predicate chains matchPath and matchHttpMethod, and both read the request out
 * of the HttpContext. matchPath derives a lookup path from an EAI service name, a raw request line
 * or a URI path, then matches it with DWPathPatternHelper. matchResponseStatus is separate and
 * tests a status code against a comma list.
 */
package com.drarenor.http.client.utils;

import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.context.DWHttpContextUtils;

import java.util.Arrays;
import java.util.function.BiPredicate;

import org.apache.http.HttpRequest;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

public final class DWHttpRetryPredicates {

	public static BiPredicate<DWHttpPathPredicateDefinition, HttpContext> getDefaultRetryPredicate() {
		// and() short-circuits, so the method check runs only after the path has matched.
		BiPredicate<DWHttpPathPredicateDefinition, HttpContext> predicate = DWHttpRetryPredicates::matchPath;
		predicate = predicate.and(DWHttpRetryPredicates::matchHttpMethod);
		return predicate;
	}


	/**
	 * 檢查這個 DWHttpPathHttpRoutePredicate 是否有可以用在目前的 serviceName 上
	 * @param pathDefinition Ant Pattern 格式 eai serviceName
	 * @param context 目前 request 的 http context
	 * @return 是否有可以用在目前的 serviceName 上
	 */
	public static boolean matchPath(DWHttpPathPredicateDefinition pathDefinition, HttpContext context) {

		// A context with no request never matches.
		HttpRequest request = DWHttpContextUtils.getRequest(context);
		if (request == null) {
			return false;
		}

		String lookupPath;

		Boolean isEAIService = DWHttpContextUtils.isEAIService(context);
		if (Boolean.TRUE.equals(isEAIService)) {
			// EAI calls are matched by "eai:" plus the service name, so patterns for them must use
			// that form.
			lookupPath = String.format("eai:%s", DWHttpContextUtils.getEAIServiceInfo(context).getServiceName());
		} else if (!(request instanceof HttpUriRequest)) {
			/**
			 * HTTP host:port/path?query post 時: 	/path
			 * EAI http://host:port/path?query post 時: 	/path?query
			 * EAI post 時: 	/path?query
			 * 要去掉 query
			 */
			RequestLine requestLine = request.getRequestLine();
			int doubleSlashPos = requestLine.getUri().indexOf("//");
			lookupPath = requestLine.getUri();
			if (doubleSlashPos != -1) {
				// 從 // 後的字串開始
				lookupPath = requestLine.getUri().substring(doubleSlashPos + 2);
				// 取得從 / 開始後的字串
				// With no "/" after the host, the path is empty.
				int pathPos = lookupPath.indexOf("/");
				lookupPath = (pathPos == -1) ? "" : lookupPath.substring(pathPos);
			}
			// 如果有 ? 需要移除
			if (lookupPath.contains("?")) {
				lookupPath = lookupPath.substring(0, lookupPath.indexOf("?"));
			}
		} else {
			lookupPath = ((HttpUriRequest)request).getURI().getPath();
		}

		String pattern = pathDefinition.getPath().trim();

		// The two-argument overload matches case-sensitively.
		String match = DWPathPatternHelper.getMatchingPattern(pattern, lookupPath);

		return match != null;
	}

	public static boolean matchHttpMethod(DWHttpPathPredicateDefinition pathDefinition, HttpContext context) {

		if (pathDefinition == null ||
				pathDefinition.getRetry() == null ||
				context == null)
		{
			return false;
		}

		HttpRequest request = DWHttpContextUtils.getRequest(context);
		if (request == null) {
			return false;
		}
		String method = request.getRequestLine().getMethod();

		return matchHttpMethod(pathDefinition.getRetry().getMethods(), method);
	}

	public static boolean matchHttpMethod(String predicateMethods, String method) {
		if (predicateMethods == null || method == null) {
			return false;
		}
		// Example: "GET, post" splits and trims to GET and post, so "POST" matches because the
		// comparison ignores case.
		String[] parts = predicateMethods.split(",");

		return Arrays.stream(parts)
					 .map(String::trim)
					 .anyMatch((predicateMethod) -> predicateMethod.equalsIgnoreCase(method));
	}

	public static boolean matchResponseStatus(String predicateStatusCodes, int statusCode) {
		if (predicateStatusCodes == null) {
			return false;
		}
		String[] parts = predicateStatusCodes.split(",");

		// Plain string equality per entry: "500, 503" matches 503, but a range like "5xx" never
		// matches.
		return Arrays.stream(parts)
					 .map(String::trim)
					 .anyMatch((predicateStatusCode) -> predicateStatusCode.equals(String.valueOf(statusCode)));

	}
}
