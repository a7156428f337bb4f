/*
 * Runs draw.io input through StandardTransformerService into GON JSON, GXML and SVG and checks the
 * result. convert performs one transform in memory, while toGon, object and texts pick GON objects
 * by id and strip the markup from their html values, so the assertions compare plain label text.
 * Inputs come from /drawio test resources, or from small mxGraphModel strings built inline for
 * single cases such as free text cells, UserObject placeholders, HTML entries and lifeline
 * messages.
 */
package com.solmeno.transform.drawio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.util.mime.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class DrawIoImporterTest {

    /**
     * Each call uses a new service, closes the input even when the transform fails, and decodes
     * the output as UTF-8.
     */
    private static String convert(InputStream in, MimeType to) throws Exception {
        StandardTransformerService service = new StandardTransformerService();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = in) {
            service.transform(input, MimeType.APPLICATION_DRAWIO, out, to);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JsonNode toGon(String resource) throws Exception {
        return new ObjectMapper().readTree(convert(DrawIoImporterTest.class.getResourceAsStream("/drawio/" + resource), MimeType.SOLMENO_JSON));
    }

    /**
     * Only the top-level stage.objects are searched. path() yields missing nodes instead of null,
     * so an absent stage gives an empty loop and a null result.
     */
    private static JsonNode object(JsonNode gon, String id) {
        for (JsonNode node : gon.path("stage").path("objects")) {
            if (id.equals(node.path("id").asText())) {
                return node;
            }
        }
        return null;
    }

    private static List<String> texts(JsonNode node) {
        List<String> texts = new ArrayList<>();
        // findValues collects every html field at any depth below the node, children included, in
        // document order; the regex drops the tags, so <p>Start</p> becomes Start.
        node.findValues("html").forEach(html -> texts.add(html.asText().replaceAll("<[^>]*>", "")));
        return texts;
    }

    /**
     * Runs once for the uncompressed file and once for the compressed one, so both decoding paths
     * must yield the same diagram.
     */
    @ParameterizedTest
    @ValueSource(strings = {"two-shapes-uncompressed.drawio", "two-shapes-compressed.drawio"})
    void twoShapesAndAConnectorConvertToGonAndGxml(String file) throws Exception {
        JsonNode gon = toGon(file);
        // The draw.io cell ids become the GON object ids.
        JsonNode start = object(gon, "box-a"), end = object(gon, "box-b"), edge = object(gon, "edge-1");
        assertNotNull(start);
        assertNotNull(end);
        assertNotNull(edge);
        assertEquals(List.of("Start"), texts(start));
        assertEquals(List.of("End"), texts(end));
        assertEquals(List.of("goes to"), texts(edge));
        // findValue looks inside whatever constraint wrapper sits under startConstraint, so only
        // the node id is pinned down.
        assertEquals("box-a", edge.path("constraints").path("startConstraint").findValue("nodeId").asText());
        assertEquals("box-b", edge.path("constraints").path("endConstraint").findValue("nodeId").asText());

        String gxml = convert(DrawIoImporterTest.class.getResourceAsStream("/drawio/" + file), MimeType.SOLMENO_XML);
        // The GXML is parsed so that attributes can be read per element instead of by string
        // search.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(gxml)));
        // box-a is the edge's source, so its connection is of type start, and box-b, the target,
        // gets end.
        assertEquals("start", connline(doc, "box-a", "Start"));
        assertEquals("end", connline(doc, "box-b", "End"));
        assertTrue(gxml.contains("goes to"));
        // the label's box spans its line, so it gets no backing width, which would hide the line
        assertFalse(gxml.contains(" tw=\""), gxml);
        assertTrue(gxml.contains("class=\"round_rect\""), gxml);
    }

    /** The type of the GXML shape's connection to edge-1, after checking the shape's text. */
    private static String connline(Document doc, String shapeId, String text) {
        NodeList objects = doc.getElementsByTagName("object");
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            if (shapeId.equals(object.getAttribute("shp_id"))) {
                // The text content holds markup, so the label is matched between > and < and does
                // not match inside a longer word.
                assertTrue(object.getElementsByTagName("text").item(0).getTextContent().contains(">" + text + "<"));
                Element connline = (Element) object.getElementsByTagName("connline").item(0);
                assertEquals("edge-1", connline.getAttribute("ln_id"));
                return connline.getAttribute("type");
            }
        }
        // Null when no object has the id, which makes the caller's assertEquals fail.
        return null;
    }

    @Test
    void twoCompressedPagesGiveTwoLayersAndTheNote() throws Exception {
        JsonNode gon = toGon("two-pages-compressed.drawio");
        JsonNode layers = gon.path("stage").path("layers");
        // Each compressed page becomes its own layer, and the two layers get different guids.
        assertEquals(2, layers.size());
        assertNotEquals(layers.get(0).path("guid").asText(), layers.get(1).path("guid").asText());
        JsonNode objects = gon.path("stage").path("objects");
        assertEquals(7, objects.size());
        // The conversion note is the object at index 0, ahead of the content of both pages.
        assertTrue(texts(objects.get(0)).get(0).contains("converted to a layer"));
        // Objects of the second page carry the guid of the second layer.
        assertEquals(layers.get(1).path("guid").asText(), object(gon, "p2-a").path("layerId").asText());
    }

    @Test
    void everyLabelOfEveryPageReachesTheSvg() throws Exception {
        String svg = convert(DrawIoImporterTest.class.getResourceAsStream("/drawio/two-pages-compressed.drawio"), MimeType.IMAGE_SVG);
        // Labels from both pages and the note must all be drawn, not only the labels of the first
        // page.
        for (String label : List.of(">Start<", ">End<", ">Second page<", ">goes to<", "converted to a layer")) {
            assertTrue(svg.contains(label), label + " in " + svg);
        }
        // split gives one more piece than there are matches, so minus one counts how often this
        // exact path appears; two are expected.
        assertEquals(2, svg.split("<path d='M0.0,0.0 L159.0,0.0 '").length - 1, svg);
        // the multi-page note is drawn as its rectangle, not as a missing-shape placeholder
        assertTrue(svg.contains("fill=\"#fff8c4\""), svg);

        // A free text cell whose escaped value decodes to Free <b>text</b>; the bold word has to
        // end up as its own text element.
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + "<mxCell id=\"t\" value=\"Free &lt;b&gt;text&lt;/b&gt;\" style=\"text;html=1;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"10\" width=\"100\" height=\"30\" as=\"geometry\"/></mxCell>"
                + "</root></mxGraphModel>";
        svg = convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.IMAGE_SVG);
        assertTrue(svg.contains(">Free <") && svg.contains(">text<"), svg);
    }

    @Test
    void bareMxGraphModelRootImports() throws Exception {
        // A file with mxGraphModel as its root imports to three objects, and the label of box-b
        // stays intact.
        JsonNode gon = toGon("bare-mxGraphModel.xml");
        assertEquals(3, gon.path("stage").path("objects").size());
        assertEquals(List.of("End"), texts(object(gon, "box-b")));
    }

    @Test
    void emptyLabelTextCellImports() throws Exception {
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + "<mxCell id=\"t\" value=\"\" style=\"text;html=1;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"10\" width=\"40\" height=\"20\" as=\"geometry\"/></mxCell>"
                + "<mxCell id=\"r\" value=\"kept\" style=\"rounded=0;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"50\" width=\"40\" height=\"20\" as=\"geometry\"/></mxCell>"
                + "</root></mxGraphModel>";
        JsonNode gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        // The text cell with an empty value yields no object, and cells 0 and 1 never become
        // objects, so only r remains.
        assertEquals(1, gon.path("stage").path("objects").size());
        assertEquals(List.of("kept"), texts(object(gon, "r")));
    }

    @Test
    void edgeToAFreeTextCellConnects() throws Exception {
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + "<mxCell id=\"r\" value=\"box\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"10\" width=\"40\" height=\"20\" as=\"geometry\"/></mxCell>"
                + "<mxCell id=\"t\" value=\"note\" style=\"text;html=1;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"110\" y=\"10\" width=\"40\" height=\"20\" as=\"geometry\"/></mxCell>"
                + "<mxCell id=\"e\" edge=\"1\" parent=\"1\" source=\"r\" target=\"t\"><mxGeometry relative=\"1\" as=\"geometry\"/></mxCell>"
                + "</root></mxGraphModel>";
        JsonNode gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        assertEquals(List.of("note"), texts(object(gon, "t")));
        // The end constraint names the text cell, so a free text cell can be the target of an
        // edge.
        assertEquals("t", object(gon, "e").path("constraints").path("endConstraint").findValue("nodeId").asText());
    }

    @Test
    void htmlCellWithACommentStacksItsEntries() throws Exception {
        // The value decodes to Person<hr>+ name<!-- x --><hr>+ age: three entries split at <hr>,
        // with an HTML comment inside the second.
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + "<mxCell id=\"c\" value=\"Person&lt;hr&gt;+ name&lt;!-- x --&gt;&lt;hr&gt;+ age\" style=\"rounded=0;whiteSpace=wrap;html=1;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"10\" width=\"160\" height=\"150\" as=\"geometry\"/></mxCell>"
                + "</root></mxGraphModel>";
        JsonNode gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        List<Double> ys = new ArrayList<>();
        gon.findParents("id").stream().filter(n -> "c".equals(n.path("id").asText())).findFirst().get()
                .path("children").forEach(child -> ys.add(child.path("y").asDouble()));
        // Exactly three children at increasing y show that the comment neither ended the parsing
        // nor added an entry.
        assertEquals(List.of(0.0, 30.0, 90.0), ys);

        // element entries are wrapped in a rectangle, and each text fills its wrapper
        gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.replace("+ name&lt;!-- x --&gt;", "&lt;p&gt;+ name&lt;/p&gt;")
                .replace("+ age", "&lt;p&gt;+ age&lt;/p&gt;").getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        // Child 2 is the third entry, + age, which is now a <p> element and so gets a wrapper
        // rectangle.
        JsonNode wrapper = gon.findParents("id").stream().filter(n -> "c".equals(n.path("id").asText())).findFirst().get().path("children").get(2);
        assertEquals(90.0, wrapper.path("y").asDouble());
        // The text has the same height as the wrapper it fills.
        assertEquals(wrapper.path("height").asDouble(), wrapper.path("children").get(0).path("height").asDouble());
    }

    @Test
    void userObjectLabelFillsEveryPlaceholder() throws Exception {
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + "<UserObject id=\"u\" label=\"%name% is %age%\" placeholders=\"1\" name=\"Bob\" age=\"42\"><mxCell style=\"rounded=0;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"10\" y=\"10\" width=\"120\" height=\"40\" as=\"geometry\"/></mxCell></UserObject>"
                + "</root></mxGraphModel>";
        JsonNode gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        // placeholders=1 fills %name% and %age% from the UserObject's own attributes, and the
        // object takes the UserObject's id u.
        assertEquals(List.of("Bob is 42"), texts(object(gon, "u")));
    }

    @Test
    void messageBetweenLifelinesWithoutPointsRunsAtTheirMiddle() throws Exception {
        // Template for a 100 by 300 lifeline at y 40; only the id, the label and x change.
        String lifeline = "<mxCell id=\"%s\" value=\"%s\" style=\"shape=umlLifeline;perimeter=lifelinePerimeter;\" vertex=\"1\" parent=\"1\"><mxGeometry x=\"%d\" y=\"40\" width=\"100\" height=\"300\" as=\"geometry\"/></mxCell>";
        // Lifelines a and b at x 40 and 240, with a message from a to b that has no waypoints.
        String xml = "<mxGraphModel><root><mxCell id=\"0\"/><mxCell id=\"1\" parent=\"0\"/>"
                + String.format(lifeline, "a", "A", 40) + String.format(lifeline, "b", "B", 240)
                + "<mxCell id=\"e\" value=\"call\" style=\"html=1;endArrow=block;\" edge=\"1\" parent=\"1\" source=\"a\" target=\"b\"><mxGeometry relative=\"1\" as=\"geometry\"/></mxCell>"
                + "</root></mxGraphModel>";
        JsonNode gon = new ObjectMapper().readTree(convert(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), MimeType.SOLMENO_JSON));
        // Finds the object whose first child has id a; its y is the reference point for the
        // message.
        JsonNode a = gon.findParents("id").stream().filter(n -> "a".equals(n.path("children").path(0).path("id").asText())).findFirst().get();
        JsonNode message = object(gon, "e");
        assertEquals(0.0, message.path("height").asDouble());
        // Half of the lifeline's 300 height: the message is a flat line of height 0 at the
        // lifeline's top plus 150.
        assertEquals(a.path("y").asDouble() + 150, message.path("y").asDouble());
    }
}
