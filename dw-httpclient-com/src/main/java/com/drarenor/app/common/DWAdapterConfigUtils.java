/*
 * Looks up a config value by path through the Spring bean named configAdapter. It returns null
 * when that bean cannot be fetched or cast, so callers must handle a missing value.
 */
package com.drarenor.app.common;

import com.drarenor.app.adapter.ConfigAdapter;
import com.drarenor.app.module.spring.SpringContextUtils;

import org.springframework.stereotype.Component;

@Component
public class DWAdapterConfigUtils {
    public static String getConfig(String path) {
        ConfigAdapter configAdapter = null;
        try{
            configAdapter = (ConfigAdapter) SpringContextUtils.getBean("configAdapter");
        } catch (Exception e){
            // no configAdapter bean available: fall through and return null
        }
        if( configAdapter != null ){
            return configAdapter.getConfig(path);
        }
        // Reached both when the lookup failed and when no adapter was found.
        return null;
    }
}
