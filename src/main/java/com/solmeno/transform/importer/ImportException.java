/*
 * Checked exception for failed imports; it can carry a message, a wrapped cause, or both.
 */
package com.solmeno.transform.importer;

public class ImportException extends Exception {

    public ImportException(String message) {
        super(message);
    }

    public ImportException(Throwable cause) {
        super(cause);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
