/*
 * Checked exception that carries the errorCode and errorMessage from a service reply, keeping the
 * message as the exception message.
 */
package com.drarenor.http.client.exception;

public class DWMDCResponseFailedException extends Exception {
    private String errorCode;

    public DWMDCResponseFailedException(String errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    @Override
    public String toString() {
        // Prints both values quoted.
        return "DWMDCResponseFailedException{errorCode='" + this.errorCode + '\'' + ", errorMessage='" + this.getMessage() + '\'' + '}';
    }
}
