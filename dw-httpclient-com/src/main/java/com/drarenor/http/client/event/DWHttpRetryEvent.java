/*
 * Wraps one retry decision point with its retry info, HTTP context and either the I/O exception or
 * the response, plus a stop flag and reason that handlers set through stop().
 */
package com.drarenor.http.client.event;

import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

/**
 * 
 * 重试事件对象
 */
public class DWHttpRetryEvent {
	
	private DWHttpRetryInfo retryInfo;
	private HttpContext httpContext = null;
	
	private IOException ioException = null;
	private HttpResponse response = null;
	
	private boolean stop = false;
	private String reason = null;
	
	/**
	 * Exception form: the response stays null.
	 */
	public DWHttpRetryEvent(DWHttpRetryInfo retryInfo,
			HttpContext context, 
			IOException exception) {
		this.retryInfo = retryInfo;
		this.httpContext = context;
		this.ioException = exception;
	}
	
	/**
	 * Response form: the exception stays null, so readers must check which of the two is set.
	 */
	public DWHttpRetryEvent(DWHttpRetryInfo retryInfo, 
			HttpContext context,
			HttpResponse response) {
		this.retryInfo = retryInfo;
		this.httpContext = context;
		this.response = response;
	}
	
	public DWHttpRetryInfo getRetryInfo() {
		return this.retryInfo;
	}
	
	public HttpContext getHttpContext() {
		return this.httpContext;
	}
	
	public IOException getIOException() {
		return this.ioException;
	}
	
	public HttpResponse getResponse() {
		return this.response;
	}
	
	/**
	 * 标记停止重试并指定原因
	 * @param reason 停止原因
	 */
	public void stop(String reason) {
		// The flag stays true once set; a later call only replaces the reason, and a null reason
		// still stops.
		this.stop = true;
		this.reason = reason;
	}
	
	public String getStopReason() {
		return this.reason;
	}
	
	public boolean isStop() {
		return this.stop;
	}

}
