/*
 * Wraps an Apache HttpClient built over a pooled connection manager, with the
 * DWSecurityInterceptor added first, a DWHttpResponseInterceptor added last and a
 * DWDefaultHttpRequestRetryHandler. Every execute overload narrows down to the four-argument
 * execute that takes an HttpContext. That method writes a load-balance flag through
 * DWLoadBalanceUtils, wraps the request in a proxy, applies headers from an optional supplier and
 * hands the request to the wrapped client. The typed overloads read a 200 body as a UTF-8 string,
 * then return it as is or parse it with Gson. The executeAndGet* methods build parameterized
 * envelope types such as DWHttpResponseEntity<DWBaseServiceResult<T, Z>> and unwrap the result or
 * the data. The two load-balance fields are filled only by initLoadBalance, so it must run before
 * any request for the flag to be written.
 */
package com.drarenor.http.client;

import com.obnenia.component.httpclient.api.DapHttpClient;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.gateway.config.DWHttpConnectionConfig;
import com.drarenor.gateway.config.DWHttpRequestConfig;
import com.drarenor.gateway.service.permission.DWSecurityInterceptor;
import com.drarenor.http.client.entity.DWHttpResponseEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;
import com.drarenor.http.client.utils.DWHttpUriRequestProxy;
import com.drarenor.http.client.utils.DWRequestHeaderUtils;
import com.drarenor.http.context.DWLoadBalanceUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Exposes the DapHttpClient contract; an instance holds one HttpClient and the load-balance
 * switches, and all its requests share them.
 */
public class DWHttpClient implements DapHttpClient {

    /**
     * The delegate that every request is finally sent through; each constructor assigns it,
     * building one from defaults when none is given.
     */
    private HttpClient httpClient;

    @Deprecated
    private DWHttpRequestConfig reqConfig;

    @Deprecated
    private DWHttpConnectionConfig connConfig;

    private Boolean loadBalanceEnable;//默认为null，为null时不设置负载均衡标记；为false时不进入负载均衡

    /**
     * Stays false until initLoadBalance sets it. It seeds the DWRequestOption that overloads
     * without an explicit option create, so those requests only ask for load balancing after it is
     * switched on.
     */
    private boolean httpclientLoadBalanceEnbale;


    /**
     * Any value other than a case-insensitive "true", null included, counts as false, so "TRUE"
     * enables and "yes" disables. After this call loadBalanceEnable is never null, so every later
     * request writes a flag.
     */
    public void initLoadBalance(String loadBalanceEnableStr,String httpclientLoadBalanceEnbaleStr){
        if("true".equalsIgnoreCase(loadBalanceEnableStr)){
            loadBalanceEnable = true;
        }else{
            loadBalanceEnable = false;
        }

        if("true".equalsIgnoreCase(httpclientLoadBalanceEnbaleStr)){
            httpclientLoadBalanceEnbale = true;
        }else{
            httpclientLoadBalanceEnbale = false;
        }
    }

    /**
     * The cast picks the HttpClient constructor among the single-argument ones, which gives a
     * client built from default DWHttpClientProperties.
     */
    public DWHttpClient() {
        this((HttpClient)null);
    }

    @Deprecated
    public DWHttpClient(DWHttpRequestConfig reqConfig) {
        // The cast on null selects the (connection config, request config) constructor rather than
        // the (HttpClient, request config) one.
        this((DWHttpConnectionConfig)null, reqConfig);
    }

    @Deprecated
    public DWHttpClient(DWHttpConnectionConfig connconfig) {
        this(connconfig, null);
    }

    @Deprecated
    public DWHttpClient(DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig) {
        this(connConfig, reqConfig, null);
    }


    @Deprecated
    public DWHttpClient(DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig, DefaultConnectionKeepAliveStrategy keepAliveStrategy) {
        this.connConfig = connConfig;
        this.reqConfig = reqConfig;
        // Fills any null config with its default, stores it back on this instance and assigns
        // httpClient.
        this.buildHttpClient(this, keepAliveStrategy);
    }

