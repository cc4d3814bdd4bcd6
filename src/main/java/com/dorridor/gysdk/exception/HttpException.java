/*
 * Checked exception that carries only a message and no cause.
 */
package com.dorridor.gysdk.exception;

public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
