/*
 * Keeps the caller's message and puts the missing key in the details; key fill gives "The key fill
 * was not found".
 */
package com.solmeno.transform.warnings.types;

public class MissingKeyWarning extends Warning {
    public MissingKeyWarning(String message, String key) {
        super(message, "The key " + key + " was not found");
    }
}
