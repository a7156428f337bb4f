/*
 * A ValueUnsupportedWarning for importers. The message ends with "for importing from" and the
 * importer name. The details carry fixed advice to update the importer and check its
 * documentation.
 */
package com.solmeno.transform.warnings.types;

public class ImportValueUnsupportedWarning extends ValueUnsupportedWarning {
    public ImportValueUnsupportedWarning(String attributeDescription, String attributeName, Object value, String importerName) {
        super(
                attributeDescription,
                attributeName,
                value,
                "Make sure the importer is up to date and that you review the documentation to know what is supported.",
                "importing from " + importerName
            );
    }
}
