/*
 * Turns Mermaid graph JSON into a Diagram. The stream entry point loads the JSON through the
 * inherited loader and passes it to the JsonObject entry point. That method reads
 * graph.diagramType, picks a builder for that type and hands it the inner graph object. Flowchart
 * and class variants go to the graphlib builder and sequence diagrams go to the sequence builder,
 * while any other type fails. Failures in either entry point reach the caller as ImportException.
 */
package com.solmeno.transform.mermaid.importer;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.mermaid.builders.DiagramBuilder;
import com.solmeno.transform.mermaid.builders.graphLib.MermaidGraphLibDiagramBuilder;
import com.solmeno.transform.mermaid.builders.sequenceDiagram.SequenceDiagramBuilder;
import com.google.gson.JsonObject;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MermaidImportTransformer extends MermaidTransformer implements VersionImporter<JsonObject> {
    private static final Logger log = LoggerFactory.getLogger(MermaidImportTransformer.class);

    public Diagram importDiagram(InputStream stream, TransformerOptions options) throws ImportVersionException, ImportException {
        try {
            log.info("fetching mermaid graph JSON from input stream");
            // Any exception from loading or building is logged and wrapped once more in a new
            // ImportException, including an ImportException already thrown by the inner call.
            return importDiagram(loadGraph(stream), options);
        } catch (Exception e) {
            log.error("converting mermaid diagram failed due to " + e.getMessage());
            throw new ImportException(e);
        }
    }

    public DiagramBuilder getDiagramBuilder(final String diagramType) throws ImportException {
        DiagramBuilder diagramBuilder = null;
        // An empty type is rejected before the switch; a null type would throw
        // NullPointerException on isEmpty instead.
        if (diagramType.isEmpty()) {
            throw new ImportException("Empty diagram type is not supported.");
        }
        switch (diagramType) {
            // Flowchart and class diagram types share the graphlib based builder.
            case "flowchart":
            case "classDiagram":
            case "class":
            case "flowchart-v2":
            case "flowchart-elk":
                return new MermaidGraphLibDiagramBuilder();
            case "sequence":
                return new SequenceDiagramBuilder();
            default:
                throw new ImportException(diagramType + " is not supported yet for solmeno conversion");
        }
    }

    @Override
    public Diagram importDiagram(JsonObject graph, TransformerOptions options) throws ImportException {
        try {
            // Expects the top-level object to hold a "graph" object with a string "diagramType";
            // if a member is missing this throws, and the catch wraps it.
            String diagramType = graph.getAsJsonObject("graph").get("diagramType").getAsString();
            DiagramBuilder diagramBuilder = getDiagramBuilder(diagramType);
            log.info(String.format("Diagram builder fetched successfully for mermaid diagram type : %s", diagramType));
            // Only the inner graph object reaches the builder, not the outer wrapper.
            return diagramBuilder.build(graph.getAsJsonObject("graph"));
        } catch (Exception ex) {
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
