/*
 * A ValueUnsupportedWarning for exporters. The message ends with "for exporting to" and the
 * exporter name. The details carry fixed advice to update the exporter and check its
 * documentation.
 */
package com.solmeno.transform.warnings.types;

public class ExportValueUnsupportedWarning extends ValueUnsupportedWarning {
    public ExportValueUnsupportedWarning(String attributeDescription, String attributeName, Object value, String exporterName) {
        super(
            attributeDescription,
            attributeName,
            value,
            "Make sure the exporter is up to date and that you review the documentation to know what is supported.",
            "exporting to " + exporterName
        );
    }
}
