/*
 * Holds the product name, service name and tenant id given to the constructor. The retry path
 * match builds its "eai:" lookup path from getServiceName.
 */
package com.drarenor.http.client;

/**
 * The EAI service a request targets, read from its digi-service header.
 */
public class DWHttpTargetEAIServiceInfo {

    private String productName;

    private String serviceName;

    private String tenantId;

    public DWHttpTargetEAIServiceInfo(String productName, String serviceName, String tenantId) {
        this.productName = productName;
        this.serviceName = serviceName;
        this.tenantId = tenantId;
    }

    public String getProductName() {
        return productName;
    }

    public String getServiceName() {
        return serviceName;
    }
}
