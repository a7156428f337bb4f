/*
 * A NodeUnsupportedWarning for importers, with fixed advice as its details and "importing from"
 * plus the importer name as the action in its message.
 */
package com.solmeno.transform.warnings.types;

public class ImportNodeUnsupportedWarning extends NodeUnsupportedWarning {
    public ImportNodeUnsupportedWarning(Object node, String importerName) {
        super(
                node,
                "Make sure the importer is up to date and that you review the documentation to know what is supported.",
                "importing from " + importerName
            );
    }
}
