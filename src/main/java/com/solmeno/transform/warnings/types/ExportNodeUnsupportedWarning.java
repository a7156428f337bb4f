/*
 * A NodeUnsupportedWarning for exporters, with fixed advice as its details and "exporting to" plus
 * the exporter name as the action in its message.
 */
package com.solmeno.transform.warnings.types;

public class ExportNodeUnsupportedWarning extends NodeUnsupportedWarning {
    public ExportNodeUnsupportedWarning(Object node, String exporterName) {
        super(
            node,
            "Make sure the exporter is up to date and that you review the documentation to know what is supported.",
            "exporting to " + exporterName
        );
    }
}
