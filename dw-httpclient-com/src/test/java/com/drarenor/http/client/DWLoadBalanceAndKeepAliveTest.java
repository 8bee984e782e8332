/*
 * Checks the load-balance flag that DWHttpClient sets while executing, the storing and restoring
 * of that flag through an HttpContext, and how DWConnectKeepAliveStrategy bounds the keep-alive
 * time. The flag is read through DWLoadBalanceUtils after each request.
 */
package com.drarenor.http.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.drarenor.http.context.DWLoadBalanceUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The thread's load-balance flag and the keep-alive limit.
 */
class DWLoadBalanceAndKeepAliveTest {

    /**
     * The flag is static state that outlives a test, so it is cleared after each one and later
     * tests start from null.
     */
    @AfterEach
    void resetFlag() {
        DWLoadBalanceUtils.resetFlag();
    }

    @Test
    void loadBalanceFlagNeedsTheSwitchAndTheOptionAndIsUntouchedBeforeInit() throws Exception {
        DWHttpClient client = new DWHttpClient(DWTestHost.start());
        DWTestServer server = DWTestHost.server();
        // Before initLoadBalance the client leaves the flag untouched, even when the request
        // option asks for load balancing.
        EntityUtils.consume(client.execute(new HttpGet(server.url()), new DWRequestOption(true)).getEntity());
        assertNull(DWLoadBalanceUtils.getLoadBalanceFlag());

        // With both arguments on, even a request with no DWRequestOption leaves the flag TRUE.
        client.initLoadBalance("TRUE", "true");
        EntityUtils.consume(client.execute(new HttpGet(server.url())).getEntity());
        assertEquals(Boolean.TRUE, DWLoadBalanceUtils.getLoadBalanceFlag());

        // A null first argument turns load balancing off, so even an option asking for it gives
        // FALSE, not null.
        client.initLoadBalance(null, "true");
        EntityUtils.consume(client.execute(new HttpGet(server.url()), new DWRequestOption(true)).getEntity());
        assertEquals(Boolean.FALSE, DWLoadBalanceUtils.getLoadBalanceFlag());
    }

    @Test
    void storedFlagIsRestoredAndAStoredNoneClearsIt() {
        HttpContext storage = new BasicHttpContext();
        DWLoadBalanceUtils.setLoadBalanceFlag(true);
        DWLoadBalanceUtils.storeSetting(storage);
        // The flag is changed after storing; restoring brings back the stored TRUE.
        DWLoadBalanceUtils.setLoadBalanceFlag(false);
        DWLoadBalanceUtils.restoreSetting(storage);
        assertEquals(Boolean.TRUE, DWLoadBalanceUtils.getLoadBalanceFlag());

        // A context with nothing stored in it changes nothing.
        DWLoadBalanceUtils.restoreSetting(new BasicHttpContext());
        assertEquals(Boolean.TRUE, DWLoadBalanceUtils.getLoadBalanceFlag());

        // Storing while the flag is null records that absence, so restoring it clears the TRUE
        // that was set in between.
        DWLoadBalanceUtils.resetFlag();
        DWLoadBalanceUtils.storeSetting(storage);
        DWLoadBalanceUtils.setLoadBalanceFlag(true);
        DWLoadBalanceUtils.restoreSetting(storage);
        assertNull(DWLoadBalanceUtils.getLoadBalanceFlag());
    }

    @Test
    void keepAliveIsTheSmallerOfTheServersAndItsOwnLimit() {
        HttpResponse withHeader = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "");
        withHeader.addHeader("Keep-Alive", "timeout=30");
        HttpResponse without = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "");
        DWConnectKeepAliveStrategy strategy = new DWConnectKeepAliveStrategy();
        // timeout=30 is in seconds and comes back as 30000 ms. With no header and no limit, -1 is
        // returned.
        assertEquals(30000, strategy.getKeepAliveDuration(withHeader, null));
        assertEquals(-1, strategy.getKeepAliveDuration(without, null));

        // A limit of 10000 ms caps the server's 30000 and also applies when the server sends no
        // header.
        strategy.setKeepAliveTimeout(10000);
        assertEquals(10000, strategy.getKeepAliveDuration(withHeader, null));
        assertEquals(10000, strategy.getKeepAliveDuration(without, null));
        // A limit above the server's value leaves the server's 30000 in place.
        strategy.setKeepAliveTimeout(60000);
        assertEquals(30000, strategy.getKeepAliveDuration(withHeader, null));
    }
}
