/*
 * Turns HTTP responses into retry signals. The interceptor gets the request's retry info from the
 * retry manager. If retries remain, it throws a DWHttpRetryIOException in two cases: a 200
 * response whose body matches the configured keywords, or any other status that matches the
 * configured status codes. Because the signal is an IOException subclass, it surfaces as an I/O
 * failure of the execution. All other responses pass through unchanged.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.exception.DWHttpRetryIOException;
import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

/**
 * http回應攔截器
 */
public class DWHttpResponseInterceptor implements HttpResponseInterceptor {

	private DWHttpRetryManager retryManager;

	public DWHttpResponseInterceptor() {
		super();
	}

	public DWHttpResponseInterceptor(DWHttpRetryManager retryManager) {
		super();
		this.retryManager = retryManager;
	}

	/**
	 * With the no-argument constructor the field is null, so the shared DWHttpRetryManager
	 * instance is looked up on each call.
	 */
	private DWHttpRetryManager getRetryManager() {
		return retryManager == null ? DWHttpRetryManager.getInstance() : retryManager;
	}

	@Override
	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
		DWHttpRetryInfo retryInfo = this.getRetryManager().getRetryInfo(context);
		// When the context carries no retry info, or canRetry is false, the response passes
		// through even if it would match.
		if (retryInfo != null && retryInfo.canRetry()) {
			int status = response.getStatusLine().getStatusCode();
			// A 200 response is checked only against body keywords. Listing 200 among the retry
			// status codes therefore never triggers a retry here.
			if (status == HttpStatus.SC_OK) {
				if (retryInfo.matchSuccessResponseBodyKeywords(response)) {
					throw new DWHttpRetryIOException(retryInfo, String.format("status=200, retry key words: %s", retryInfo.getSourceRetryDefinition().getBodyKeywords()));
				}
			} else {
				if (retryInfo.matchResponseStatusCode(response)) {
					throw new DWHttpRetryIOException(retryInfo, String.format("status=%s, retry status code: %s", response.getStatusLine().getStatusCode(), retryInfo.getSourceRetryDefinition().getStatuses()));
				}
			}
		}
	}

}
