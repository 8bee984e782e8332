package com.drarenor.app.container.exceptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Checked exception carrying an error code and instructors, details that travel with the error.
 */
public class DWException extends Exception {

    private String errorCode;

    /**
     * Held by the instance, so entries put through getInstructors stay.
     */
    private Map<String, Object> instructors = new HashMap<>();

    public DWException() {
        super();
    }

    public DWException(String message) {
        super(message);
    }

    public DWException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DWException(String message, Throwable cause) {
        super(message, cause);
    }

    public DWException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public Map<String, Object> getInstructors() {
        return instructors;
    }
}
