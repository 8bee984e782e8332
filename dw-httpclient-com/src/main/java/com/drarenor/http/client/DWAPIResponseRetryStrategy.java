package com.drarenor.http.client;

import org.apache.http.client.ServiceUnavailableRetryStrategy;

/**
 * DrareNor DAP platform uses this interface to retry API response(the returned status code is in the list of API response status code)
 */
public interface DWAPIResponseRetryStrategy extends ServiceUnavailableRetryStrategy {
}
