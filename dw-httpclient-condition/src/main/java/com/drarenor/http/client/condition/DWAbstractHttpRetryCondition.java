package com.drarenor.http.client.condition;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * Base of the retry conditions: a response is matched only when its status is one the condition
 * takes. Fields are filled from the condition's settings by Gson.
 */
public abstract class DWAbstractHttpRetryCondition implements DWHttpRetryCondition {
  /**
   * Checked unless the settings turn it off.
   */
  private boolean checkIdempotence = true;

  @Override
  public DWHttpRetryConditionMatchResult match(HttpResponse response) throws IOException {
    if (matchStatusCode(response.getStatusLine().getStatusCode())) {
      return matchCore(response);
    }
    return null;
  }

  @Override
  public DWHttpRetryConditionMatchResult match(IOException exception) {
    return matchCore(exception);
  }

  @Override
  public boolean checkIdempotence() {
    return this.checkIdempotence;
  }

  protected abstract boolean matchStatusCode(int statusCode);

  protected abstract DWHttpRetryConditionMatchResult matchCore(HttpResponse response) throws IOException;

  protected abstract DWHttpRetryConditionMatchResult matchCore(IOException exception);
}
