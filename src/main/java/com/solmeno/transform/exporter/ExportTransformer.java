package com.solmeno.transform.exporter;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;

import java.io.OutputStream;

/**
 * An exporter whose supported version range, inherited from Transformer, lets a manager choose it
 * for a requested version.
 */
public interface ExportTransformer extends Transformer {

    /** 
     * Export the given diagram to the provided output stream.
     *
     * @throws ExportException if for whatever reason the diagram cannot be exported.
     */
    void exportDiagram(Diagram diagram, OutputStream out, TransformerOptions options) throws ExportException;

}
