/*
 * Builds a ready-made note node by importing a bundled GON diagram resource and taking its node
 * with id 1, which is given a new UUID on each call. Any failure while reading or importing is
 * rethrown unchecked as a RuntimeException that wraps the original exception.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.gon.GonImportTransformer;
import com.solmeno.transform.tools.IdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class LayersConversionNoteBuilder {

    /**
     * Builds a conversion note node from the bundled layersConversionNode.json resource.
     * @return A GraphicNode containing a conversion callout note
     */
    public static GraphicNode build() {
        GraphicNode graphicNode = null;
        try {
            // Try-with-resources closes the resource stream after the import, whether the import
            // succeeds or throws.
            try (InputStream inputStream = LayersConversionNoteBuilder.class.getClassLoader().getResourceAsStream("layersConversionNode.json")) {
                GonImportTransformer gonImportTransformer = new GonImportTransformer();
                Diagram diagram = gonImportTransformer.importDiagram(inputStream, new TransformerOptions());
                System.out.println("Node ID: " + diagram.getNodes());
                graphicNode = diagram.getGraphicNodeById("1");
                graphicNode.setId(IdUtils.getNewUUID());
            }
        } catch(Exception ex) {
            throw new RuntimeException(ex);
        }
        return graphicNode;
    }

    /**
     * Reads the whole stream as UTF-8 and joins its lines with no separator, so "a\nb" becomes
     * "ab"; closing the reader also closes the given stream.
     */
    public static String readInputStream(InputStream inputStream) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
    }

}
