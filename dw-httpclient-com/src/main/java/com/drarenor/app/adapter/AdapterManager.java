/*
 * Gives callers the ConfigAdapter they work with; implementations must never return null.
 */
package com.drarenor.app.adapter;

public interface AdapterManager {
	
	/**
     * 取得内部使用的ConfigAdapter，不可为null
     */
    ConfigAdapter getConfigAdapter();

}
