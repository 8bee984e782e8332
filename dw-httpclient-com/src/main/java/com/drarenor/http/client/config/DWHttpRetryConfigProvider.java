package com.drarenor.http.client.config;

import java.util.List;

/**
 * Supplies the per-appId retry configurations, and looks up a single one by appId.
 */
public interface DWHttpRetryConfigProvider {
    
    /**
     * 获取当前配置列表
     * @return 配置列表
     */
    List<DWAppServiceRetryConfig> getConfigs();
    
    /**
     * 获取指定AppId的配置内容
     * @param appId 指定的AppId
     * @return 配置内容
     */
    DWAppServiceRetryConfig getConfig(String  appId);
    
}
