package com.drarenor.http.client.utils;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.http.client.DWHttpClientProperties;
import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import org.apache.http.client.utils.URIBuilder;

public class DWURIBuilder extends URIBuilder {
    public static final String SCHEME_HTTP = "http";
    public static final String SCHEME_HTTPS = "https";
    public static final String SCHEME_DRARENOR_APP = "dwapp";
    public static final String SCHEME_DRARENOR_APP_URL = SCHEME_DRARENOR_APP + "://";

    public DWURIBuilder(final String string) throws URISyntaxException {
        super(string);
    }

    public static DWURIBuilder create(String serviceUri) throws URISyntaxException {
        Objects.requireNonNull(serviceUri);

        return new DWURIBuilder(serviceUri);
    }

    public static String getDrarenorAppSchemeUrl(String appId) {
        Objects.requireNonNull(appId);

        return DWURIBuilder.SCHEME_DRARENOR_APP_URL + appId;
    }


    public static DWURIBuilder create(final String appId, final String servicePath) throws URISyntaxException {
        String drarenorAppSchemeUrl = getDrarenorAppSchemeUrl(appId);
        String servicePathTemp = servicePath;
        if (servicePathTemp == null) {
            servicePathTemp = "";
        }

        boolean servicePathHasSlash = servicePathTemp.startsWith("/");
        if (!servicePathHasSlash) {
            drarenorAppSchemeUrl += "/";
        }

        servicePathTemp = drarenorAppSchemeUrl + servicePathTemp;

        return new DWURIBuilder(servicePathTemp);
    }
    /**
     * Create uri with the custom appid
     * @return URLBuilder which is customized by appid and service uri
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public static DWURIBuilder create(final String appId, final DWDapApiRouteType routeType, final String servicePath) throws MalformedURLException, URISyntaxException {
        Objects.requireNonNull(routeType);
        Objects.requireNonNull(servicePath);

        // unify servicePath(it may contain Window separator)
        String path = Paths.get(routeType.getValue(), servicePath).toString();
        // replaceAll takes a regex, so the four backslashes in source match one literal backslash.
        path = path.replaceAll("\\\\", "/");

        return create(appId, path);
    }

    public static DWURIBuilder createStandardRouteDapAPI(final String appId, final String servicePath) throws MalformedURLException, URISyntaxException {
        return create(appId, DWDapApiRouteType.STANDARD, servicePath);
    }

    public static DWURIBuilder createServiceRouteDapAPI(final String appId, final String servicePath) throws MalformedURLException, URISyntaxException {
        return create(appId, DWDapApiRouteType.SERVICE, servicePath);
    }


    /**
     * Create uri with the current appid into dap module class-method service
     *
     * <pre>
     * Sample:
     * DWURIBuilder uriBuilder = DWURIBuilder.createServiceRouteDapAPI("wf", "sd040075", "list");
     * </pre>
     * @param moduleName
     * @param interfaceName
     * @param methodName
     * @return
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public static DWURIBuilder createServiceRouteDapAPI(final String moduleName, final String interfaceName, final String methodName) throws MalformedURLException, URISyntaxException {
        String currentAppId = DWHttpClientProperties.getProperties().getAppId();
        return createServiceRouteDapAPI(currentAppId, moduleName, interfaceName, methodName);
    }

    /**
     * Create uri with the custom appid into dap module class-method service
     *
     * <pre>
     * Sample:
     * DWURIBuilder uriBuilder = DWURIBuilder.createServiceRouteDapAPI("ai", "wf", "sd040075", "list");
     * </pre>
     * @param appId
     * @param moduleName
     * @param interfaceName
     * @param methodName
     * @return URLBuilder which is customized by appid and service uri
     * @throws MalformedURLException
     * @throws URISyntaxException
     */
    public static DWURIBuilder createServiceRouteDapAPI(final String appId, final String moduleName, final String interfaceName, final String methodName) throws MalformedURLException, URISyntaxException {
        // String.join writes a null part as the text "null", so a null method name yields
        // ".../null".
        String serviceUri = String.join("/", moduleName, interfaceName, methodName);
        return create(appId, DWDapApiRouteType.SERVICE, serviceUri);
    }

    public static DWURIBuilder createServiceRouteRestfulDapAPI(final String moduleName, String ... resourceNames) throws MalformedURLException, URISyntaxException {
        String currentAppId = DWHttpClientProperties.getProperties().getAppId();
        return createServiceRouteRestfulDapAPI(currentAppId, moduleName, resourceNames);
    }

    public static DWURIBuilder createServiceRouteRestfulDapAPI(final String appId, final String moduleName, String ... resourceNames) throws MalformedURLException, URISyntaxException {
        // Resource names are joined first. With no names, the inner join is empty and serviceUri
        // ends with a slash before path handling.
        String serviceUri = String.join("/", moduleName, String.join("/", resourceNames));
        return create(appId, DWDapApiRouteType.SERVICE, serviceUri);
    }

    /**
     * Set query string to uri<p>
     * <pre>
     * 1. If the parameter is string, it will send it directly
     * 2. If the parameter is not string which is a valid json string, it will send json type
     * <pre>
     *
     * @param param
     * @param value
     * @return
     */
    public DWURIBuilder addParameter(String param, Object value) {
        // A String is sent as is, without JSON quotes. Any other value goes through the shared
        // Gson, so a list of 1 and 2 is sent as "[1,2]".
        Gson gson = DWGsonProvider.getGson();
        String jsonString = (value instanceof String) ? ((String) value) : gson.toJson(value);

        super.addParameter(param, jsonString);
        return this;
    }

    /**
     * Set query string to uri<p>
     * <pre>
     * 1. If the parameter is string, it will send it directly
     * 2. If the parameter is not string which is a valid json string, it will send json type
     * <pre>
     * <pre>
     * Sample:
     * DWURIBuilder.create("10000001","ai/csp/cd").setParameters(Map.of("orgNo","20003215","dict","CSPIndustry")).build()
     * </pre>
     * @param parameters Query Map
     * @return this
     */
    public DWURIBuilder setParameters(Map<String, Object> parameters) {
        // Null clears every existing parameter. A non-null map only appends, so earlier parameters
        // stay and repeated names are kept as duplicates; an empty map changes nothing.
        if (parameters == null) {
            super.clearParameters();
        } else {
            parameters.entrySet().stream().forEach((item) -> {
                this.addParameter(item.getKey(), item.getValue());
            });
        }
        return this;
    }
}
