/*
 * Tests the GON JSON importer and exporter of StandardTransformerService on resource files and on
 * small inline documents. importGon and exportGon get the transformers by MIME type, so a test can
 * check the Diagram model between the two steps, and node finds an object by id or fails the test.
 * The cases cover a full round trip, resource sources, version 2 pages, version errors, URL and
 * HTML sanitising in a GON to GON transform, a uid without dots, and text paragraphs split at line
 * breaks.
 */
package com.solmeno.transform.gon;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextParagraph;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.gon.document.v1.DataLinkingSourceObject;
import com.solmeno.transform.gon.document.v1.ResourceSourceType;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.util.mime.MimeType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class GonTransformTest {

    /**
     * Holds no per-test state; it parses the exported bytes and compares trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * JUnit 5 creates a new instance per test method by default, so each test gets its own
     * service.
     */
    private final StandardTransformerService service = new StandardTransformerService();

    private static InputStream resource(String name) {
        return GonTransformTest.class.getResourceAsStream("/gon/" + name);
    }

    private Diagram importGon(InputStream in) throws Exception {
        // The cast relies on the service returning an ImportTransformer for SOLMENO_JSON, and a
        // new options object means default settings.
        return ((ImportTransformer) service.getImportTransformer(MimeType.SOLMENO_JSON)).importDiagram(in, new TransformerOptions());
    }

    private JsonNode exportGon(Diagram diagram) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ((ExportTransformer) service.getExportTransformer(MimeType.SOLMENO_JSON)).exportDiagram(diagram, out, new TransformerOptions());
        return JSON.readTree(out.toByteArray());
    }

    private static JsonNode node(JsonNode nodes, String id) {
        for (JsonNode node : nodes) {
            if (id.equals(node.get("id").asText())) {
                return node;
            }
        }
        // fail always throws; the return statement only satisfies the compiler.
        return fail("no node " + id + " in " + nodes);
    }

    @Test
    void roundTripKeepsNodesShapesTextLinesLayersAndResources() throws Exception {
        Diagram diagram = importGon(resource("basic-v1.gon"));

        // child "2" sits at (10,5) inside its parent's corner (20,20): world corner (30,25)
        Node child = diagram.getGraphicNodeById("2");
        // The world transform already includes the parent's offset, so adding the local box
        // minimum gives the corner in world space.
        Point corner = child.getWorldTransform().getPosition().add(child.getBoundingBox().getMin());
        assertEquals(30.0, corner.getX().getValue(Unit.pixel), 1e-9);
        assertEquals(25.0, corner.getY().getValue(Unit.pixel), 1e-9);

        JsonNode gon = exportGon(diagram);
        // The exporter writes GON version 1.3.
        assertEquals("1.3", gon.get("version").asText());
        JsonNode stage = gon.get("stage");
        JsonNode objects = stage.get("objects");
        assertEquals(4, objects.size());
        // nodeIndex is 7, which is above the highest node id seen here, 6.
        assertEquals(7, stage.get("nodeIndex").asInt());

        JsonNode shapeNode = node(objects, "1");
        JsonNode shape = shapeNode.get("graphic").get("Shape");
        assertEquals("com.solmeno.stencil.rectangle", shape.get("tid").asText());
        // The colour is lowercased, so the case of the hex digits does not matter.
        assertEquals("#ffcc00", shape.get("fillColor").asText().toLowerCase());
        assertEquals(2.0, shape.get("strokeWidth").asDouble());
        assertEquals("https://example.com/", shapeNode.get("linkMap").get(0).get("url").asText());
        assertEquals("layer-0", shapeNode.get("layerId").asText());

        JsonNode text = node(shapeNode.get("children"), "2");
        assertEquals(10.0, text.get("x").asDouble());
        assertEquals(5.0, text.get("y").asDouble());
        assertTrue(text.get("graphic").get("Text").get("html").asText().contains("Hello GON"));
        assertEquals("none", text.get("graphic").get("Text").get("hposition").asText()); // absent: the style's default

        JsonNode ellipse = node(objects, "3");
        // An unfilled ellipse exports its fill as the word none instead of a colour.
        assertEquals("none", ellipse.get("graphic").get("Shape").get("fillColor").asText());
        // Constraints nest: constraints.constraints is a list of tagged wrappers, each named after
        // its constraint class.
        assertEquals(80, ellipse.get("constraints").get("constraints").get(0).get("MinWidthConstraint").get("width").asInt());

        JsonNode lineNode = node(objects, "4");
        JsonNode line = lineNode.get("graphic").get("Line");
        assertEquals(0, line.get("startArrow").asInt());
        assertEquals(1, line.get("endArrow").asInt());
        assertEquals("8.0,2.0", line.get("dashStyle").asText());
        // The path is compared as JSON text, so the point order and the decimal form are checked
        // exactly.
        assertEquals("[[0.0,10.0],[120.0,10.0]]", line.get("controlPath").toString());
        JsonNode constraints = lineNode.get("constraints");
        assertEquals("1", constraints.get("startConstraint").get("StartPositionConstraint").get("nodeId").asText());
        assertEquals("3", constraints.get("endConstraint").get("EndPositionConstraint").get("nodeId").asText());
        // The start end uses the StartPositionConstraint wrapper, not the generic
        // PositionConstraint.
        assertNull(constraints.get("startConstraint").get("PositionConstraint"));

        JsonNode group = node(objects, "5");
        // The group keeps the uid of the basic library's group entry.
        assertEquals("com.solmeno.shape.basic.basic_v1.default.group", group.get("uid").asText());
        assertTrue(node(group.get("children"), "6").get("graphic").get("Text").get("html").asText().contains("grouped text"));

        JsonNode layer = stage.get("layers").get(0);
        assertEquals("layer-0", layer.get("guid").asText());
        assertEquals("Layer 0", layer.get("name").asText());
        assertTrue(layer.get("visible").asBoolean());

        JsonNode resources = gon.get("embeddedResources");
        assertEquals(1, resources.get("index").asInt());
        assertEquals("0", resources.get("resources").get(0).get("id").asText());
        assertEquals("image/svg+xml", resources.get("resources").get(0).get("mimeType").asText());
        assertTrue(resources.get("resources").get(0).get("data").asText().startsWith("<svg"));
        assertEquals("GON sample", gon.get("metadata").get("title").asText());

        // what the exporter writes reads back in
        Diagram again = importGon(new ByteArrayInputStream(JSON.writeValueAsBytes(gon)));
        // Only top-level nodes are counted, so there are four again, and node 6 inside the group
        // is still found by id.
        assertEquals(4, again.getNodes().size());
        assertInstanceOf(TextGraphic.class, again.getGraphicNodeById("6").getGraphic());
        // On re-import the line's start is resolved to the node object with id 1, not kept as a
        // bare id.
        assertEquals("1", ((com.solmeno.transform.diagram.graphic.LineGraphic) again.getGraphicNodeById("4").getGraphic())
                .getStartConnectionNode().getId());
    }

    @Test
    void mermaidAndCsvResourceSourcesSurviveRoundTrip() throws Exception {
        Diagram diagram = importGon(resource("csv-resource.gon"));
        // Resources keep their file order: the mermaid one at index 0 and the csv one at index 1.
        EmbeddedGraphic mermaid = diagram.getEmbeddedResources().getResources().get(0);
        EmbeddedGraphic csv = diagram.getEmbeddedResources().getResources().get(1);
        assertEquals(ResourceSourceType.MERMAID, mermaid.getSourceType());
        assertEquals("graph TD; A-->B", mermaid.getSource());
        // A csv source is read as a structured DataLinkingSourceObject, while the mermaid source
        // stays a plain string.
        assertInstanceOf(DataLinkingSourceObject.class, csv.getSource());

        JsonNode resources = exportGon(diagram).get("embeddedResources").get("resources");
        // Source types are written in lower case.
        assertEquals("mermaid", resources.get(0).get("sourceType").asText());
        assertEquals("csv", resources.get(1).get("sourceType").asText());
        assertEquals("data.csv", resources.get(1).get("source").get("fileName").asText());
    }

    @Test
    void importsVersion2PagesInPageOrder() throws Exception {
        Diagram diagram = importGon(resource("pages-v2.gon"));
        // Two pages give two top-level nodes, in page order.
        assertEquals(2, diagram.getNodes().size());
        assertEquals("1", diagram.getNodes().get(0).getId());
        assertInstanceOf(ShapeGraphic.class, ((GraphicNode) diagram.getNodes().get(0)).getGraphic());
        assertEquals("2", diagram.getNodes().get(1).getId());
        assertInstanceOf(TextGraphic.class, ((GraphicNode) diagram.getNodes().get(1)).getGraphic());
    }

    @Test
    void rejectsUnsupportedOrMalformedVersion() {
        // Version 3.0 makes the full transform fail with ImportVersionException.
        assertThrows(ImportVersionException.class, () -> service.transform(
                new ByteArrayInputStream("{\"version\":\"3.0\",\"stage\":{\"objects\":[]}}".getBytes(StandardCharsets.UTF_8)),
                MimeType.SOLMENO_JSON, new ByteArrayOutputStream(), MimeType.SOLMENO_XML));

        // A number in place of the version string throws ImportException.
        assertThrows(ImportException.class, () -> importGon(
                new ByteArrayInputStream("{\"version\":1.3,\"stage\":{\"objects\":[]}}".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void directTransformerReplacesUnsafeUrlsAndHtmlAndKeepsTheRest() throws Exception {
        // The input is read twice, once as the baseline and once streamed through the service.
        JsonNode input = JSON.readTree(resource("sanitize-direct.gon"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.transform(resource("sanitize-direct.gon"), MimeType.SOLMENO_JSON, out, MimeType.SOLMENO_JSON, new TransformerOptions());
        JsonNode output = JSON.readTree(out.toByteArray());

        // The expected output is the input with only the unsafe values replaced, so any other
        // change breaks the equality.
        ObjectNode expected = input.deepCopy();
        JsonNode shapeNode = expected.get("stage").get("objects").get(0);
        ((ObjectNode) shapeNode.get("linkMap").get(0)).put("url", "about:blank");
        ((ObjectNode) shapeNode.get("children").get(0).get("graphic").get("Text"))
                .put("html", "<p>safe link <a href=\"http://example.com/\" rel=\"nofollow\">ok</a></p>");
        ((ObjectNode) expected.get("stage").get("objects").get(1).get("graphic").get("Link")).put("href", "about:blank");
        assertEquals(expected, output);

        // the html policy takes its url protocols from the options
        TransformerOptions httpsOnly = new TransformerOptions();
        // With https as the only allowed protocol, the http anchor is removed and its text is
        // kept.
        httpsOnly.setAllowedUrlProtocols("https");
        out.reset();
        service.transform(resource("sanitize-direct.gon"), MimeType.SOLMENO_JSON, out, MimeType.SOLMENO_JSON, httpsOnly);
        assertEquals("<p>safe link ok</p>", JSON.readTree(out.toByteArray()).get("stage").get("objects").get(0)
                .get("children").get(0).get("graphic").get("Text").get("html").asText());
    }

    private Diagram importObjects(String objects) throws Exception {
        // Wraps the given objects in a minimal version 1.3 stage.
        return importGon(new ByteArrayInputStream(("{\"version\":\"1.3\",\"stage\":{\"objects\":[" + objects + "]}}").getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void shapeWithADotlessUidImportsAsMissingGraphic() throws Exception {
        // The uid has no dot, and the node imports as a MissingGraphic even though its tid names a
        // rectangle stencil.
        Diagram diagram = importObjects("{\"id\":\"1\",\"uid\":\"rectangle\",\"x\":0,\"y\":0,\"width\":10,\"height\":10,\"order\":1,"
                + "\"graphic\":{\"type\":\"Shape\",\"Shape\":{\"tid\":\"com.solmeno.stencil.rectangle\"}}}");
        assertInstanceOf(MissingGraphic.class, diagram.getGraphicNodeById("1").getGraphic());
    }

    @Test
    void lineBreakBeforeASpanStartsANewParagraph() throws Exception {
        // The <br> before the coloured span ends the first paragraph, giving the paragraphs text
        // and more.
        Diagram diagram = importObjects("{\"id\":\"2\",\"x\":0,\"y\":0,\"width\":100,\"height\":50,\"order\":1,"
                + "\"graphic\":{\"type\":\"Text\",\"Text\":{\"html\":\"<p>text<br><span style=\\\"color:#ff0000;\\\">more</span></p>\"}}}");
        List<TextParagraph> paragraphs = ((TextGraphic) diagram.getGraphicNodeById("2").getGraphic()).getParagraphs();
        // TextParagraph.toString serves as each paragraph's plain text here.
        assertEquals(List.of("text", "more"), paragraphs.stream().map(TextParagraph::toString).collect(Collectors.toList()));
    }
}
