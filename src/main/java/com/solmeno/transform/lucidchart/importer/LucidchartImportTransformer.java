package com.solmeno.transform.lucidchart.importer;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.lucidchart.builders.DiagramBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The version importer for Lucidchart, handles all Lucidchart versions
 * that are supported (the whole range).
 */
public class LucidchartImportTransformer extends LucidchartTransformer implements VersionImporter<JsonObject> {
    
    /**
     * Loads the stream into a JSON graph and hands it to the overload below. Parser, IO and other
     * (unchecked) failures from loading become ImportException.
     */
    public Diagram importDiagram(InputStream stream, TransformerOptions options) throws ImportVersionException, ImportException {
        JsonObject graph;

        try {
            graph = loadGraph(stream);
            
            return importDiagram(graph, options);
        } catch(ParserConfigurationException | SAXException | IOException | RuntimeException e) {
            throw new ImportException(e);
        }
    }

    /**
     * Any failure from DiagramBuilder, checked or unchecked, is wrapped in ImportException so
     * callers handle one type.
     */
    @Override
    public Diagram importDiagram(JsonObject graph, TransformerOptions options) throws ImportException {
        try {
            return DiagramBuilder.build(graph);
        }
        catch(Exception ex){
            throw new ImportException(ex);
        }
    }

    /**
     * Declares the whole range from MIN to MAX as supported.
     */
    @Override
    public Version getMinimumSupportedVersion() {
        return VersionConstants.MIN;
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return VersionConstants.MAX;
    }
}
