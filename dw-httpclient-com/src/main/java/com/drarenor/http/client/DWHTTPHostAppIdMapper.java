package com.drarenor.http.client;

/**
 * maps between HTTP hosts and app ids
 */
public interface DWHTTPHostAppIdMapper {
    /**
     * get the mapped app ids
     * @param host the HTTP host
     * @return mapped app ids
     */
    String[] getAppIds(String host);

    /**
     * get the first mapped app id
     * @param host the HTTP host
     * @return first mapped app id
     */
    String getFirstAppId(String host);

    /**
     * get the mapped host
     * @param appId the appId of FaasX App
     * @return mapped host
     */
    String getHost(String appId);
}
