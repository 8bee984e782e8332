package com.drarenor.http.client;

/**
 * The Faasx Uri provider
 */
public interface DWAppUriProvider {

    /**
     * 包含URL path 不含服务分组
     * @param appIdProvider get the server group
     * @return get the target url path
     */
    String getAppUriString(DWAppIdProvider appIdProvider);
}
