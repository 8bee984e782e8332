/*
 * Asks a remote metadata service whether an API is idempotent, using one lazily built, pooled HTTP
 * client shared by every caller. setMDCUrl must be called first. getApiIdempotency posts JSON to
 * the base URL plus a fixed path, passes the reply through executeHttp, parseHttpResponseBody and
 * checkErrorCode, and turns any failure into false. executeHttp retries some statuses and thrown
 * errors with 3-second pauses, and can replace the shared client. The client field is read and
 * replaced only under the class lock.
 */
package com.drarenor.http.client.config.mdc;

import com.drarenor.http.client.exception.DWMDCResponseFailedException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("Duplicates")
public class MDCUtil {

    private static Log log = LogFactory.getLog(MDCUtil.class);

    private static final String MDC_APIMETADATA_GET = "/restful/standard/mdc/ApiBaseInfo/Get";

    private static final String MDC_PARENTSERVICENAME_GET = "/restful/standard/mdc/ApiRelation/Get";

    /**
     * Null until setMDCUrl is called; getApiIdempotency makes no request while it is null or
     * empty.
     */
    private static String mdcBaseUrl = null;

    private static CloseableHttpClient closeableHttpClient;

    public static void setMDCUrl(String mdcUrl) {
        mdcBaseUrl = mdcUrl;
    }

    /**
     * Gives the data.idempotency boolean of the reply. An errorCode in the reply, a failure that
     * outlasts the retries, a body that is not a JSON object, or a missing data.idempotency is
     * logged and yields false.
     */
    public static boolean getApiIdempotency(String apiName, String tenantId){

        if (mdcBaseUrl == null || mdcBaseUrl.isEmpty()) {
            log.warn("DAP MDCUtil.mdcBaseUrl is null or empty! can't not get API idempotence!");
            return false;
        }

        String tURL = mdcBaseUrl + MDC_APIMETADATA_GET;

        HttpPost tHttpPost = new HttpPost(tURL);
        // 加入參數
        JsonObject tJsonObject = new JsonObject();
        tJsonObject.addProperty("api_name", apiName);
        // A null tenant is sent as an empty string, so tenant_id is never JSON null.
        tenantId = (tenantId == null) ? "" : tenantId;
        tJsonObject.addProperty("tenant_id", tenantId);

        StringEntity tStringEntity = new StringEntity(tJsonObject.toString(), ContentType.APPLICATION_JSON);
        tHttpPost.setEntity(tStringEntity);

        try {
            // The one-argument overload passes idempotency as true, so 404, 502 and 503 replies
            // are retried.
            HttpResponse tHttpResponse = executeHttp(tHttpPost);
            JsonObject tReturnJsonObject = parseHttpResponseBody(tHttpResponse, tURL);
            checkErrorCode(tReturnJsonObject);

            return tReturnJsonObject.getAsJsonObject("data").get("idempotency").getAsBoolean();
        } catch (DWMDCResponseFailedException e) {
            log.error("[Thread.id " + Thread.currentThread().getId() +"]" + "mdc get Api Idempotency fail;apiName:" + apiName + ", tenantId: " + tenantId + ", MDC RETURN error code:" + e.getErrorCode() + ", error message:" + e.getMessage());
        } catch (Exception e) {
            log.error("[Thread.id " + Thread.currentThread().getId() +"]" + "mdc get Api Idempotency fail;apiName:" + apiName + ", tenantId: " + tenantId + ", e:{}", e);
        }

        return false;
    }

    /**
     * Any errorCode field, whatever its value, marks the reply as failed; the exception carries
     * that code and the errorMessage text.
     */
    protected static void checkErrorCode(JsonObject returnObject) throws DWMDCResponseFailedException {

        JsonPrimitive errorCodeNode = returnObject.getAsJsonPrimitive("errorCode");

        if (null != errorCodeNode) {
            String errorCode = errorCodeNode.getAsString();
            String errorMessage = returnObject.getAsJsonPrimitive("errorMessage").getAsString();
            throw new DWMDCResponseFailedException(errorCode, errorMessage);
        }

    }


    public static HttpResponse executeHttp(HttpUriRequest httpRequest) throws Exception {
        return executeHttp(httpRequest, true);
    }

