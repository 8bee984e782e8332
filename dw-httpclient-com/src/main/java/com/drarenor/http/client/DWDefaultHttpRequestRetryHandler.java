/*
 * Decides whether HttpClient resends a request after an IOException, using per-request retry info
 * from DWHttpRetryManager. retryRequest first checks the retry limit, with NoHttpResponseException
 * occurrences subtracted so that those failures get extra attempts. Other exceptions go through
 * shouldRetry, which combines the default or user exclusion lists, the idempotence of registered
 * DWHttpRetryIOException failures, and retry conditions. After that, the before-retry event can
 * veto the retry; otherwise the calling thread sleeps for the backoff and the execution count in
 * the retry info may be increased.
 */
package com.drarenor.http.client;

import com.drarenor.http.client.condition.DWHttpRetryConditionMatchResult;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.event.DWHttpRetryEvent;
import com.drarenor.http.client.exception.DWHttpRetryIOException;
import com.drarenor.http.context.DWHttpRetryInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;

/**
 * 参考 DefaultHttpRequestRetryHandler 默认的retry handler在处理non recoverable
 */
public class DWDefaultHttpRequestRetryHandler implements HttpRequestRetryHandler {
    private Log log = LogFactory.getLog(DWDefaultHttpRequestRetryHandler.class);

    /**
     * 預設 不retry的 exception, client 端使用者可透過config直接新增,
     * 一旦手動加入，就以手動加入為主，default保留
     */
    private final Set<Class<? extends IOException>> nonRetriableClasses = new HashSet<>();
    /**
     * Null means the singleton manager from DWHttpRetryManager.getInstance() is used; see
     * getRetryManager.
     */
    private DWHttpRetryManager retryManager;

    /**
     * Delegates with a null manager, giving both the default exclusion list and the singleton
     * manager.
     */
    public DWDefaultHttpRequestRetryHandler() {
        this((DWHttpRetryManager) null);
    }

    public DWDefaultHttpRequestRetryHandler(DWHttpRetryManager retryManager) {
        // Default exclusions are InterruptedIOException, ConnectException and SSLException;
        // subclasses also match through the isInstance check in shouldRetry.
        this(Arrays.asList(InterruptedIOException.class, ConnectException.class, SSLException.class));
        this.retryManager = retryManager;
    }

    private DWHttpRetryManager getRetryManager() {
        return (retryManager == null) ? DWHttpRetryManager.getInstance() : retryManager;
    }

    /**
     * This constructor leaves retryManager null, so the singleton manager is used. Duplicate
     * classes collapse in the set.
     */
    public DWDefaultHttpRequestRetryHandler(final Collection<Class<? extends IOException>> clazzes) {
        for (Class<? extends IOException> clazz : clazzes) {
            this.nonRetriableClasses.add(clazz);
        }
    }

    /**
     * Subtracts the NoHttpResponseException occurrences recorded in retryInfo. For example,
     * executionCount 4 with 2 such occurrences gives 2, and that value is compared against
     * getRetries().
     */
    private int markIfItIsNoHTTPResponseException(IOException ioe, int executionCount, DWHttpRetryInfo retryInfo) {
        if (retryInfo.markIfItIsNoHTTPResponseException(ioe)) {
            log.info(String.format("DWDefaultHttpRequestRetryHandler.retryRequest NoHTTPResponseException encountered(count = %s)!", retryInfo.getNoHTTPResponseExceptionCount()));
        }
        return executionCount - retryInfo.getNoHTTPResponseExceptionCount();
    }

    /**
     * The veto is checked before the sleep, so a stopped retry never waits.
     */
    private boolean fireRetryEventAndBackoffSleep(DWHttpRetryInfo retryInfo, HttpContext httpContext, int executionCount, IOException ioe) {
        DWHttpRetryEvent retryEvent = getRetryManager().fireBeforeRetryEvent(retryInfo, httpContext, ioe);
        boolean stop = retryEvent.isStop();
        if (stop) {
            log.debug("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! reason = " + retryEvent.getStopReason());
            return false;
        }

        backoffSleep(retryInfo, httpContext, executionCount);

        return true;
    }

