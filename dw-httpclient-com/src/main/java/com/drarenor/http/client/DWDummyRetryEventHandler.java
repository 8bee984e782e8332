/*
 * Before-retry event handler that ignores every event, so it never stops a retry.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.event.DWHttpRetryEvent;

public class DWDummyRetryEventHandler implements DWHttpRetryEventHandler {
    @Override
    public void beforeRetry(DWHttpRetryEvent retryEvent) {
        //do nothing
    }
}
