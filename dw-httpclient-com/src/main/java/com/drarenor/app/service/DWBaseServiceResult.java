package com.drarenor.app.service;

/**
 * The service result inside a response envelope.
 *
 * @param <T> type of the success part
 * @param <Z> type of the data
 */
public class DWBaseServiceResult<T, Z> {

    private T success;

    private Z data;

    public Z getData() {
        return data;
    }
}