    /**
     * The sleep is on the calling thread. An interrupt ends it early and stays set on the thread.
     */
    private void backoffSleep(DWHttpRetryInfo retryInfo, HttpContext httpContext, int executionCount) {
        // backoff
        String backoffType = "none";
        long backoffTime = 0;
        if (retryInfo.getBackoff() != null) {
            // The delay is derived from executionCount and the previous backoff. Without a
            // backoff, it stays 0.
            backoffTime = retryInfo.getBackoff().calculate(executionCount, retryInfo.getPreviousBackoff());
            backoffType = retryInfo.getBackoff().getClass().getSimpleName();
        }

        // Adapting the context gives access to the current request, which is used only for its URI
        // in the log.
        HttpClientContext clientContext = HttpClientContext.adapt(httpContext);
        HttpRequest request = clientContext.getRequest();
        log.info(String.format("DWDefaultHttpRequestRetryHandler.retryRequest[exeCount=%s, <%s>backoff=%s, url=%s]",
                executionCount, backoffType, backoffTime, request.getRequestLine().getUri()));

        // Non-positive delays skip the sleep entirely.
        if (backoffTime > 0) {
            try {
                Thread.sleep(backoffTime);
            } catch (InterruptedException e) {
                log.warn("DWDefaultHttpRequestRetryHandler.retryRequest backoff failed!", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * check the IOException need to retry or not
     *
     * @param retryInfo
     * @param ioe
     * @return
     */
    private boolean shouldRetry(DWHttpRetryInfo retryInfo, IOException ioe) {
        // 1. 预设的exception， 如果检查用户自定义排除的exception list，没有调整过 -> 表示为 retry
        String rejectMessage = null;
        // When retryAllIOExceptions is set, both exclusion lists are skipped and rejectMessage
        // stays null.
        DWHttpRetryDefinition retryDefinition = retryInfo.getSourceRetryDefinition();
        if (!retryDefinition.isRetryAllIOExceptions()) {
            // 尝试获取 该target api retry definition 中，定义的排除exceptions，即用户自定义的
            Set<Class<? extends Exception>> excludeClasses = retryDefinition.getExcludeClasses();
            // A null or empty user list falls back to nonRetriableClasses. An exact class match is
            // tried first, then subclass matching.
            if (Objects.isNull(excludeClasses) || excludeClasses.isEmpty()) {
                // 用户自定义的排除检查list，没有调整过 , 就检查预设的 full check 排除list
                if (nonRetriableClasses.contains(ioe.getClass())) {
                    rejectMessage = String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! " +
                            "The target exception(%s) - contains check - is in the default reject list!", ioe.getClass().getName());
                } else {
                    // The loop does not break, so with several matches only the message text
                    // differs; any match marks the exception as rejected.
                    for (Class<? extends IOException> rejectException : nonRetriableClasses) {
                        if (rejectException.isInstance(ioe)) {
                            rejectMessage = String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! " +
                                    "The target exception(%s) - isInstance check - is in the default reject list!", ioe.getClass().getName());
                        }
                    }
                }
            } else {
                // 有用户自定义的排除exception list, 就按照他来

                // 如果設定了 force retry NoHttPResponseException
                // [注意] 該exception 不列為 排除 exception
                // -> 如果在user reject list 強制加入，則不管on off,都會被排除
                if (getRetryManager().getRetryProperties().isForceToRetryNoHttpResponseException() && ioe instanceof NoHttpResponseException) {
                    // The force flags are honoured only when a user list exists. Returning true
                    // here skips the condition and idempotence checks completely.
                    return true;
                }

                if (getRetryManager().getRetryProperties().isForceToRetryUnknownHostException() && ioe instanceof UnknownHostException) {
                    return true;
                }

                // Same two-step test as the default list, but against the user-defined exclusions.
                if (excludeClasses.contains(ioe.getClass())) {
                    rejectMessage = String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! " +
                            "The target exception(%s) is in the user customized reject list!", ioe.getClass().getName());
                } else {
                    for (Class<? extends Exception> rejectException : excludeClasses) {
                        if (rejectException.isInstance(ioe)) {
                            rejectMessage = String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! " +
                                    "The target exception(%s) is in the user customized reject list!", ioe.getClass().getName());
                        }
                    }
                }
            }
        }

        // The rejection is not final yet: for unregistered exceptions, a matching retry condition
        // below overrides it.
        boolean rejectInExcludeList = (rejectMessage != null);

        // For registered DWHttpRetryIOException failures, the exclusion result is ignored and only
        // idempotence decides.
        if (ioe instanceof DWHttpRetryIOException) {
            // 3. 取得retry的该api是否为幂等
            boolean isIdempotent = retryInfo.getIdempotenceIfNotGETAndEnabled();
            log.debug("DWDefaultHttpRequestRetryHandler api idempotent = " + isIdempotent);
            // 非幂等，不容許retry
            if (!isIdempotent) {
                log.debug(String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! The target service[%s] is not idempotent.", retryInfo.getTargetId()));
                return false;
            }
        } else {
            // 该exception 不是注册exception中的一员, 需要注意 不是要retry的话，排除list 也不用作用
            // 1. 尋找，是否在該target的retry condition list裡，有符合的retry condition -> 2. 若有 -> 檢查是否為冪等
            DWHttpRetryConditionMatchResult conditionMatchResult = retryInfo.matchCondition(ioe);
            // A matched condition overrides the exclusion list. Idempotence is consulted only when
            // the condition asks for it.
            if (conditionMatchResult != null) {
                String rejectRemarkMessage = "";
                if (rejectInExcludeList) {
                    rejectRemarkMessage = "exception is in reject list, but>";
                }
                String matchConditionMessage = String.format("DWDefaultHttpRequestRetryHandler %s check condition " +
                                "name=%s, reason=%s, checkIdempotence=%s]", rejectRemarkMessage,
                        conditionMatchResult.getConditionName(), conditionMatchResult.getReason(), conditionMatchResult.checkIdempotence());
                log.debug(matchConditionMessage);
                // 檢查是否為冪等
                if (conditionMatchResult.checkIdempotence()) {
                    // 取得retry的該api是否為冪等
                    boolean isIdempotent = retryInfo.getIdempotenceIfNotGETAndEnabled(conditionMatchResult.checkIdempotence());
                    log.debug("DWDefaultHttpRequestRetryHandler condition require check api idempotent = " + isIdempotent);
                    // 非幂等，不容許retry
                    if (!isIdempotent) {
                        log.debug(String.format("DWDefaultHttpRequestRetryHandler.retryRequest STOP RETRY! The target service[%s] is not idempotent.", retryInfo.getTargetId()));
                        return false;
                    }
                }
            } else {
                // fall to return true if not have a condition match result -> but run on exclude list check
                // 該exception，不在 相應cloud client target api retry condition
                // 2. 再去檢查是否在預設的retry 排除list 裡
                if (rejectInExcludeList) {
                    // No condition matched and the exception is excluded, so the retry is refused.
                    log.debug(rejectMessage);
                    return false;
                } else {
                    log.debug(String.format("DWDefaultHttpRequestRetryHandler no need to check api idempotent for IOException[class=%s, message=%s]",
                            ioe.getClass().getName(), ioe.getMessage()));
                }
            }
        }
        // Reached when no check above refused the retry.
        return true;
    }

    @Override
    public boolean retryRequest(IOException ioe, int executionCount, HttpContext httpContext) {
        // Lookup uses both the exception and the context. Without retry info, the exception is
        // never retried here.
        DWHttpRetryInfo retryInfo = getRetryManager().getRetryInfo(ioe, httpContext);
        if (retryInfo == null) {
            return false;
        }
        int execCountWithoutExtraRetry;
        // 记录是否已经超过该exception 的 extra retry limit
        {
            execCountWithoutExtraRetry = markIfItIsNoHTTPResponseException(ioe, executionCount, retryInfo);
            // The limit uses the count with NoHttpResponseException occurrences removed, so those
            // occurrences do not consume ordinary retries.
            if (execCountWithoutExtraRetry > retryInfo.getRetries()) {
                log.debug("DWDefaultHttpRequestRetryHandler STOP RETRY! retry(count=" + retryInfo.getRetries() + ") limit has been reached.");
                return false;
            }
        }

        boolean needIncrease = true;
        // NoHttpResponseException bypasses shouldRetry. The execution count is increased for it
        // only once its extra-retry limit has been reached.
        if (ioe instanceof NoHttpResponseException) {
            needIncrease = retryInfo.isNoHTTPResponseExExtraRetriesLimitReached();
        } else {
            if (!shouldRetry(retryInfo, ioe)) {
                return false;
            }
        }

        // A vetoed event ends the retry before the execution count changes.
        if (!fireRetryEventAndBackoffSleep(retryInfo, httpContext, executionCount, ioe)) {
            return false;
        }
        // Skipped for NoHttpResponseException retries that are still within their extra allowance.
        if (needIncrease) {
            retryInfo.increaseExecutionCount();
        }
        return true;
    }
}
