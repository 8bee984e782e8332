/*
 * Carries the retry state of one request: the retry definition it follows, how many executions
 * have happened, the last backoff, the count of extra retries for NoHttpResponseException, and how
 * idempotence is decided. The definition comes from a path predicate or is given directly; a path
 * predicate without one gets NullHttpRetryDefinition, which allows no retries and no extra
 * NoHttpResponseException retries. Callers increase the execution count before each new attempt
 * and test canRetry, and they check responses against status codes, body keywords and the
 * definition's ordered conditions. DWHttpContextUtils keeps an instance in the HttpContext.
 */
package com.drarenor.http.context;

import com.drarenor.http.client.DWHttpRetryBackoff;
import com.drarenor.http.client.condition.DWHttpRetryCondition;
import com.drarenor.http.client.condition.DWHttpRetryConditionMatchResult;
import com.drarenor.http.client.config.DWHttpPathPredicateDefinition;
import com.drarenor.http.client.config.DWHttpRetryDefinition;
import com.drarenor.http.client.utils.DWHttpRetryPredicates;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * 远端重试存储实例
 */
public class DWHttpRetryInfo {
    /**
     * Stays empty until setAppId is called; no constructor sets it.
     */
    private String appId = "";
    // target Id : path or  request id
    private String targetId = "unknown";
    /**
     * When true, both idempotence methods skip the check and answer true.
     */
    private boolean isGetMethod = false;


    // 是否对幂等性进行检查
    private boolean checkIdempotenceEnabled = false;

    //是否幂等
    private Supplier<Boolean> idempotentSupplier;


    //上一次重试backoff
    private long previousBackoff;

    //执行次数，从1开始，每次重试递增
    private int executionCount = 1;


    /**
     * Not null after construction: each constructor either requires a definition or substitutes
     * NullHttpRetryDefinition(0).
     */
    private DWHttpRetryDefinition sourceRetryDefinition;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isCheckIdempotenceEnabled() {
        return checkIdempotenceEnabled;
    }

    public void setCheckIdempotenceEnabled(boolean checkIdempotenceEnabled) {
        this.checkIdempotenceEnabled = checkIdempotenceEnabled;
    }

    public boolean isGetMethod() {
        return isGetMethod;
    }

    public void setGetMethod(boolean getMethod) {
        isGetMethod = getMethod;
    }

    public DWHttpRetryInfo(DWHttpPathPredicateDefinition pathPredicateDefinition) {
        // Uses the predicate's path as the target id and passes no supplier, so idempotence
        // checking stays off.
        this(pathPredicateDefinition, pathPredicateDefinition.getPath(), null);
    }

    public DWHttpRetryInfo(DWHttpPathPredicateDefinition pathPredicateDefinition, String targetId, Supplier<Boolean> idempotentSupplier) {
        Objects.requireNonNull(pathPredicateDefinition);

        this.sourceRetryDefinition = pathPredicateDefinition.getRetry();
        if (this.sourceRetryDefinition == null) {
            this.sourceRetryDefinition = new NullHttpRetryDefinition(0);
        }

        this.targetId = targetId;
        // Without a supplier, every request counts as idempotent and checking is off; passing a
        // supplier turns checking on.
        if (idempotentSupplier == null) {
            this.idempotentSupplier = () -> true;
        } else {
            this.checkIdempotenceEnabled = true;
            this.idempotentSupplier = idempotentSupplier;
        }
    }

    public DWHttpRetryInfo(DWHttpRetryDefinition retryDefinition) {
        Objects.requireNonNull(retryDefinition);
        this.sourceRetryDefinition = retryDefinition;
        // Idempotence checking stays off here because a supplier cannot be given.
        this.targetId = "unknown!";
        this.idempotentSupplier = () -> true;
    }

    public int getRetries() {
        return this.sourceRetryDefinition.getRetries();
    }


    /**
     * Call once before each further attempt; the returned value is the new count.
     */
    public int increaseExecutionCount() {
        this.executionCount++;
        return this.executionCount;
    }

    public int getExecutionCount() {
        return this.executionCount;
    }

    public boolean canRetry() {
        // Example: with 2 retries, counts 1 and 2 give true and count 3 gives false, so two
        // retries follow the first execution. With 0 retries the result is false from the start.
        return this.getRetries() >= this.executionCount;
    }


    public long getPreviousBackoff() {
        return previousBackoff;
    }

    public void setPreviousBackoff(long previousBackoff) {
        this.previousBackoff = previousBackoff;
    }

    public DWHttpRetryBackoff getBackoff() {
        return this.sourceRetryDefinition.getBackoff();
    }


    public boolean matchResponseStatusCode(HttpResponse response) {
        // A missing response, for example after an I/O failure, never matches a status.
        if (response == null) {
            return false;
        }

        int statusCode = response.getStatusLine().getStatusCode();

        return DWHttpRetryPredicates.matchResponseStatus(this.sourceRetryDefinition.getStatuses(), statusCode);
    }

    public boolean matchSuccessResponseBodyKeywords(HttpResponse response) throws IOException {
        RetryConditionMatchedResult matchedResult = matchSuccessResponseBodyKeywordsResult(response);
        return matchedResult.isMatched();
    }


