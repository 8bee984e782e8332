package com.drarenor.http.client.config;

import org.apache.http.protocol.HttpContext;

/**
 * 
 * HTTP的调用API信息提供者
 * <p>
 * 目前仅提供判断当前API的幂等性
 */
public interface DWHttpAPIInfoProvider {

    /**
     * 根据httpCore返回的HttpContext，来判断当前执行的API是否为幂等API。
     * @param httpContext - httpCore所提供的HttpContext对象，可根据其来源判断是否为幂等API。
     * @return - false - 不视作幂等API，不进行重试<br/>
     *         - true - 视作幂等API，可以进行重试<br/>
     */
    boolean handleAsIdempotent(final HttpContext httpContext);

}
