/*
 * IOException that carries the DWHttpRetryInfo of a retry run, so it can pass through
 * IOException-declaring HTTP client code and still expose that state.
 */
package com.drarenor.http.client.exception;

import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.IOException;

public class DWHttpRetryIOException extends IOException {
	
	private DWHttpRetryInfo retryInfo;
	
	public DWHttpRetryIOException(DWHttpRetryInfo retryInfo) {
		this.retryInfo = retryInfo;
	}

	public DWHttpRetryIOException(DWHttpRetryInfo retryInfo, String reason) {
		super(reason);
		this.retryInfo = retryInfo;
	}
	
	public DWHttpRetryInfo getRetryInfo() {
		return this.retryInfo;
	}

}
