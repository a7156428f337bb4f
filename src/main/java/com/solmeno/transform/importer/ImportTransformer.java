package com.solmeno.transform.importer;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;

import java.io.InputStream;

public interface ImportTransformer extends Transformer {

    /**
     * Import a diagram from the given input stream.
     *
     * @throws ImportException if for whatever reason the diagram cannot be imported.
     * @throws ImportVersionException if the version of the input is not supported.
     */
    Diagram importDiagram(InputStream in, TransformerOptions options) throws ImportException, ImportVersionException;

}
