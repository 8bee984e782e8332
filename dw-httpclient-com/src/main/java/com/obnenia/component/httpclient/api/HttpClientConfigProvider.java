/*
 * Returns the platform-level and application-level retry config file for a given app id.
 */
package com.obnenia.component.httpclient.api;

public interface HttpClientConfigProvider {
    String BEAN_NAME = "httpClientConfigProvider";

    String getPlatformRetryConfigFile(String appId);

    String getApplicationRetryConfigFile(String appId);
}
