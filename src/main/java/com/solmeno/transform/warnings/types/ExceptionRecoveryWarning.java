/*
 * Marks a warning raised while recovering from an unexpected exception; WarningLogger logs this
 * type at error level.
 */
package com.solmeno.transform.warnings.types;

public class ExceptionRecoveryWarning extends Warning {
    public ExceptionRecoveryWarning(String message, Throwable throwable) {
        super(message, throwable);
    }
}
