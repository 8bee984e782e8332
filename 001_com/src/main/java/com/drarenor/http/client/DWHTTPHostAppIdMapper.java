package com.drarenor.http.client;

/**
 * maps between HTTP hosts and app ids
 */
public interface DWHTTPHostAppIdMapper {
    /**
     * get the mapped app ids
     * @param appId the appId of FaasX App
     * @return mapped app ids
     */
    String[] getAppIds(String appId);

    /**
     * get the first mapped app id
     * @param appId the appId of FaasX App
     * @return first mapped app id
     */
    String getFirstAppId(String appId);

    /**
     * get the mapped host
     * @param appId the appId of FaasX App
     * @return mapped host
     */
    String getHost(String appId);
}
