/*
 * Registers a raw Apache HttpClient bean, a retry backoff deserializer bean that maps the name
 * "simple" to DWHttpRetrySimpleBackoff, and a DWHttpClient bean that wraps the raw client, with
 * the backoff registration made to run before the wrapper is built.
 */
package com.drarenor.gateway.config;

import com.drarenor.app.common.DWAdapterConfigUtils;
import com.drarenor.http.client.DWHttpClient;
import com.drarenor.http.client.DWHttpRetrySimpleBackoff;
import com.drarenor.http.serializer.DWHttpRetryBackoffDeserializer;

import org.apache.http.client.HttpClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

/**
 * DWHttpSpringConfiguration
 * Spring 启动时配置 DWHttpClient
 *
 */
@Configuration
public class DWHttpSpringConfiguration {

    /**
     * Named so the wrapper bean below can select it by qualifier.
     */
    @Bean("dw-httpclient-source")
    public HttpClient getHttpClientSource() {
        //默认配置
        return DWHttpClient.createHttpClient(null, null, null);
    }

    /**
     * The DependsOn, not an injected parameter, is what makes the "simple" registration happen
     * before this bean is created.
     */
    @Bean("dw-httpclient")
    @DependsOn("dw-httpclient-retry-backoff-deserializer")
    public DWHttpClient getDWHttpClient(@Qualifier("dw-httpclient-source") HttpClient source, DWAdapterConfigUtils adapterConfigUtils) {
        return new DWHttpClient(source);
    }

    @Bean("dw-httpclient-retry-backoff-deserializer")
    public DWHttpRetryBackoffDeserializer getBackoffDeserializer(DWAdapterConfigUtils adapterConfigUtils) {
        DWHttpRetryBackoffDeserializer.register("simple",DWHttpRetrySimpleBackoff.class);
        return new DWHttpRetryBackoffDeserializer();
    }
}
