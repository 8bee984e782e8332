package com.drarenor.gateway.service.permission;

import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.context.DWHttpContextUtils;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Attaches the app auth headers to every request a client sends, as DWHttpClient.execute does.
 */
public class DWSecurityInterceptor implements HttpRequestInterceptor {

    /**
     * Without an app id the target host stands for it, as in DWHttpUriRequestProxy.createProxy.
     */
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        String appId = DWHttpContextUtils.getAppId(context);
        if (appId == null) {
            appId = DWHttpContextUtils.getHost(context);
        }
        DWRequestHeaderUtils.attachAppAuthInfo(appId, request);
    }
}
