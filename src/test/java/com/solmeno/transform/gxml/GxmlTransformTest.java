/*
 * Runs the GXML conversions end to end: import, export, GXML to GXML, GON in both directions and
 * the HTML map. Most tests go through StandardTransformerService via the transform helper, which
 * converts bytes between two MIME types and returns UTF-8 text. The round-trip test instead calls
 * GxmlImportTransformer and GxmlExportTransformer directly, sharing one options object that
 * carries a warning handler and an image handler. Outputs are parsed back into a DOM and queried
 * by XPath through nodes and element. assertNoMissingShapes then walks every warning the handler
 * collected.
 */
package com.solmeno.transform.gxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.image.DefaultImageHandler;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.xml.DOMUtil;
import com.solmeno.transform.warnings.StandardWarningHandler;
import com.solmeno.transform.warnings.types.PathNotFoundWarning;
import com.solmeno.transform.warnings.types.Warning;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** GXML jobs of 001: import, export, gxml to gxml, GON both ways and the HTML map. */
class GxmlTransformTest {

    /**
     * Reuses the other class's payload, so both classes compare against one value.
     */
    static final String DOT = Gxml3AndImageMapTest.DOT;

    /**
     * Returns raw bytes rather than a String, because the service and the importer read from an
     * InputStream.
     */
    static byte[] resource(String name) throws Exception {
        try (InputStream in = GxmlTransformTest.class.getResourceAsStream("/gxml/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Builds a new service on each call, so no registration or state carries over between
     * conversions. The output is decoded as UTF-8.
     */
    static String transform(byte[] input, MimeType from, MimeType to, TransformerOptions options) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardTransformerService().transform(new ByteArrayInputStream(input), from, out, to, options);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Evaluates the XPath and returns every match as a NodeList.
     */
    static NodeList nodes(Document document, String xpath) {
        return (NodeList) DOMUtil.executeXPath(document, xpath, XPathConstants.NODESET);
    }

    /**
     * NODE evaluation returns the first match, or null when nothing matches, so a wrong path fails
     * later at the attribute read.
     */
    static Element element(Document document, String xpath) {
        return (Element) DOMUtil.executeXPath(document, xpath, XPathConstants.NODE);
    }

    /**
     * Merges global warnings with every element's warning list. It fails on the first
     * PathNotFoundWarning, using its message as the failure text; other warning types pass.
     */
    static void assertNoMissingShapes(StandardWarningHandler warnings) {
        List<Warning> all = new ArrayList<>(warnings.getGlobalWarnings());
        warnings.getElementWarnings().values().forEach(all::addAll);
        for (Warning warning : all) {
            assertFalse(warning instanceof PathNotFoundWarning, warning.getMessage());
        }
    }

    /** Checks the basic shapes of roundtrip.gxml came back as themselves. */
    static void assertBasicShapes(Document out) {
        // Export writes version 3.0 even though the source is a 2.0 stage.
        assertEquals("3.0", out.getDocumentElement().getAttribute("version"));
        // Shapes are looked up by their shp_id and lines by their ln_id, which keep the ids of the
        // source file.
        Element rectangle = element(out, "//object[@shp_id='1']");
        assertEquals("rectangle", rectangle.getAttribute("class"));
        assertEquals("com.solmeno.basic", rectangle.getAttribute("libraryid"));
        assertTrue(rectangle.getTextContent().contains("Start"));
        assertEquals("ellipse", element(out, "//object[@shp_id='2']").getAttribute("class"));
        assertTrue(element(out, "//object[@shp_id='4']/text").getTextContent().contains("Note"));
        assertEquals("text_shape", element(out, "//object[@shp_id='4']").getAttribute("class"));

        Element line = element(out, "//object[@ln_id='3']");
        assertEquals("TheStraightLine", line.getAttribute("class"));
        assertEquals("1", line.getAttribute("beginStyle"));
        assertEquals("2", line.getAttribute("endStyle"));
        assertEquals("start", element(out, "//object[@shp_id='1']/connlines/connline[@ln_id='3']").getAttribute("type"));
        assertEquals("end", element(out, "//object[@shp_id='2']/connlines/connline[@ln_id='3']").getAttribute("type"));
    }

    @Test
    void gxmlToDiagramToGxmlKeepsShapesTextLinesAndImages() throws Exception {
        StandardWarningHandler warnings = new StandardWarningHandler();
        TransformerOptions options = new TransformerOptions();
        options.setWarningHandler(warnings);
        // The same options object is reused for export, so warnings from both steps collect in one
        // handler.
        options.setImageHandler(DefaultImageHandler.getInstance());

        Diagram diagram = new GxmlImportTransformer().importDiagram(new ByteArrayInputStream(resource("roundtrip.gxml")), options);
        // Node 3 is the line. Its connection ends must resolve to nodes 1 and 2, and both of its
        // end graphics must be set.
        LineGraphic line = (LineGraphic) diagram.getGraphicNodeById("3").getGraphic();
        assertEquals("1", line.getStartConnectionNode().getId());
        assertEquals("2", line.getEndConnectionNode().getId());
        assertNotNull(line.getStartGraphic());
        assertNotNull(line.getEndGraphic());
        GraphicNode image = diagram.getGraphicNodeById("5");
        assertTrue(image.getGraphic() instanceof ImageGraphic, String.valueOf(image.getGraphic()));
        // The text link of shape 1 becomes a Diagram text link, which export turns back into a
        // link element checked below.
        assertEquals("https://example.com/start", diagram.getGraphicNodeById("1").getTextLinks().get(0).getUrl());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new GxmlExportTransformer().exportDiagram(diagram, out, options);
        Document document = DOMUtil.toDocument(out.toString(StandardCharsets.UTF_8));

        assertBasicShapes(document);
        assertEquals("10,10,110,50", element(document, "//object[@shp_id='1']/link").getAttribute("coords"));
        Element imageObject = element(document, "//object[@shp_id='5']");
        assertEquals("SolmenoImageShape", imageObject.getAttribute("class"));
        // The resource is located by the id the image object points to, so this also proves the
        // two are linked.
        Element resource = element(document, "/stage/embeddedResources/embeddedResource[@id='"
            + imageObject.getAttribute("embeddedResourceId") + "']");
        assertEquals("data:image/png;base64," + DOT, resource.getAttribute("imageData"));
        assertNoMissingShapes(warnings);
    }

    @Test
    void gxmlToGonAndBack() throws Exception {
        TransformerOptions options = new TransformerOptions();
        // GON names shapes by full uid strings, checked here as substrings of the raw output.
        String gon = transform(resource("roundtrip.gxml"), MimeType.SOLMENO_XML, MimeType.SOLMENO_JSON, options);
        assertTrue(gon.contains("com.solmeno.shape.basic.basic_v1.default.rectangle"));
        assertTrue(gon.contains("com.solmeno.shape.basic.basic_v1.default.ellipse"));

        StandardWarningHandler warnings = new StandardWarningHandler();
        // A fresh options object with a warning handler; only the GON-to-GXML step is checked for
        // missing shapes.
        options = new TransformerOptions();
        options.setWarningHandler(warnings);
        String gxml = transform(gon.getBytes(StandardCharsets.UTF_8), MimeType.SOLMENO_JSON, MimeType.SOLMENO_XML, options);
        Document document = DOMUtil.toDocument(gxml);
        assertEquals(1, nodes(document, "//object[@class='rectangle']").getLength(), gxml);
        assertEquals(1, nodes(document, "//object[@class='ellipse']").getLength(), gxml);
        assertEquals(1, nodes(document, "//object[@class='TheStraightLine']").getLength(), gxml);
        // Counting the embeddedResourceId attribute instead of the object proves the image still
        // refers to a resource after two conversions.
        assertEquals(1, nodes(document, "//object[@class='SolmenoImageShape']/@embeddedResourceId").getLength(), gxml);
        assertTrue(gxml.contains("Note"), gxml);
        assertNoMissingShapes(warnings);
    }

    @Test
    void gxmlToGxmlStoresImageAsEmbeddedResource() throws Exception {
        // The same MIME type on both sides. The assertions expect the image to be embedded under
        // its filename as id, and the root version to stay 2.0.
        String gxml = transform(resource("gxml3-upgrade-input.gxml"), MimeType.SOLMENO_XML, MimeType.SOLMENO_XML, new TransformerOptions());
        Document document = DOMUtil.toDocument(gxml);

        Element image = element(document, "//object[@class='SolmenoImageShape']");
        assertEquals("dot.png", image.getAttribute("embeddedResourceId"));
        assertEquals("data:image/png;base64," + DOT,
            element(document, "/stage/embeddedResources/embeddedResource[@id='dot.png']").getAttribute("imageData"));
        assertEquals("2.0", document.getDocumentElement().getAttribute("version"));
    }

    @Test
    void htmlMapScalesTextLinks() throws Exception {
        TransformerOptions options = new TransformerOptions();
        // map-name becomes the name attribute of the map root. map-scale 2.0 turns the rectangle
        // 10,10,110,50 into 20,20,220,100.
        options.setProperty("map-name", "m");
        options.setProperty("map-scale", 2.0f);
        String map = transform(resource("roundtrip.gxml"), MimeType.SOLMENO_XML, MimeType.TEXT_HTML_MAP, options);
        Document document = DOMUtil.toDocument(map);

        assertEquals("m", document.getDocumentElement().getAttribute("name"));
        Element area = element(document, "/map/area");
        assertEquals("20,20,220,100", area.getAttribute("coords"));
        assertEquals("https://example.com/start", area.getAttribute("href"));
    }

    @Test
    void unsupportedVersionIsRejected() {
        // A stage declaring version 3.1 must be rejected by the importer with
        // ImportVersionException.
        byte[] input = "<stage version=\"3.1\"><pageObj/></stage>".getBytes(StandardCharsets.UTF_8);
        assertThrows(ImportVersionException.class,
            () -> new GxmlImportTransformer().importDiagram(new ByteArrayInputStream(input), new TransformerOptions()));
    }

    @Test
    void unmappedShapeImportsAsMissingGraphic() throws Exception {
        // replaceFirst changes only the first rectangle class, which the test takes to be shape 1.
        // Shape 2 must still import normally, so one unknown class must not spoil its neighbours.
        String xml = new String(resource("roundtrip.gxml"), StandardCharsets.UTF_8).replaceFirst("class=\"rectangle\"", "class=\"nosuchshape\"");
        Diagram diagram = new GxmlImportTransformer().importDiagram(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new TransformerOptions());
        assertTrue(diagram.getGraphicNodeById("1").getGraphic() instanceof MissingGraphic);
        assertFalse(diagram.getGraphicNodeById("2").getGraphic() instanceof MissingGraphic);
    }

    @Test
    void svgResourceWithOnlyImageDataDoesNotFailTheImport() throws Exception {
        // The only resource is an SVG given solely as imageData. The import must still produce an
        // Image graphic.
        String gxml = "<stage version=\"2.0\"><pageObj width=\"5000\" height=\"5000\" drawingWidth=\"640\" drawingHeight=\"360\" fill=\"0xffffff\"><objects>"
            + "<object class=\"SolmenoImageShape\" libraryid=\"com.solmeno.images\" shp_id=\"5\" order=\"1\" x=\"40\" y=\"40\" width=\"32\" height=\"32\" embeddedResourceId=\"1\" filename=\"dot.svg\" fill=\"0xffffff\" linec=\"0x000000\" linew=\"0\" dshad=\"false\" gradon=\"false\"/>"
            + "</objects></pageObj><embeddedResources><embeddedResource id=\"1\" mimeType=\"image/svg+xml\" "
            + "imageData=\"data:image/svg+xml;base64,PHN2ZyB4bWxucz0naHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmcnIHdpZHRoPScxMCcgaGVpZ2h0PScxMCcvPg==\"/></embeddedResources></stage>";
        String gon = transform(gxml.getBytes(StandardCharsets.UTF_8), MimeType.SOLMENO_XML, MimeType.SOLMENO_JSON, new TransformerOptions());
        assertTrue(gon.contains("\"type\":\"Image\""), gon);
    }

    @Test
    void swimlaneLanesArePlacedUnderTheirHeader() throws Exception {
        // A vertical pool with a 30-unit header and two lanes of width 150, which together match
        // the pool width of 300.
        String gxml = "<stage version=\"2.0\"><pageObj width=\"420\" height=\"260\" fill=\"0xFFFFFF\"><objects>"
            + "<object class=\"SolmenoSwimlaneShape\" order=\"1\" x=\"239\" y=\"160\" width=\"300\" height=\"200\" position=\"vertical\" poolHeight=\"30\" poolWidth=\"0\" laneCount=\"2\" fill=\"0xEEEEEE\" linec=\"0x000000\" linew=\"1\" rot=\"0\">"
            + "<text><![CDATA[<P>Pool</P>]]></text><parts><part width=\"150\"><text><![CDATA[<P>Lane A</P>]]></text></part>"
            + "<part width=\"150\"><text><![CDATA[<P>Lane B</P>]]></text></part></parts></object></objects></pageObj></stage>";
        // The pool is the first stage object in GON. Child 0 is its header, and children 1 and 2
        // are the lanes.
        JsonNode pool = new ObjectMapper().readTree(transform(gxml.getBytes(StandardCharsets.UTF_8), MimeType.SOLMENO_XML, MimeType.SOLMENO_JSON, new TransformerOptions()))
            .path("stage").path("objects").get(0);
        JsonNode header = pool.path("children").get(0);
        // The header's first child must be the node named first in the header's heightInfo.
        assertEquals(header.path("children").get(0).path("id").asText(), header.findValue("heightInfo").get(0).path("id").asText());
        for (int lane = 1; lane <= 2; lane++) {
            // Each lane must be placed by a PositionConstraint whose nodeId is the header's id.
            assertEquals(header.path("id").asText(), pool.path("children").get(lane).findValue("PositionConstraint").path("nodeId").asText());
        }
        // The second lane needs a positive px offset, so it sits beside the first lane instead of
        // on top of it.
        assertTrue(pool.path("children").get(2).findValue("PositionConstraint").path("px").asDouble() > 0);
    }
}
