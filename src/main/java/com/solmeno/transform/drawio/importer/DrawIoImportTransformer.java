/*
 * Turns a draw.io input stream into a Diagram in two stages. The inherited loadGraph first parses
 * the stream into a list of mxPage objects, and DiagramBuilder.build then converts those pages
 * into the Diagram. A failure in either stage is written to the shared batch report log and
 * rethrown as ImportException, so callers deal with one exception type. The full version range
 * from VersionConstants is advertised for the version manager that registers this class.
 */
package com.solmeno.transform.drawio.importer;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.drawio.builders.DiagramBuilder;
import com.solmeno.transform.drawio.mxgraph.mxPage;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DrawIoImportTransformer
		extends DrawIoTransformer
		implements VersionImporter<List<mxPage>>
{
	static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

	public Diagram importDiagram(InputStream inputStream, TransformerOptions transformerOptions)
			throws ImportVersionException, ImportException
	{
		try {
			final List<mxPage> graph = loadGraph(inputStream);
			return importDiagram(graph, transformerOptions);
		} catch (StackOverflowError e) {
			batchConverterLogHandler.addReportMessage("Failed to load the drawio diagram. Please correct the drawio file before importing again. " + e);
			throw new ImportException("Failed to import the diagram. Please correct the drawio file before importing again.");
		}catch (ParserConfigurationException | SAXException | IOException e){
			batchConverterLogHandler.addReportMessage("Exception while loading graph: " + e);
			throw new ImportException(e);
		}
	}

	@Override
	public Diagram importDiagram(List<mxPage> graph, TransformerOptions transformerOptions)
			throws ImportException
	{
		try {
			return DiagramBuilder.build(graph);
		} catch (Exception ex) {
			batchConverterLogHandler.addReportMessage("Exception while building diagram: " + ex);
			throw new ImportException(ex);
		}
	}


	@Override
	public Version getMinimumSupportedVersion() {
		return VersionConstants.MIN;
	}

	@Override
	public Version getMaximumSupportedVersion() {
		return VersionConstants.MAX;
	}

}
