/*
 * Error body of a failed call: public fields that getDapApiFailedEntity fills from the response
 * JSON through Gson, exposed via the IDWInvocationFailedEntity getters.
 */
package com.drarenor.http.client.entity;

import com.drarenor.app.service.entity.IDWInvocationFailedEntity;

import java.util.Map;

/**
 * 
 * HTTP调用失败的Entity类，JSON格式<br/>
 * 包含错误描述的一般定义和相关辅助错误代码等，方便定位问题。
 */
public class DWHttpFailedResponseEntity extends DWHttpResponseEntity<String>
        implements IDWInvocationFailedEntity<String> {
    /**
     * Type and code start with these values, while message, debug info and instructors start as
     * null.
     */
    public String errorType = "Unexpected";
    public String errorCode = "0x001";
    public String errorMessage;
    public Map<String, Object> debugInfo;
    public Map<String, Object> errorInstructors;

    @Override
    public String getErrorType() {
        return this.errorType;
    }

    @Override
    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
    public Map<String, Object> getDebugInfo() {
        return this.debugInfo;
    }

    @Override
    public Map<String, Object> getErrorInstructors() {
        return this.errorInstructors;
    }
}
