package com.drarenor.http.client.entity;

import com.drarenor.app.service.entity.DWInvocationResultEntity;

/**
 * The response envelope of a DAP API; its result is read from the JSON key "response".
 */
public class DWHttpResponseEntity<T> extends DWInvocationResultEntity<T> {
}
