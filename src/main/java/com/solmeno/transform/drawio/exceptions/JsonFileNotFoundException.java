/*
 * Unchecked exception raised when a required JSON resource cannot be loaded; built from a message
 * or a cause.
 */
package com.solmeno.transform.drawio.exceptions;

public class JsonFileNotFoundException extends RuntimeException {
    public JsonFileNotFoundException(String message) {
        super(message);
    }

    public JsonFileNotFoundException(Throwable cause) {
        super(cause);
    }
}
