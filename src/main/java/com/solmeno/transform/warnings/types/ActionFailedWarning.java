/*
 * Wraps the exception from a failed action as a warning. The one-argument constructor reuses the
 * exception's own message as the warning message.
 */
package com.solmeno.transform.warnings.types;

public class ActionFailedWarning extends Warning {
    public ActionFailedWarning(String message, String details, Exception exception) {
        super(message, details, exception);
    }

    public ActionFailedWarning(String message, Exception exception) {
        super(message, exception);
    }

    /**
     * The exception must be non-null, because its message is read to build the super call.
     */
    public ActionFailedWarning(Exception exception) {
        super(exception.getMessage(), exception);
    }
}
