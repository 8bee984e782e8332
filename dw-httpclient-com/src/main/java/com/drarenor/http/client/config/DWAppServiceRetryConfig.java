/*
 * Holds the retry settings for one appId: an enable switch, defaulting to on, and an ordered list
 * of path definitions, built either by a binder through the no-argument constructor or fluently
 * through the appId constructor and addPathDefinition.
 */
package com.drarenor.http.client.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 重试配置定义
 * <p>
 * 识别.yml配置文件中的digiwin.retry.services节点下的内容。
 */
public class DWAppServiceRetryConfig {

    /**
     * 获取当前配置所指定的appId
     * @return appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * 配置所指定的AppId。
     * <p>
     * 可留空或减号，当未找到指定的AppId配置时，会尝试使用该AppId配置
     */
    private String appId;

    private boolean enable = true;

    public boolean isEnable() {
        return enable;
    }

    public DWAppServiceRetryConfig setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    /**
     * 存放所有Path的自定义配置
     */
    private List<DWHttpPathPredicateDefinition> paths;

    /**
     * Creates and stores the list on first access, so callers may add to the returned list
     * directly and addPathDefinition never meets null.
     */
    public List<DWHttpPathPredicateDefinition> getPaths() {
        if (paths == null) {
            paths = new ArrayList<>();
        }
        return paths;
    }

    public DWAppServiceRetryConfig() {
    }

    /**
     * 初始化一个指定AppId的重试配置定义
     * @param appId 指定的AppId
     */
    public DWAppServiceRetryConfig(String appId) {
        Objects.requireNonNull(appId);

        this.appId = appId;
    }

    /**
     * 添加一个路径配置到本身，并返回其自身
     * @param pathDefinition 路径配置
     * @return 本身AppId的重试配置定义
     */
    public DWAppServiceRetryConfig addPathDefinition(DWHttpPathPredicateDefinition pathDefinition) {
        // Null definitions are rejected; duplicates are kept and entries stay in insertion order.
        Objects.requireNonNull(pathDefinition);

        this.getPaths().add(pathDefinition);

        return this;
    }
}
