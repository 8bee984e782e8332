/*
 * A GET request built on Apache's HttpGet that keeps a function from DWAppIdProvider to an address
 * string, applied on each getAppUriString call.
 */
package com.drarenor.http.client.methods;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;

public class DWHttpGet extends HttpGet implements DWAppUriProvider {

    private Function<DWAppIdProvider, String> uriSupplier = null;
    @Override
    public String getAppUriString(DWAppIdProvider appIdProvider){
        return uriSupplier.apply(appIdProvider);
    }

    public DWHttpGet(URI uri){
        // Delegating to the two-argument constructor makes the default supplier pass the same null
        // check.
        this(uri, DWAppUriUtils::getUri);
    }

    public DWHttpGet(URI uri, Function<DWAppIdProvider, String> uriSupplier){
        super(uri);
        // The field starts as null, so this check guarantees a usable supplier once construction
        // finishes.
        Objects.requireNonNull(uriSupplier);
        this.uriSupplier = uriSupplier;
    }
}
