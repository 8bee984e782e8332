package com.drarenor.gateway.config;

import com.drarenor.http.client.DWHttpClientProperties;

import org.apache.http.client.config.RequestConfig;
import org.springframework.context.annotation.Configuration;

/**
 * @Description http-client request参数设置
 */
@Configuration
public class DWHttpRequestConfig 
{

    public static final String GLBOAL_CONFIG_ID = "dw";

    public static final String PROPERTY_PREFIX = "HttpRequestConfig";

	/**
	 * The timeout in milliseconds used when requesting a connection from the connection manager.
	 * default = 20000
	 */
    private int connectionRequestTimeout = 20000;
	/**
	 * Determines the timeout in milliseconds until a connection is established.
     * A timeout value of zero is interpreted as an infinite timeout.
	 * default = 60000
	 */
    private int connectTimeout = 60000;
	/**
	 * Defines the socket timeout (SO_TIMEOUT) in milliseconds,
     * which is the timeout for waiting for data or, put differently,
     * a maximum period inactivity between two consecutive data packets).
     * default = 30000
	 */
    private int socketTimeout = 30000;    


    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }
    public void setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }
    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Shortcut for covert(this). Here the argument is never null, so the null branch never
     * applies.
     */
    public RequestConfig convert() {
        return DWHttpRequestConfig.covert( this );
    }

    public static DWHttpRequestConfig createDefault() {
        return DWHttpRequestConfig.create( GLBOAL_CONFIG_ID );
    }
    
    /**
     * All three timeouts come from the global DWHttpClientProperties, replacing the
     * 20000/60000/30000 field initializers.
     */
    public static DWHttpRequestConfig create( String appId ) 
    {
        DWHttpClientProperties properties = DWHttpClientProperties.getProperties();

        DWHttpRequestConfig config = new DWHttpRequestConfig();
        config.setConnectionRequestTimeout( properties.getConnectionRequestTimeout() );
        config.setConnectTimeout( properties.getConnectTimeout() );
        config.setSocketTimeout( properties.getSocketTimeout() );
        return config;
    }

    /**
     * A null config yields a RequestConfig with library defaults, not the 20000/60000/30000 ms
     * values declared in this class.
     */
    public static RequestConfig covert( DWHttpRequestConfig dwRequestConfig ){

        if(dwRequestConfig==null){
            return RequestConfig.custom().build();
        }

        // Only the three timeouts are copied, unchanged in milliseconds. Every other RequestConfig
        // setting keeps its library default.
        return RequestConfig.custom()
                .setConnectTimeout( dwRequestConfig.getConnectTimeout())
                .setSocketTimeout( dwRequestConfig.getSocketTimeout())
                .setConnectionRequestTimeout(dwRequestConfig.getConnectionRequestTimeout())
                .build();
	}

}
