/*
 * Matches an IOException whose message contains any configured keyword, reached only after the
 * parent's class-name check passes.
 */
package com.drarenor.http.client.condition;

import java.io.IOException;
import java.util.Set;

@DWHttpRetryConditionAlias("exceptionMsgKeywords")
public class DWHttpRetryExMessageKeywordsCondition extends DWAbstractHttpRetryExceptionCondition {
    private Set<String> messageKeywords;

    @Override
    protected DWHttpRetryConditionMatchResult matchCore(final IOException exception) {
        final String errMsg = exception.getMessage();
        // An exception with no message never matches.
        if (null == errMsg) {
            return null;
        }
        if (null == messageKeywords) {
            return null;
        }
        boolean retry = false;
        String matchInfo = null;
        // The search stops at the first keyword the message contains; contains is case-sensitive,
        // and an empty keyword set yields no match. Example: message "Connection reset by peer"
        // with keywords {"reset", "timed out"} matches on "reset".
        for (String messageKeyword : messageKeywords) {
            if (errMsg.contains(messageKeyword)) {
                retry = true;
                break;
            }
        }
        DWHttpRetryConditionMatchResult matchResult = null;
        if (retry) {
            // The match info lists every configured keyword, not only the one found.
            matchInfo = String.format("IOException[class=%s, message=%s], matched key words: %s", exception.getClass().getName(), exception.getMessage(), messageKeywords);
            matchResult = new DWHttpRetryConditionMatchResult(this, matchInfo, checkIdempotence());
        }
        return matchResult;
    }

}
