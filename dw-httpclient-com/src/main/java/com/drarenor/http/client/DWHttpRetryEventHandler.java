/*
 * Single-method callback that receives a DWHttpRetryEvent and may throw any Exception.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.event.DWHttpRetryEvent;

/**
 * http重試事件處理
 */
@FunctionalInterface
public interface DWHttpRetryEventHandler {

	void beforeRetry(DWHttpRetryEvent event) throws Exception;

}