    /**
     * Makes at most three attempts: each failure decrements retryCount before testing it against
     * 0, so failures leave 2, 1, then 0 and stop. Status failures and thrown errors draw on the
     * same count. With idempotency false, status failures return at once, but thrown errors are
     * still retried. Once the count runs out, a status failure returns its last response and a
     * thrown error is rethrown.
     */
    public static HttpResponse executeHttp(HttpUriRequest httpRequest, boolean idempotency) throws Exception {

        // 建立 CloseableHttpClient
        CloseableHttpClient tClient = createHttpClient();

        int retryCount = 3;
        HttpResponse tResponse = null;
        while (true){
            try {
                tResponse = tClient.execute(httpRequest);
                int tStatusCode = tResponse.getStatusLine().getStatusCode();
                // Only these three statuses are retried; any other status, such as 500, leaves the
                // loop and is returned like a success.
                if (tStatusCode == HttpStatus.SC_NOT_FOUND || tStatusCode == HttpStatus.SC_BAD_GATEWAY || tStatusCode == HttpStatus.SC_SERVICE_UNAVAILABLE){
                    if (--retryCount > 0 && idempotency) {
                        log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + "[url:" + httpRequest.getURI() + "]" + "http status " + tStatusCode + ", waiting for retry...");
                        try {
                            TimeUnit.MILLISECONDS.sleep(3000);
                        } catch (InterruptedException ix) {
                            log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + ix);
                            Thread.currentThread().interrupt();
                            // An interrupted wait ends the loop and returns the last error
                            // response as it is, with the interrupt kept on the thread.
                            break;
                        }
                        // The error answer is read to its end, so its pooled connection is
                        // released before the retry.
                        EntityUtils.consumeQuietly(tResponse.getEntity());
                        continue;
                    }else {
                        log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + "[url:" + httpRequest.getURI() + "]" + "http status " + tStatusCode + ", and retry limit has been exceeded.");
                        break;
                    }
                }
                break;
            }catch (NoHttpResponseException e) {
                log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + "[url:" + httpRequest.getURI() + "]" + "HTTP request NoHttpResponseException:{}", e);
                // Replaces the shared client for every thread, so the next attempt opens new
                // pooled connections.
                tClient = reCreateHttpClient();
                retryCount = retryExceptionCheck(retryCount, e); // with log
                continue;
            }catch (Exception e) {
                log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + "[url:" + httpRequest.getURI() + "]" + "HTTP request Exception:{}" + e);
                retryCount = retryExceptionCheck(retryCount, e); // with log
                continue;
            }
        }
        // May still be a 404, 502 or 503 reply, so callers must check the status.
        return tResponse;
    }


    // 解析 HTTP Response Body 回傳的 JsonObject
    public static JsonObject parseHttpResponseBody(HttpResponse httpResponse, String url) throws Exception {

        JsonParser tJsonParser;
        JsonObject tJsonObject;

        String tBody = null;
        try {
            tJsonParser = new JsonParser();
            // Reading the entity to a string consumes it, so the body can be read only once.
            tBody = EntityUtils.toString(httpResponse.getEntity());
            // The cast fails for a JSON array or primitive body; this and any read or parse error
            // are rethrown with the URL and the raw body, which stays null if reading failed.
            tJsonObject = (JsonObject) tJsonParser.parse(tBody);
            return tJsonObject;
        } catch (Exception e) {

            if (url != null) {
                throw new Exception(String.format("%s. URL:[%s], response message:[%s]", e.getMessage(), url, tBody));
            } else {
                throw new Exception(String.format("%s. message:[%s]", e.getMessage(), tBody));
            }
        }
    }


    /**
     * Builds the client only on first use, or after reCreateHttpClient clears it, and returns the
     * same instance to every caller.
     */
    public static CloseableHttpClient createHttpClient(){

        CloseableHttpClient tClient;
        synchronized (MDCUtil.class){
            if (closeableHttpClient == null) {
                PoolingHttpClientConnectionManager connManager;
                try {
                    SSLContext sslContext = SSLContexts.custom().build();
                    // HTTPS is limited to TLS 1.2, with the JVM's default trust and standard host
                    // name checking.
                    SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

                    Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .register("https", sslConnectionSocketFactory)
                            .build();
                    connManager = new PoolingHttpClientConnectionManager(registry);
                }catch (Exception e) {
                    // If the TLS setup throws, the pool uses the library's default socket
                    // factories.
                    connManager = new PoolingHttpClientConnectionManager();
                }
                // Allows up to 200 pooled connections in total and 100 for any one route.
                connManager.setMaxTotal(200);
                connManager.setDefaultMaxPerRoute(100);

                // Waits 9 s for a free pooled connection, 11 s to connect, and 12 s of silence
                // while reading.
                RequestConfig requestConfig = RequestConfig.custom()
                        .setSocketTimeout(12000)
                        .setConnectTimeout(11000)
                        .setConnectionRequestTimeout(9000)
                        .build();
                closeableHttpClient = HttpClients.custom()
                        .setConnectionManager(connManager)
                        .setDefaultRequestConfig(requestConfig)
                        .build();
            }
            tClient = closeableHttpClient;
        }
        return tClient;
    }

    public static CloseableHttpClient reCreateHttpClient(){
        // The same class lock as createHttpClient, so the reset is seen by other threads.
        synchronized (MDCUtil.class){
            // Clearing the field makes createHttpClient build a new pool; it takes the same lock,
            // which Java allows the holding thread to re-enter.
            closeableHttpClient = null;
            return createHttpClient();
        }
    }

    /**
     * Uses up one try: while retryTimes minus one is above 0, it pauses 3 s and returns that
     * value, otherwise it rethrows e. For example, 3 returns 2, but 1 rethrows at once. An
     * interrupted pause also rethrows e, after setting the interrupt flag again.
     */
    protected static int retryExceptionCheck(int retryTimes, Exception e) throws Exception {
        log.info("[Thread.id " + Thread.currentThread().getId() +"]" + "HTTP request retryExceptionCheck: retryTimes:" + retryTimes);
        if (--retryTimes > 0) {
            // 休 3 秒再試.
            try {
                TimeUnit.MILLISECONDS.sleep(3000);
                return retryTimes;
            } catch (InterruptedException ix) {
                log.warn("[Thread.id " + Thread.currentThread().getId() +"]" + ix);
                Thread.currentThread().interrupt();
            }
        }
        throw e;
    }
}
