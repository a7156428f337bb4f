/*
 * Exports a diagram by handing it to an exporter chosen by a VersionExportManager from the
 * options. The constructor makes the v1 exporter both the default and the only registered
 * exporter. So a request without an export.version option goes to v1, and a requested version
 * outside v1's range throws a RuntimeException.
 */
package com.solmeno.transform.gon;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.exporter.VersionExportManager;

import java.io.OutputStream;

public class GonExportTransformer extends GonTransformer implements ExportTransformer {

    VersionExportManager versionExportManager;

    public GonExportTransformer() {
        this.versionExportManager = new VersionExportManager();

        ExportTransformer defaultExporter = new com.solmeno.transform.gon.v1.GonExportTransformer();
        versionExportManager.setDefaultExporter(defaultExporter);

        // Registering the default as well lets an explicit version request that falls inside v1's
        // range resolve to it too.
        versionExportManager.register(defaultExporter);
    }

    @Override
    public void exportDiagram(Diagram diagram, OutputStream out, TransformerOptions options) throws ExportException {
        ExportTransformer exporter = versionExportManager.getExporter(options);
        exporter.exportDiagram(diagram, out, options);
    }
}
