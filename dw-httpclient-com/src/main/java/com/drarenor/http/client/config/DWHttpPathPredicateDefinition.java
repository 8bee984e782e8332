/*
 * Pairs a path with its retry definition and an enable switch that defaults to enabled and is
 * reachable both as a public field and through the fluent setter.
 */
package com.drarenor.http.client.config;

import java.util.Objects;

/**
 * 
 * 表达式路径配置
 */
public class DWHttpPathPredicateDefinition {
    
    
    private String path;
    
    public String getPath() {
        // A missing path reads as an empty string, so callers get no null even after the
        // no-argument constructor.
        if (path == null) {
            return "";
        }
        return path;
    }
    
    /**
     * 是否启用该Path配置
     */
    public boolean enable = true;
    
    /**
     * 该Path所指定的重试配置
     */
    private DWHttpRetryDefinition retry;
    
    public boolean isEnable() {
        return enable;
    }

    public DWHttpPathPredicateDefinition setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    public DWHttpRetryDefinition getRetry() {
        return retry;
    }

    public DWHttpPathPredicateDefinition setRetry(DWHttpRetryDefinition retry) {
        this.retry = retry;
        return this;
    }
    
    public DWHttpPathPredicateDefinition() {
    }
    
    public DWHttpPathPredicateDefinition(String path) {
        // Only this constructor forbids a null path.
        Objects.requireNonNull(path);
        
        this.path = path;
    }
    
    
}
