/*
 * Exports a Diagram in the gxml format by passing each call through a VersionExportManager. The
 * constructor registers only the V2 exporter and also makes it the default.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.exporter.VersionExportManager;
import com.solmeno.transform.gxml.v2.GxmlExportTransformerV2;

import java.io.OutputStream;

public class GxmlExportTransformer extends GxmlTransformer implements ExportTransformer {

    VersionExportManager versionExportManager;

    public GxmlExportTransformer() {
        versionExportManager = new VersionExportManager();

        ExportTransformer defaultExporter = new GxmlExportTransformerV2();
        versionExportManager.setDefaultExporter(defaultExporter);
        versionExportManager.register(defaultExporter);
    }

    /**
     * The exporter is looked up from the options on every call. It then receives the same diagram,
     * stream and options.
     */
    public void exportDiagram(Diagram diagram, OutputStream out, TransformerOptions options) throws ExportException {
        versionExportManager.getExporter(options).exportDiagram(diagram, out, options);
    }

}
