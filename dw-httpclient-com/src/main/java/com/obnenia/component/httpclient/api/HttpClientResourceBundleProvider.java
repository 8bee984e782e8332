/*
 * Supplies the current Locale, under the bean name BEAN_NAME.
 */
package com.obnenia.component.httpclient.api;

import java.util.Locale;

public interface HttpClientResourceBundleProvider {
    String BEAN_NAME = "httpClientResourceBundleProvider";

    Locale getCurrentLocale();
}