    /**
     * A null client is replaced by one built from a fresh DWHttpClientProperties, not from the
     * deprecated config objects.
     */
    public DWHttpClient(HttpClient client) {
        if (client == null) {
            DWHttpClientProperties clientProperties = new DWHttpClientProperties();
            client = createHttpClient(clientProperties);
        }

        this.httpClient = client;
    }

    @Deprecated
    public DWHttpClient(HttpClient client, DWHttpRequestConfig reqConfig) {
        this(client, null, reqConfig);
    }

    @Deprecated
    public DWHttpClient(HttpClient client, DWHttpConnectionConfig connconfig) {
        this(client, connconfig, null);
    }

    @Deprecated
    public DWHttpClient(HttpClient client, DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig) {
        this(client, connConfig, reqConfig, null);
    }

    @Deprecated
    public DWHttpClient(HttpClient client, DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig, DefaultConnectionKeepAliveStrategy keepAliveStrategy) {
        this.connConfig = connConfig;
        this.reqConfig = reqConfig;
        // With no client supplied, the deprecated config path builds one. Otherwise the given
        // client is used as is, and the stored configs have no effect on it.
        if (client == null) {
            this.buildHttpClient(this, keepAliveStrategy);
        } else {
            this.httpClient = client;
        }

    }

    /**
     * Receives this instance in both calls, so the defaults written into connConfig and reqConfig
     * land on the same object whose httpClient is set.
     */
    @Deprecated
    private HttpClient buildHttpClient(DWHttpClient dwHttpClient, DefaultConnectionKeepAliveStrategy keepAliveStrategy) {
        if (dwHttpClient.connConfig == null) {
            dwHttpClient.connConfig = DWHttpConnectionConfig.createDefault();
        }

        if (dwHttpClient.reqConfig == null) {
            dwHttpClient.reqConfig = DWHttpRequestConfig.createDefault();
        }

        this.httpClient = createHttpClient(dwHttpClient.connConfig, dwHttpClient.reqConfig, keepAliveStrategy);
        return this.httpClient;
    }

    /**
     * A null argument still works, because createHttpClient falls back to default properties.
     */
    public DWHttpClient(DWHttpClientProperties httpClientProperties) {
        httpClient = createHttpClient(httpClientProperties);
    }

    /**
     * @param httpClientProperties 配置参数
     * @param httpRoute            HttpRoutePlanner 实例，一般情况下可以传 null
     * @return HttpClient
     * @Description 创建 HttpClient 实例
     */
    public static HttpClient createHttpClient(DWHttpClientProperties httpClientProperties, HttpRoutePlanner httpRoute) {
        // Null properties mean all defaults, so callers may pass null instead of building an empty
        // properties object.
        if (httpClientProperties == null) {
            httpClientProperties = new DWHttpClientProperties();
        }

        // Each call creates its own pool, so separately built clients never share connections.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.closeIdleConnections(120, TimeUnit.SECONDS);
        // maxTotal caps connections across all routes, and defaultMaxPerRoute caps each host. With
        // 200 and 20, for example, one host gets at most 20 of the 200.
        cm.setMaxTotal(httpClientProperties.getMaxTotal());
        cm.setDefaultMaxPerRoute(httpClientProperties.getDefaultMaxPerRoute());
        // Pooled connections idle longer than this many milliseconds are checked before they are
        // reused.
        cm.setValidateAfterInactivity(httpClientProperties.getValidateAfterInactivity());
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(httpClientProperties.getConnectTimeout())
                .setSocketTimeout(httpClientProperties.getSocketTimeout())
                .setConnectionRequestTimeout(httpClientProperties.getConnectionRequestTimeout())
                .build();

        // A strategy supplied in the properties takes precedence; DWConnectKeepAliveStrategy is
        // used only when none is set.
        ConnectionKeepAliveStrategy keepAliveStrategy = httpClientProperties.getConnectionKeepAliveStrategy();
        if (keepAliveStrategy == null) {
            keepAliveStrategy = new DWConnectKeepAliveStrategy();
        }
        // The security interceptor goes at the head of its chain, so it runs before any
        // interceptor added later. The response interceptor is appended at the end of its chain.
        HttpClientBuilder httpClientBuilder = HttpClients.custom().addInterceptorFirst(new DWSecurityInterceptor())
                .addInterceptorLast(new DWHttpResponseInterceptor()).setRetryHandler(new DWDefaultHttpRequestRetryHandler())
                .setConnectionManager(cm).setDefaultRequestConfig(requestConfig)
                .setKeepAliveStrategy(keepAliveStrategy);
        // When enabled, the built client runs a background task that closes connections whose
        // keep-alive period has expired.
        if (httpClientProperties.isEvictExpiredConnections()) {
            httpClientBuilder.evictExpiredConnections();
        }

        // Null turns idle eviction off. A value such as 60000 closes pooled connections that have
        // sat idle for more than a minute.
        Long maxIdleTime = httpClientProperties.getEvictIdleConnectionsMaxIdleTime();
        if (maxIdleTime != null) {
            httpClientBuilder.evictIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
        }

        // A null planner keeps the builder's default routing.
        if (null != httpRoute) {
            httpClientBuilder.setRoutePlanner(httpRoute);
        }
        return httpClientBuilder.build();
    }

