/*
 * Checked exception for export failures; each constructor passes its message, cause or both
 * unchanged to Exception.
 */
package com.solmeno.transform.exporter;

public class ExportException extends Exception {

    public ExportException(String message) {
        super(message);
    }

    public ExportException(Throwable cause) {
        super(cause);
    }

    public ExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
