/*
 * Base type for all warnings: a Throwable carrying a message, optional details and an optional
 * cause. Handlers can therefore pass it as the cause of a RuntimeException. The shorter
 * constructors fill the missing parts with null.
 */
package com.solmeno.transform.warnings.types;

public class Warning extends Throwable {

    private String message;
    private String details;
    /**
     * Holds the same object handed to super as the cause.
     */
    private Throwable throwable;

    public Warning(String message, String details, Throwable throwable) {
        super(message, throwable);
        this.message = message;
        this.details = details;
        this.throwable = throwable;
    }

    public Warning(String message, String details) {
        this(message, details, null);
    }

    public Warning(String message) {
        this(message, null, null);
    }

    /**
     * Differs from Warning(String, String) only by the second parameter's type, so a bare null
     * literal as the second argument does not compile without a cast.
     */
    public Warning(String message, Throwable exception) {
        this(message, null, exception);
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getDetails() {
        return details;
    }
}
