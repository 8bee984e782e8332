package com.drarenor.app.container.exceptions;

/**
 * An invocation of another service failed.
 */
public class DWInvocationException extends DWException {

    public DWInvocationException() {
        super();
    }
}
