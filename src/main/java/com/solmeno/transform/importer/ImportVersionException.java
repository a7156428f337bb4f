/*
 * Checked exception for a diagram version no importer handles; it keeps that version and puts its
 * display name in the message.
 */
package com.solmeno.transform.importer;

import com.solmeno.transform.Version;

public class ImportVersionException extends Exception {
    private final Version sourceVersion;

    public ImportVersionException(Version sourceVersion) {
        super("The file version is not supported: " + sourceVersion.getDisplayName());
        this.sourceVersion = sourceVersion;
    }

    public Version getSourceVersion() {
        return sourceVersion;
    }
}
