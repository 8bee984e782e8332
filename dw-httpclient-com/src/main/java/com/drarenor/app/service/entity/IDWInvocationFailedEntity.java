/*
 * Adds error type, code, message, instructor map and debug info to the invocation result contract.
 */
package com.drarenor.app.service.entity;

import java.util.Map;

public interface IDWInvocationFailedEntity<T> extends IDWInvocationResultEntity<T>{
    String getErrorType();
    String getErrorCode();
    String getErrorMessage();
    Map<String,Object> getErrorInstructors();
    Map<String,Object> getDebugInfo();
}
