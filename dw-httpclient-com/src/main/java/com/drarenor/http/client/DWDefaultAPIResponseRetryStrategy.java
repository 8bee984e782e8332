/*
 * Decides whether HttpClient resends a request after a response has arrived, using per-request
 * retry info looked up through DWHttpRetryManager. retryRequest picks the rule to apply: a 200
 * response is checked against retry keywords in its body, and any other status against the
 * configured retry status codes. A match hands off to beforeRetry. beforeRetry checks the retry
 * limit, idempotence and the before-retry event veto, then sleeps for the backoff and increases
 * the execution count kept in the retry info. getRetryInterval returns 0 because the wait already
 * happens inside beforeRetry.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.condition.DWHttpRetryConditionMatchResult;
import com.drarenor.http.client.event.DWHttpRetryEvent;
import com.drarenor.http.context.DWHttpContextUtils;
import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;

public class DWDefaultAPIResponseRetryStrategy implements DWAPIResponseRetryStrategy {
    private static final Log log = LogFactory.getLog(DWDefaultAPIResponseRetryStrategy.class);
    /**
     * Null when the no-argument constructor is used, in which case the shared singleton manager
     * serves every call.
     */
    private DWHttpRetryManager retryManager;

    /**
     * Resolved on every call rather than cached, so a null field keeps deferring to
     * DWHttpRetryManager.getInstance().
     */
    private DWHttpRetryManager getRetryManager() {
        if (retryManager == null) {
            return DWHttpRetryManager.getInstance();
        } else {
            return retryManager;
        }
    }

    public DWDefaultAPIResponseRetryStrategy() {

    }

    public DWDefaultAPIResponseRetryStrategy(DWHttpRetryManager retryManager) {
        Objects.requireNonNull(retryManager, "retryManager can not be null!");
        this.retryManager = retryManager;
    }

    /**
     * Returns false when a listener marks the event as stopped; the stop reason is only logged.
     */
    private boolean fireRetryEvent(DWHttpRetryInfo retryInfo, HttpContext httpContext, HttpResponse response) {
        DWHttpRetryEvent retryEvent = getRetryManager().fireBeforeRetryEvent(retryInfo, httpContext, response);
        boolean stop = retryEvent.isStop();
        if (stop) {
            log.debug("DAP Response Retry Strategy > STOP RETRY! reason = " + retryEvent.getStopReason());
            return false;
        }
        return true;
    }

    /**
     * executionCount comes from HttpClient and only feeds the backoff calculation. Whether retries
     * remain is decided by retryInfo.canRetry().
     */
    private boolean beforeRetry(DWHttpRetryInfo retryInfo, int executionCount, HttpContext httpContext, HttpResponse response) {
        boolean needRetry = true;
        if (!retryInfo.canRetry()) {
            log.debug("DAP Response Retry Strategy > STOP RETRY! retry(count=" + retryInfo.getRetries() + ") limit has been reached.");
            needRetry = false;
        } else {
            // 尋找，是否在該target的retry condition list裡，有符合的retry condition
            DWHttpRetryConditionMatchResult conditionMatchResult = null;
            // If matching throws, the failure is only logged and conditionMatchResult stays null.
            // The idempotence lookup then runs with a null argument instead of aborting the retry.
            try {
                conditionMatchResult = retryInfo.matchCondition(response);
                if(conditionMatchResult != null) {
                    String matchConditionMessage = String.format("DWDefaultAPIResponseRetryStrategy.beforeRetry check condition " +
                                    "name=%s, reason=%s, checkIdempotence=%s]",
                            conditionMatchResult.getConditionName(), conditionMatchResult.getReason(), conditionMatchResult.checkIdempotence());
                    log.debug(matchConditionMessage);
                }
            } catch (IOException e) {
                log.warn("DWDefaultAPIResponseRetryStrategy.beforeRetry matchCondition failed!", e);
            }
            // 檢查是否為冪等
            // 取得retry的該api是否為冪等
            boolean isIdempotent = retryInfo.getIdempotenceIfNotGETAndEnabled(conditionMatchResult == null ? null : conditionMatchResult.checkIdempotence());
            log.info("DAP Response Retry Strategy > retrieve target API idempotent = " + isIdempotent);
            // A non-idempotent target stops the retry before the event fires, so listeners are not
            // notified in that case.
            if (!isIdempotent) {
                // 非幂等，不容許retry
                log.info(String.format("DAP Response Retry Strategy > STOP RETRY! The target service[%s] is not idempotent.", retryInfo.getTargetId()));
                needRetry = false;
            } else {
                needRetry = fireRetryEvent(retryInfo, httpContext, response);
            }

            // Backoff and the count increase only happen when the retry is actually going ahead.
            if (needRetry) {
                // backoff
                String backoffType = "none";
                long backoffTime = 0;
                if (retryInfo.getBackoff() != null) {
                    // The delay is derived from the current execution count and the previous
                    // backoff. With no backoff configured, backoffTime stays 0 and no sleep
                    // occurs.
                    backoffTime = retryInfo.getBackoff().calculate(executionCount, retryInfo.getPreviousBackoff());
                    backoffType = retryInfo.getBackoff().getClass().getSimpleName();
                }

                // The request is fetched only to put its URI into the log line.
                HttpRequest request = DWHttpContextUtils.getRequest(httpContext);
                log.info(String.format("DAP Response Retry Strategy > READY TO RETRY [exeCount=%s, <%s>backoff=%s, url=%s]",
                        executionCount, backoffType, backoffTime, request.getRequestLine().getUri()));

                // The sleep blocks the calling thread before HttpClient resends. An interrupt ends
                // the wait early and stays set on the thread; the retry still goes ahead.
                if (backoffTime > 0) {
                    try {
                        Thread.sleep(backoffTime);
                    } catch (InterruptedException e) {
                        log.warn("DWDefaultAPIResponseRetryStrategy.beforeRetry backoff failed!", e);
                        Thread.currentThread().interrupt();
                    }
                }

                // Increased after the sleep, so the next canRetry() check counts this attempt.
                retryInfo.increaseExecutionCount();
            }
        }
        return needRetry;
    }

    @Override
    public boolean retryRequest(HttpResponse httpResponse, int executionCount, HttpContext httpContext) {
        // Requests without retry info registered in the manager are never retried by this
        // strategy.
        DWHttpRetryInfo retryInfo = getRetryManager().getRetryInfo(httpContext);
        if (retryInfo == null) {
            return false;
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();
        // For a 200, only keyword matches in the response body trigger a retry. An IOException
        // while reading the body is logged and yields no retry.
        if (statusCode == HttpStatus.SC_OK) {
            try {
                // 不論是 Local endpoints 或 DAP endpoints
                // -> 都需要判斷 response body裡是否包含有 -> retry key word
                DWHttpRetryInfo.RetryConditionMatchedResult matchedResult = retryInfo.matchSuccessResponseBodyKeywordsResult(httpResponse);
                if (!matchedResult.isMatched()) {
                    return false;
                }
                log.debug(String.format("DAP Response Retry Strategy > response body(%s) match retry keyword(%s) condition!",
                        matchedResult.getTargetAPIRef(), matchedResult.getCondition()));
                return beforeRetry(retryInfo, executionCount, httpContext, httpResponse);
            } catch (IOException e) {
                log.warn("DWDefaultAPIResponseRetryStrategy retryRequest failed!", e);
                return false;
            }
        } else {
            // For any other status, the code must match the configured retry status codes.
            boolean matchResult = retryInfo.matchResponseStatusCode(httpResponse);
            if (matchResult) {
                log.debug(String.format("DAP Response Retry Strategy > response status=%s match retry statusCode condition!", httpResponse.getStatusLine().getStatusCode()));
                return beforeRetry(retryInfo, executionCount, httpContext, httpResponse);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns 0 because HttpClient waits this long before resending, and beforeRetry has already
     * slept for the backoff.
     */
    @Override
    public long getRetryInterval() {
        return 0;
    }
}
