/*
 * A read-only contract for an invocation's duration, profile and typed result.
 */
package com.drarenor.app.service.entity;

import java.util.Map;

public interface IDWInvocationResultEntity<T> {
    long getDuration();
    Map<String,Object> getProfile();
    T getResult();
}
