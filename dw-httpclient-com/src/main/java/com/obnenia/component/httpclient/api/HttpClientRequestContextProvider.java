/*
 * Supplies the current token, the app token for a given token, and the source-app-aware current
 * app token and id.
 */
package com.obnenia.component.httpclient.api;

public interface HttpClientRequestContextProvider {
    String BEAN_NAME = "httpClientRequestContextProvider";

    String getToken();

    String getAppToken(String token);

    String getSourceAppAwareCurrentAppToken();

    String getSourceAppAwareCurrentAppId();
}