    public RetryConditionMatchedResult matchSuccessResponseBodyKeywordsResult(HttpResponse response) throws IOException {

        // An empty keyword set returns before the body is read, so the entity is left as it was.
        if (this.sourceRetryDefinition.getBodyKeywords().size() == 0) {
            return new RetryConditionMatchedResult(false, null, null);
        }

        HttpEntity httpEntity = response.getEntity();
        // A response without an entity, such as the answer to HEAD, has no body to match.
        if (httpEntity == null) {
            return new RetryConditionMatchedResult(false, null, null);
        }
        // Reading a streamed entity consumes it, so the buffered copy is put back on the response,
        // and the caller can read the body again afterwards.
        if (!(httpEntity instanceof BufferedHttpEntity)) {
            httpEntity = new BufferedHttpEntity(httpEntity);
            response.setEntity(httpEntity);
        }

        // UTF-8 is used only when the entity's content type names no charset.
        String body = EntityUtils.toString(httpEntity, StandardCharsets.UTF_8.toString());
        if (body == null) {
            return new RetryConditionMatchedResult(false, null, null);
        }

        // Returns on the first keyword found, in the set's iteration order. Null or empty keywords
        // are skipped, because an empty keyword would match every body.
        for (String keyword : this.sourceRetryDefinition.getBodyKeywords()) {
            if (keyword == null || keyword.isEmpty()) {
                continue;
            }

            if (body.contains(keyword)) {
                // On a match, the whole body goes into targetAPIRef and the matched keyword into
                // condition.
                return new RetryConditionMatchedResult(true, body, keyword);
            }
        }

        return new RetryConditionMatchedResult(false, null, null);

    }


    public DWHttpRetryDefinition getSourceRetryDefinition() {
        return sourceRetryDefinition;
    }

    public String getTargetId() {
        return this.targetId;
    }


    /**
     * Answers true (idempotent) unless checking is on and the method is not GET; only in that case
     * is the supplier asked.
     */
    public boolean getIdempotenceIfNotGETAndEnabled() {
        if (!this.checkIdempotenceEnabled) {
            return true;
        }

        if (this.isGetMethod) {
            return true;
        }
        return this.idempotentSupplier.get();
    }

    /**
     * Lets the caller override the stored flag: null defers to it, FALSE skips the check (true),
     * and TRUE forces the check even when this instance has checking off, in which case the
     * default supplier still answers true.
     */
    public boolean getIdempotenceIfNotGETAndEnabled(Boolean assignedEnabled) {
        if (assignedEnabled == null) {
            return this.getIdempotenceIfNotGETAndEnabled();
        } else if (!assignedEnabled.equals(Boolean.TRUE)) {
            return true;
        }

        if (this.isGetMethod) {
            return true;
        }
        return this.isIdempotent();
    }

    public boolean isIdempotent() {
        return this.idempotentSupplier.get();
    }


    public DWHttpRetryConditionMatchResult matchCondition(HttpResponse response) throws IOException {
        DWHttpRetryConditionMatchResult matchResult = null;
        // Conditions are tried in definition order and the first non-null result wins; null means
        // none matched or none are defined.
        for (DWHttpRetryCondition condition : this.getSourceRetryDefinition().getConditions()) {
            matchResult = condition.match(response);
            if (matchResult != null) {
                break;
            }
        }

        return matchResult;

    }

    /**
     * Applies the same first-match rule to a transport failure instead of a response.
     */
    public DWHttpRetryConditionMatchResult matchCondition(IOException ioException) {
        DWHttpRetryConditionMatchResult matchResult = null;
        for (DWHttpRetryCondition condition : this.getSourceRetryDefinition().getConditions()) {
            matchResult = condition.match(ioException);
            if (matchResult != null) {
                break;
            }
        }

        return matchResult;

    }

    /**
     * NoHttpResponseException 的额外重试次数计数
     */
    private int noHTTPResponseExceptionCount = 0;

    /**
     * Grants extra retries for NoHttpResponseException up to the definition's limit and counts
     * each one. Other exceptions, or a reached limit, return false. Example: a limit of 2 gives
     * true, true, then false.
     */
    public boolean markIfItIsNoHTTPResponseException(IOException ioException) {
        if (ioException instanceof NoHttpResponseException && noHTTPResponseExceptionCount < this.sourceRetryDefinition.getNoHttpResponseExRetries()) {
            noHTTPResponseExceptionCount++;
            return true;
        } else {
            return false;
        }
    }

    public boolean isNoHTTPResponseExExtraRetriesLimitReached() {
        // With a limit of 0, as in NullHttpRetryDefinition(0), this is true from the start.
        return this.noHTTPResponseExceptionCount >= this.sourceRetryDefinition.getNoHttpResponseExRetries();
    }

    public int getNoHTTPResponseExceptionCount() {
        return this.noHTTPResponseExceptionCount;
    }


    /**
     * Result of the body keyword check; a non-match carries a null body and a null keyword.
     */
    public static class RetryConditionMatchedResult {
        private boolean matched = false;
        private String targetAPIRef = null;
        private String condition = null;

        private RetryConditionMatchedResult(boolean matched, String targetAPIRef, String condition) {
            this.matched = matched;
            this.targetAPIRef = targetAPIRef;
            this.condition = condition;
        }

        public boolean isMatched() {
            return matched;
        }

        public String getTargetAPIRef() {
            return targetAPIRef;
        }

        public String getCondition() {
            return condition;
        }
    }


    /**
     * Definition used when a path predicate has no retry settings: zero retries, empty status and
     * method strings and no keywords, with only the NoHttpResponseException limit set by the
     * constructor.
     */
    public static class NullHttpRetryDefinition extends DWHttpRetryDefinition {
        private int noHttpResponseExRetries = 0;

        public NullHttpRetryDefinition(int noHttpResponseExRetries) {
            this.noHttpResponseExRetries = noHttpResponseExRetries;
        }

        @Override
        public int getNoHttpResponseExRetries() {
            return this.noHttpResponseExRetries;
        }

        @Override
        public int getRetries() {
            return 0;
        }

        @Override
        public String getStatuses() {
            return "";
        }

        @Override
        public Set<String> getBodyKeywords() {
            return Collections.emptySet();
        }

        @Override
        public String getMethods() {
            return "";
        }

    }

}
