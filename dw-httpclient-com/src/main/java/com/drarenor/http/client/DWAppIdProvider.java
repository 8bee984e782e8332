package com.drarenor.http.client;

/**
 * The AppId provider
 *
 */
public interface DWAppIdProvider {

    /**
     * get app id(client valued)
     * @return app id
     */
    String getAppId();
}