    /**
     * @param httpClientProperties 配置参数
     * @return HttpClient
     * @Description 创建 HttpClient 实例，底层调用上一个createHttpClient
     */
    public static HttpClient createHttpClient(DWHttpClientProperties httpClientProperties) {
        // Passes a null planner, so routing stays at the builder default.
        return createHttpClient(httpClientProperties, null);
    }

    /**
     * @param connConfig        连接池配置参数
     * @param reqConfig         请求配置
     * @param keepAliveStrategy 长连接策略
     * @return HttpClient
     * @Description 创建 HttpClient 实例
     */
    @Deprecated
    public static HttpClient createHttpClient(DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig, DefaultConnectionKeepAliveStrategy keepAliveStrategy) {
        // Forwards with a null route planner.
        return createHttpClient(connConfig, reqConfig, keepAliveStrategy, null);
    }

    /**
     * @param connConfig        连接池配置参数
     * @param reqConfig         请求配置
     * @param keepAliveStrategy 长连接策略
     * @param httpRoute         HttpRoutePlanner 实例，一般情况下可以传 null
     * @return HttpClient
     * @Description 创建 HttpClient 实例，被上一个createHttpClient调用
     */
    @Deprecated
    public static HttpClient createHttpClient(DWHttpConnectionConfig connConfig, DWHttpRequestConfig reqConfig, DefaultConnectionKeepAliveStrategy keepAliveStrategy, HttpRoutePlanner httpRoute) {
        // Each null config is replaced by its default, so any argument may be null.
        if (connConfig == null) {
            connConfig = DWHttpConnectionConfig.createDefault();
        }

        if (reqConfig == null) {
            reqConfig = DWHttpRequestConfig.createDefault();
        }

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.closeIdleConnections(120, TimeUnit.SECONDS);
        cm.setMaxTotal(connConfig.getMaxTotal());
        cm.setDefaultMaxPerRoute(connConfig.getDefaultMaxPerRoute());
        cm.setValidateAfterInactivity(connConfig.getValidateAfterInactivity());
        // The request timeouts come from the deprecated request config, converted into a
        // RequestConfig.
        RequestConfig requestConfig = reqConfig.convert();
        if (keepAliveStrategy == null) {
            keepAliveStrategy = new DWConnectKeepAliveStrategy();
        }

        HttpClientBuilder httpClientBuilder = HttpClients.custom().addInterceptorFirst(new DWSecurityInterceptor())
                .addInterceptorLast(new DWHttpResponseInterceptor()).setRetryHandler(new DWDefaultHttpRequestRetryHandler())
                .setConnectionManager(cm).setDefaultRequestConfig(requestConfig)
                .setKeepAliveStrategy(keepAliveStrategy);
        // Unlike the pool sizes, the eviction settings on this path come from the shared
        // DWHttpClientProperties.getProperties() instance rather than from connConfig.
        if (DWHttpClientProperties.getProperties().isEvictExpiredConnections()) {
            httpClientBuilder.evictExpiredConnections();
        }

        Long maxIdleTime = DWHttpClientProperties.getProperties().getEvictIdleConnectionsMaxIdleTime();
        if (maxIdleTime != null) {
            httpClientBuilder.evictIdleConnections(maxIdleTime, TimeUnit.MILLISECONDS);
        }

        if (null != httpRoute) {
            httpClientBuilder.setRoutePlanner(httpRoute);
        }
        return httpClientBuilder.build();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        // Without an explicit option, the option is built from httpclientLoadBalanceEnbale, which
        // is false unless initLoadBalance set it.
        return this.execute(request, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, DWRequestOption requestOption) throws IOException, ClientProtocolException {
        // The cast makes the null match the Supplier overload; a bare null would also fit the
        // Class overload and fail to compile.
        return this.execute(request, (Supplier)null, requestOption);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier) throws IOException, ClientProtocolException {
        // Same default option as the single-argument form, with caller headers added.
        return this.execute(request, headerSupplier, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption) throws IOException, ClientProtocolException {
        // A null context lets the wrapped client run the request without a caller-supplied
        // HttpContext.
        return this.execute(request, headerSupplier, requestOption, null);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption, HttpContext httpContext) throws IOException, ClientProtocolException {
        // Fails fast on a null request, before any load-balance flag is written or a proxy is
        // made. requestOption must be non-null once initLoadBalance has run, because
        // initRequestOption reads from it.
        Objects.requireNonNull(request);
        //设置负载均衡标记
        initRequestOption(requestOption);
        // Headers from the supplier are set on the caller's request object through the proxy
        // that is returned here.
        request = DWHttpUriRequestProxy.createProxy(request);
        // A null supplier or a null map adds no headers. setHeader replaces an existing header of
        // the same name rather than adding a second one.
        if (headerSupplier != null) {
            Map<String, String> headers = headerSupplier.get();
            if (headers != null) {
                for (Map.Entry<String, String> item : headers.entrySet()) {
                    request.setHeader(item.getKey(), item.getValue());
                }
            }
        }

        HttpResponse response;
        // The context-taking execute is used only when a context was given.
        if (httpContext == null) {
            response = this.httpClient.execute(request);
        } else {
            response = this.httpClient.execute(request, httpContext);
        }

        return response;
    }

    @Override
    public <R> R execute(HttpUriRequest request, Class<R> entityClassOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Casting to Type routes the call to the Type overload instead of back into this Class
        // overload.
        return this.execute(request, (Type)entityClassOfR);
    }

    @Override
    public <R> R execute(HttpUriRequest request, Class<R> entityClassOfR, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // With a Class argument and a null supplier this resolves to the Type, Supplier,
        // DWRequestOption overload, which then adds a null context.
        return this.execute(request, entityClassOfR, null, requestOption);
    }

    @Override
    public <R> R execute(HttpUriRequest request, Class<R> entityClassOfR, Supplier<Map<String, String>> headerSupplier) throws DWHttpFailedException, IOException, ClientProtocolException {
        // The cast to Type selects the Type and Supplier overload.
        return this.execute(request, (Type)entityClassOfR, headerSupplier);
    }

    @Override
    public <R> R execute(HttpUriRequest request, Type entityTypeOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Resolves to the Type and Supplier overload with no extra headers.
        return this.execute(request, entityTypeOfR, null);
    }

    @Override
    public <R> R execute(HttpUriRequest request, Type entityTypeOfR, Supplier<Map<String, String>> headerSupplier) throws DWHttpFailedException, IOException, ClientProtocolException {
        Gson gson = DWGsonProvider.getGson();
        // This overload takes no option, so it builds the default one and sends no HttpContext.
        String bodyString = this.executeAndGetEntityString(request, headerSupplier, new DWRequestOption(httpclientLoadBalanceEnbale));
        // Only the exact String.class is compared. It returns the raw body untouched, so text that
        // is not JSON can still be read; any other type, CharSequence included, goes through Gson.
        if (entityTypeOfR == String.class) {
            return (R) bodyString;
        } else {
            return gson.fromJson(bodyString, entityTypeOfR);
        }
    }

    @Override
    public <R> R execute(HttpUriRequest request, Type entityTypeOfR, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        return this.execute(request, entityTypeOfR, headerSupplier, requestOption, null);
    }

    @Override
    public <R> R execute(HttpUriRequest request, Type entityTypeOfR, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption, HttpContext httpContext) throws DWHttpFailedException, IOException, ClientProtocolException {
        Gson gson = DWGsonProvider.getGson();
        // Non-200 responses surface here as DWHttpFailedException before any parsing is tried.
        String bodyString = this.executeAndGetEntityString(request, headerSupplier, requestOption, httpContext);
        if (entityTypeOfR == String.class) {
            return (R) bodyString;
        } else {
            return gson.fromJson(bodyString, entityTypeOfR);
        }
    }

    /**
     * Shorthand that adds a null HttpContext.
     */
    private String executeAndGetEntityString(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        return this.executeAndGetEntityString(request, headerSupplier, requestOption, null);
    }

    private String executeAndGetEntityString(HttpUriRequest request, Supplier<Map<String, String>> headerSupplier, DWRequestOption requestOption, HttpContext httpContext) throws DWHttpFailedException, IOException, ClientProtocolException {
        HttpResponse response = this.execute(request, headerSupplier, requestOption, httpContext);
        int statusCode = response.getStatusLine().getStatusCode();
        // Only status 200 counts as success. A 201 or 204, for example, also ends in
        // DWHttpFailedException.
        if (statusCode != HttpStatus.SC_OK) {
            DWHttpFailedException exception = new DWHttpFailedException(request, response);
            // Reads the body as a String through the exception before it is thrown; the returned
            // value is not kept here.
            exception.getEntity(String.class);
            throw exception;
        } else {
            // EntityUtils reads the entity fully and closes its stream. UTF-8 applies only when
            // the response's Content-Type names no charset.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    @Override
    public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
                                                                                     Class<T> resultClassOfT) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWHttpResponseEntity(request, resultClassOfT, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
                                                                                     Class<T> resultClassOfT, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Wraps the result class in the envelope type. For resultClassOfT Foo, Gson is asked for
        // DWHttpResponseEntity<Foo>.
        Type dapEntityType = TypeToken.getParameterized(DWHttpResponseEntity.class, resultClassOfT).getType();
        // Unlike plain execute, envelope requests always get the headers from
        // DWRequestHeaderUtils.getDapApiRequiredHeaders, which execute fetches once per call.
        return this.execute(request, dapEntityType, DWRequestHeaderUtils::getDapApiRequiredHeaders, requestOption);
    }

    @Override
    public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
                                                                                     Type resultTypeOfT) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWHttpResponseEntity(request, resultTypeOfT, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
                                                                                     Type resultTypeOfT, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Same envelope wrapping as the Class form, but it accepts an already parameterized result
        // type.
        Type dapEntityType = TypeToken.getParameterized(DWHttpResponseEntity.class, resultTypeOfT).getType();
        return this.execute(request, dapEntityType, DWRequestHeaderUtils::getDapApiRequiredHeaders, requestOption);
    }

    @Override
    public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                               Class<R> serviceResultClassOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResult(request, serviceResultClassOfR, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                               Class<R> serviceResultClassOfR, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // The cast to Type routes the call to the Type overload below instead of recursing into
        // this one.
        return this.executeAndGetDWServiceResult(request, (Type)serviceResultClassOfR, requestOption);
    }

    @Override
    public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                               Type serviceResultTypeOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResult(request, serviceResultTypeOfR, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                               Type serviceResultTypeOfR, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // The service result type becomes the envelope's type argument, so the body is parsed as
        // DWHttpResponseEntity<serviceResultTypeOfR>.
        DWHttpResponseEntity<R> dapEntity = this.executeAndGetDWHttpResponseEntity(request, serviceResultTypeOfR, requestOption);
        // Only the envelope's result is returned.
        return dapEntity.getResult();
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Class<T> successType, Class<Z> dataType) throws DWHttpFailedException, IOException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResult(request, successType, dataType, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Class<T> successType, Class<Z> dataType, DWRequestOption requestOption) throws DWHttpFailedException, IOException {
        // The casts route to the Type overload, which builds the parameterized service result
        // type.
        return this.executeAndGetDWServiceResult(request, (Type)successType, (Type)dataType, requestOption);
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Type successTypeOfT, Type dataTypeOfZ) throws DWHttpFailedException, IOException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResult(request, successTypeOfT, dataTypeOfZ, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Type successTypeOfT, Type dataTypeOfZ, DWRequestOption requestOption) throws DWHttpFailedException, IOException {
        // For success type String and data type Foo this builds DWBaseServiceResult<String, Foo>,
        // which is then wrapped as DWHttpResponseEntity<DWBaseServiceResult<String, Foo>>.
        Type serviceResultType = TypeToken.getParameterized(DWBaseServiceResult.class, successTypeOfT, dataTypeOfZ).getType();
        return this.executeAndGetDWServiceResult(request, serviceResultType, requestOption);
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Class<R> serviceResultType, Class<T> successType, Class<Z> dataType) throws DWHttpFailedException, IOException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResult(request, serviceResultType, successType, dataType, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
                                                                                     Class<R> serviceResultType, Class<T> successType, Class<Z> dataType, DWRequestOption requestOption) throws DWHttpFailedException, IOException {
        // serviceResultType takes successType and dataType as its type arguments in that order, so
        // it must be a generic class with two type parameters.
        Type parameterizedType = TypeToken.getParameterized(serviceResultType, successType, dataType).getType();
        return this.executeAndGetDWServiceResult(request, parameterizedType, requestOption);
    }

    @Override
    public <R> R executeAndGetDWServiceResultData(HttpUriRequest request, Class<R> dataClassOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResultData(request, dataClassOfR, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <R> R executeAndGetDWServiceResultData(HttpUriRequest request, Class<R> dataClassOfR, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // The cast to Type selects the Type overload below.
        return this.executeAndGetDWServiceResultData(request, (Type)dataClassOfR, requestOption);
    }

    @Override
    public <R> R executeAndGetDWServiceResultData(HttpUriRequest request, Type dataTypeOfR) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Uses the default option built from httpclientLoadBalanceEnbale.
        return this.executeAndGetDWServiceResultData(request, dataTypeOfR, new DWRequestOption(httpclientLoadBalanceEnbale));
    }

    @Override
    public <R> R executeAndGetDWServiceResultData(HttpUriRequest request, Type dataTypeOfR, DWRequestOption requestOption) throws DWHttpFailedException, IOException, ClientProtocolException {
        // Object.class as the success type lets Gson parse that part generically, since only the
        // data part is returned.
        DWBaseServiceResult<Object, R> serviceResult = this.executeAndGetDWServiceResult(request, Object.class, dataTypeOfR, requestOption);
        return serviceResult.getData();
    }

    /**
     * 根据requestOption设置负载均衡标记
     * @param requestOption 请求选项
     */
    private void initRequestOption(DWRequestOption requestOption) {
        if (null == loadBalanceEnable) {//未初始化负载均衡开关时不设置标记
            return;
        }

        // The option's value is written only when the global switch is also on. Global true with
        // option false, or global false with option true, both write false.
        if (loadBalanceEnable && requestOption.getEnableloadbalance()) {//配置开启负载均衡并且请求选项也开启时才开启
            DWLoadBalanceUtils.setLoadBalanceFlag(requestOption.getEnableloadbalance());
        } else {//其他情况关闭负载均衡
            DWLoadBalanceUtils.setLoadBalanceFlag(false);
        }
    }
}
