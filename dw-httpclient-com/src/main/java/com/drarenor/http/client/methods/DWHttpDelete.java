/*
 * An Apache DELETE request that also reports an application address through getAppUriString, by
 * passing a DWAppIdProvider to a stored function. Without a function of its own, it uses
 * DWAppUriUtils::getUri.
 */
package com.drarenor.http.client.methods;

import com.drarenor.http.client.DWAppIdProvider;
import com.drarenor.http.client.DWAppUriProvider;
import com.drarenor.http.client.utils.DWAppUriUtils;

import java.net.URI;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.client.methods.HttpDelete;

public class DWHttpDelete extends HttpDelete implements DWAppUriProvider {
    private Function<DWAppIdProvider, String> uriSupplier = null;

    @Override
    public String getAppUriString(DWAppIdProvider appIdProvider){
        return uriSupplier.apply(appIdProvider);
    }

    public DWHttpDelete(URI uri){
        this(uri, DWAppUriUtils::getUri);
    }

    public DWHttpDelete(URI uri, Function<DWAppIdProvider, String> uriSupplier){
        super(uri);
        // Both constructors end here, so the supplier is checked once and getAppUriString never
        // applies a null function.
        Objects.requireNonNull(uriSupplier);
        this.uriSupplier = uriSupplier;
    }
}
