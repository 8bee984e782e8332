package com.drarenor.gateway.config;

import com.drarenor.http.client.DWHttpClientProperties;

/**
 * @Description http-client连线池参数设置
 */
public class DWHttpConnectionConfig {
    
    @Deprecated
    public static final String PROPERTY_PREFIX = "dwHttpConnectionConfig";

    /**
     * connections.max-total http连線池的最大連線數,default=20
     */
    private int maxTotal = 20;
    /**
     * connections.max-per-route 單一路由最大連線數,default=10
     */
    private int defaultMaxPerRoute = 10;
    
    /**
     * sets the period of inactivity after which persistent connections must be re-validated prior to being
     * leased to the consumer. Non-positive value passed to this method disables connection validation. This
     * check helps detect connections that have become stale (half-closed) while kept inactive 
     * in the pool.
     */
    private int validateAfterInactivity = 2000; 

    /**
     * http连線池的最大連線數
     * @param maxTotal
     */
    public void setMaxTotal(int maxTotal) {
        // No range check. With the defaults of 20 total and 10 per route, a single host can hold
        // at most half of the pool.
        this.maxTotal = maxTotal;
    }

    public int getMaxTotal() 
    {
        return this.maxTotal;
    }

    /**
     * 單一路由最大連線數
     * @param defaultMaxPerRoute
     */
    public void setDefaultMaxPerRoute(int defaultMaxPerRoute) {
        this.defaultMaxPerRoute = defaultMaxPerRoute;
    }

    public int getDefaultMaxPerRoute() 
    {
        return this.defaultMaxPerRoute;
    }
    
    public int getValidateAfterInactivity() 
    {
        return validateAfterInactivity;
    }

    /**
     * timeout in millisec
     * @param ms
     */
    public void setValidateAfterInactivity(final int ms) 
    {
        // In milliseconds. 2000 means a pooled connection idle for more than two seconds is
        // validated before it is leased again.
        this.validateAfterInactivity = ms;
    }

    /**
     * Every field is overwritten from DWHttpClientProperties, so the 20/10/2000 initializers apply
     * only to instances created with new.
     */
    public static DWHttpConnectionConfig createDefault() 
    {
        DWHttpClientProperties properties = DWHttpClientProperties.getProperties();

        DWHttpConnectionConfig config = new DWHttpConnectionConfig();        
        config.setMaxTotal( properties.getMaxTotal() );
        config.setDefaultMaxPerRoute( properties.getDefaultMaxPerRoute() );
        config.setValidateAfterInactivity( properties.getValidateAfterInactivity() );
        
        return config;
    }


}
