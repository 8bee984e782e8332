package com.drarenor.app.adapter;

/**
 * Gives the host's configuration values by path.
 */
public interface ConfigAdapter {

    /**
     * @param path 配置路径
     * @return 配置值，没有时为null
     */
    String getConfig(String path);
}
