/*
 * Unchecked exception built from either a message or a wrapped cause.
 */
package com.solmeno.transform.exceptions;

public class DeepCopyException extends RuntimeException {
    public DeepCopyException(String message) {
        super(message);
    }

    public DeepCopyException(Throwable cause) {
        super(cause);
    }
}
