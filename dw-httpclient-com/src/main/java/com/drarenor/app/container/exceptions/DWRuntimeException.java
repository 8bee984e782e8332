/*
 * Carries only a message, with no error code or instructors, unlike DWException.
 */
package com.drarenor.app.container.exceptions;

/**
 * Unchecked counterpart of DWException.
 */
public class DWRuntimeException extends RuntimeException {

    public DWRuntimeException(String message) {
        super(message);
    }
}
