/*
 * A POST request on Apache's HttpPost whose getAppUriString result comes from a function of the
 * caller's DWAppIdProvider. The single-argument constructor picks DWAppUriUtils::getUri, and the
 * other takes any function.
 */
package com.drarenor.http.client.methods;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;

public class DWHttpPost extends HttpPost implements DWAppUriProvider {

    private String appId;
    private Function<DWAppIdProvider, String> uriSupplier = null;

    /**
     * 根据 appIdProvider 取得应用的实际地址
     * @param appIdProvider
     * @return
     */
    @Override
    public String getAppUriString(DWAppIdProvider appIdProvider){
        // The address is computed afresh on each call from the provider; the URI passed to the
        // constructor is not consulted here.
        return uriSupplier.apply(appIdProvider);
    }


    public DWHttpPost(URI uri){
        this(uri, DWAppUriUtils::getUri);
    }

    public DWHttpPost(URI uri, Function<DWAppIdProvider, String> uriSupplier){
        super(uri);
        // Rejecting null here keeps uriSupplier non-null for every later getAppUriString call.
        Objects.requireNonNull(uriSupplier);
        this.uriSupplier = uriSupplier;
    }

}
