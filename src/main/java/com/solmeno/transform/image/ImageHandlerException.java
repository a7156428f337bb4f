/*
 * Checked exception for image handler failures, carrying a message, a wrapped cause, or both.
 */
package com.solmeno.transform.image;

public class ImageHandlerException extends Exception {

    public ImageHandlerException(String message) {
        super(message);
    }

    public ImageHandlerException(Throwable cause) {
        super(cause);
    }

    public ImageHandlerException(String message, Throwable cause) {
        super(message, cause);
    }
}
