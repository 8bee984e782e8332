/*
 * Retry condition that matches HTTP responses by status code and never matches exceptions.
 */
package com.drarenor.http.client.condition;

import com.drarenor.http.client.utils.DWHttpRetryPredicates;

import java.io.IOException;

import org.apache.http.HttpResponse;

@DWHttpRetryConditionAlias("responseStatuses")
public class DWHttpRetryResponseStatusesCondition extends DWAbstractHttpRetryCondition {
  private String statuses;

  @Override
  protected boolean matchStatusCode(final int statusCode) {
    // Whether a code matches is decided entirely by DWHttpRetryPredicates, applied to the
    // configured statuses string.
    return DWHttpRetryPredicates.matchResponseStatus(this.statuses, statusCode);
  }

  @Override
  protected DWHttpRetryConditionMatchResult matchCore(final HttpResponse response) {
    // Builds the match result, recording the configured statuses string and the inherited
    // idempotence check.
    return new DWHttpRetryConditionMatchResult(this, String.format("match statuses:%s", this.statuses), checkIdempotence());
  }

  @Override
  protected DWHttpRetryConditionMatchResult matchCore(final IOException exception) {
    return null;
  }
}
