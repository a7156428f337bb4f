package com.solmeno.transform.warnings.types;

public class ValueUnsupportedWarning extends Warning {

    /**
     * Constructs a warning to indicate that a given value is unsupported.
     *
     * @param attributeDescription The attribute being assigned. Should be capable of the phrase "The _____ so skipping."
     * @param attributeName        The attribute name. If not sure, can be set to the same value as attributeDescription.
     * @param value                The value itself
     * @param details              Additional details that describe why the value was not supported.
     * @param action               The action during which the value was not supported, or null.
     */
    public ValueUnsupportedWarning(String attributeDescription, String attributeName, Object value, String details, String action) {
        // Example: ("line width", "width", 7, null, "exporting to X") gives "The line width of 7
        // is not supported for exporting to X." with the cause "Argument for width is not
        // supported for the value 7 of the type java.lang.Integer." A null value prints "null" for
        // both.
        super(
            "The " + attributeDescription + " of " + ((value != null) ? value.toString() : "null") + " is not supported" + ((action != null) ? " for " + action + "." : "."),
            details,
            new IllegalArgumentException(
                "Argument for " + attributeName + " is not supported for the value " + ((value != null) ? value.toString() : "null") + " of the type " + ((value != null) ? value.getClass().getCanonicalName() : "null") + "."
            )
        );
    }

    public ValueUnsupportedWarning(String attributeDescription, String attributeName, Object value, String details) {
        this(attributeDescription, attributeName, value, details, null);
    }

    public ValueUnsupportedWarning(String attributeDescription, String attributeName, Object value) {
        this(attributeDescription, attributeName, value, null, null);
    }
}
