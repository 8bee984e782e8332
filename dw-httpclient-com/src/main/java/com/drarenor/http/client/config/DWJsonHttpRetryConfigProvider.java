/*
 * Loads per-app HTTP retry settings once, at construction, from a JSON array on the classpath and
 * serves them by app id. Both getters read the list built here. A missing resource, a read or
 * parse failure, or a JSON null each leave an empty list, so the list is never null.
 */
package com.drarenor.http.client.config;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class DWJsonHttpRetryConfigProvider implements DWHttpRetryConfigProvider {

    private static Log log = LogFactory.getLog(DWJsonHttpRetryConfigProvider.class);
    private static String RETRY_CONFIG_FILE_NAME = "service-retry-config.json";
    private List<DWAppServiceRetryConfig> configs;

    public DWJsonHttpRetryConfigProvider(Gson gson) {
        loadConfig(gson);
    }

    private void loadConfig(Gson gson) {
        List<DWAppServiceRetryConfig> retryConfigs = null;
        // This existence check only picks which message to log; the stream is opened separately
        // below.
        if (DWJsonHttpRetryConfigProvider.class.getClassLoader().getResource( RETRY_CONFIG_FILE_NAME) == null) {
            log.info(String.format("DWJsonHttpRetryConfigProvider resource=%s is not exist.", RETRY_CONFIG_FILE_NAME));
        } else {
            log.info(String.format("DWJsonHttpRetryConfigProvider ready to load resource=%s...", RETRY_CONFIG_FILE_NAME));
            try (
                    InputStream is = DWJsonHttpRetryConfigProvider.class.getClassLoader().getResourceAsStream( RETRY_CONFIG_FILE_NAME);
                    InputStreamReader isReader = new InputStreamReader(is);
            ) {
                // The parameterized type makes Gson build DWAppServiceRetryConfig elements rather
                // than generic maps.
                Type configsType = TypeToken.getParameterized(List.class, DWAppServiceRetryConfig.class).getType();
                retryConfigs = gson.fromJson(isReader, configsType);
            } catch (Exception e) {
                log.error(String.format("DWJsonHttpRetryConfigProvider load resource=%s failed!", RETRY_CONFIG_FILE_NAME), e);
            }
        }
        if (retryConfigs == null) {
            retryConfigs = new ArrayList<>();
        }

        this.configs = retryConfigs;
    }

    @Override
    public List<DWAppServiceRetryConfig> getConfigs() {
        return configs;
    }

    @Override
    public DWAppServiceRetryConfig getConfig(String appId) {
        // The first entry with an equal appId wins, so later duplicates are ignored. A null appId
        // matches entries lacking one, and no match returns null.
        return configs.stream().filter(config -> Objects.equals(config.getAppId(), appId)).findFirst().orElse(null);
    }
}
