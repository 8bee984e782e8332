/*
 * Retry condition keyed on an IOException's class: response matching is switched off, and an
 * exception is matched only when its runtime class name equals targetClass, after which the
 * subclass's matchCore decides whether to retry.
 */
package com.drarenor.http.client.condition;

import java.io.IOException;

import org.apache.http.HttpResponse;

public abstract class DWAbstractHttpRetryExceptionCondition extends DWAbstractHttpRetryCondition {
  private String targetClass;

  @Override
  public DWHttpRetryConditionMatchResult match(HttpResponse response) throws IOException {
    return null;
  }

  @Override
  protected boolean matchStatusCode(int statusCode) {
    return false;
  }

  @Override
  public DWHttpRetryConditionMatchResult match(IOException exception) {
    // With no target class configured, no exception can match.
    if (null == this.targetClass) {
      return null;
    }
    // The comparison uses the fully qualified name and ignores case, so a subclass of the target
    // exception does not match.
    if (this.targetClass.equalsIgnoreCase(exception.getClass().getName())) {
      return matchCore(exception);
    }
    return null;
  }

  @Override
  protected DWHttpRetryConditionMatchResult matchCore(final HttpResponse response) {
    return null;
  }

  @Override
  protected abstract DWHttpRetryConditionMatchResult matchCore(IOException exception);

  public String getTargetClass() {
    return this.targetClass;
  }
}
