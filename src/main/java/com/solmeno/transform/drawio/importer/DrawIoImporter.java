/*
 * Public entry point for importing draw.io data. It parses the stream into mxPage objects itself,
 * then hands the conversion to a version-specific importer chosen through a
 * VersionImporterManager. The constructor registers a single DrawIoImportTransformer with that
 * manager, and the supported version range is whatever the manager reports from its registrations.
 * Loading failures are logged to the batch report and surfaced as ImportException, while failures
 * in building the Diagram come from the delegate.
 */
package com.solmeno.transform.drawio.importer;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.drawio.mxgraph.mxPage;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.importer.VersionImporterManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DrawIoImporter
        extends DrawIoTransformer
        implements ImportTransformer
{
    private VersionImporterManager<List<mxPage>> _versionImporterManager = new VersionImporterManager<>();
    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    public DrawIoImporter() {
        _versionImporterManager.register(new DrawIoImportTransformer());
    }

    @Override
    public Version getMinimumSupportedVersion() {
        return _versionImporterManager.getMinimumSupportedVersion();
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return _versionImporterManager.getMaximumSupportedVersion();
    }

    public Diagram importDiagram(InputStream inputStream, TransformerOptions transformerOptions)
            throws ImportException, ImportVersionException
    {
        // The empty list is only a placeholder: each catch below throws, so the list is always
        // replaced by loadGraph's result before it is used.
        List<mxPage> graph = new ArrayList<>();
        try {
            graph = loadGraph(inputStream);
        }catch (StackOverflowError e){
            batchConverterLogHandler.addReportMessage("Failed to load the drawio diagram. Please correct the drawio file before importing again. " + e);
            throw new ImportException("Failed to import the diagram. Please correct the drawio file before importing again.");
        }catch (ParserConfigurationException | SAXException | IOException exp){
            batchConverterLogHandler.addReportMessage("Exception while loading graph: " + exp);
            throw new ImportException(exp);
        }
        // The version is fixed at "1.0" rather than read from the file, so the manager always
        // resolves the importer for that version.
        final VersionImporter<List<mxPage>> importer = _versionImporterManager.getVersionImporter(createVersion("1.0"));
        return importer.importDiagram(graph, transformerOptions);
    }

    /**
     * Wraps NumericVersion.create so that any runtime failure while parsing the string is logged
     * and reported as an ImportVersionException carrying VersionConstants.UNKNOWN, keeping to the
     * method's checked contract.
     */
    private Version createVersion(String version) throws ImportVersionException {
        try {
            return NumericVersion.create(version);
        } catch (RuntimeException rex) {
            batchConverterLogHandler.addReportMessage("Exception while creating version: " + rex);
            throw new ImportVersionException(VersionConstants.UNKNOWN);
        }
    }
}
