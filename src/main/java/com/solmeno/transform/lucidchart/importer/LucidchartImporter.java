/*
 * Imports a Lucidchart stream into a Diagram by loading it as a Gson JSON graph and handing the
 * graph to a version-specific importer. The constructor registers a LucidchartImportTransformer
 * with the manager, and the manager's reported version range and lookups come from that
 * registration. importDiagram loads first, then asks the manager for the importer matching a fixed
 * version string, not one read from the input.
 */
package com.solmeno.transform.lucidchart.importer;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.importer.VersionImporterManager;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LucidchartImporter extends LucidchartTransformer implements ImportTransformer {

    private VersionImporterManager<JsonObject> versionImporterManager = new VersionImporterManager<JsonObject>();
    
    public LucidchartImporter() {
        versionImporterManager.register(new LucidchartImportTransformer());
    }
    
    @Override
    public Version getMinimumSupportedVersion() {
        // The reported range comes from the registered importers, not from the MIN/MAX constants
        // in the superclass.
        return versionImporterManager.getMinimumSupportedVersion();
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return versionImporterManager.getMaximumSupportedVersion();
    }

    public Diagram importDiagram(InputStream stream, TransformerOptions options) throws ImportException, ImportVersionException {
        JsonObject graph;

        try {
            graph = loadGraph(stream);
        } catch(ParserConfigurationException | SAXException | IOException | RuntimeException e) {
            throw new ImportException(e);
        }
        
        VersionImporter<JsonObject> importer = versionImporterManager.getVersionImporter(createVersion("1.0"));
        return importer.importDiagram(graph, options);
    }
    
    private Version createVersion(String versionString) throws ImportVersionException {
        try {
        	return NumericVersion.create(versionString);
        } catch (RuntimeException e) {
        	// A string that NumericVersion.create rejects with a runtime exception is reported as
        	// an ImportVersionException carrying VersionConstants.UNKNOWN.
        	throw new ImportVersionException(VersionConstants.UNKNOWN);
        }
    }
}
