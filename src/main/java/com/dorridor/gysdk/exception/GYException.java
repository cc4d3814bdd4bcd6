/*
 * Checked exception for SDK errors, with constructors for a message, a cause, or both.
 */
package com.dorridor.gysdk.exception;

public class GYException extends Exception {
    public GYException(String message, Throwable cause) {
        super(message, cause);
    }

    public GYException(Throwable cause) {
        super(cause);
    }

    public GYException(String message) {
        super(message);
    }
}
