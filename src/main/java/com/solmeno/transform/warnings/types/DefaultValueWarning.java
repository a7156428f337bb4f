/*
 * Reports that an attribute fell back to a default value, building the message from the attribute
 * description and the value.
 */
package com.solmeno.transform.warnings.types;

public class DefaultValueWarning extends Warning {

    public DefaultValueWarning(String attributeDescription, Object defaultValue) {
        this(attributeDescription, defaultValue, null);
    }

    public DefaultValueWarning(String attributeDescription, Object defaultValue, String reason) {
        // A description of "line width" with value 2 gives "The line width was given a default
        // value of 2." A null value prints as null, and the reason becomes the details.
        super(
            "The " + attributeDescription + " was given a default value of " +
            ((defaultValue != null) ? defaultValue.toString() : "null") + ".",
            reason
        );
    }
}
