/*
 * A PUT request on Apache's HttpPut that also yields an application address string by applying a
 * stored function to a DWAppIdProvider. The default comes from DWAppUriUtils::getUri.
 */
package com.drarenor.http.client.methods;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPut;

public class DWHttpPut extends HttpPut implements DWAppUriProvider {
    private Function<DWAppIdProvider, String> uriSupplier = null;

    /**
     * 根据 appIdProvider 取得应用的实际地址
     * @param appIdProvider
     * @return
     */
    @Override
    public String getAppUriString(DWAppIdProvider appIdProvider){
        // Nothing is cached, so each call applies the supplier to whatever provider is given.
        return uriSupplier.apply(appIdProvider);
    }


    public DWHttpPut(URI uri){
        this(uri, DWAppUriUtils::getUri);
    }

    public DWHttpPut(URI uri, Function<DWAppIdProvider, String> uriSupplier){
        super(uri);
        // Null is refused before assignment, so the null initial value of the field is never seen
        // by getAppUriString.
        Objects.requireNonNull(uriSupplier);
        this.uriSupplier = uriSupplier;
    }
}
