/*
 * Builds Lucidchart documents in memory and converts them through StandardTransformerService to
 * GON and GXML. The tests cover blocks, lines, groups, swimlanes, SVG path blocks, text escaping
 * and rejected input. The lucid helpers put one page of Groups, Blocks and Lines into a state JSON
 * string stored under "state", optionally inside the document array form. convert registers a
 * LucidchartImporter when the service has none and runs the transform, and toGon parses the result
 * with Jackson. object finds a top-level stage object by id, and texts strips tags from every html
 * value under a node.
 */
package com.solmeno.transform.lucidchart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.lucidchart.importer.LucidchartImporter;
import com.solmeno.transform.util.mime.MimeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LucidchartImporterTest {

    /**
     * Template for a 120 by 60 square block at y 100, filled with x, ZOrder and label. The label
     * is inserted without JSON escaping, so it must not contain quotes or backslashes.
     */
    private static final String BLOCK = "{\"Class\":\"DefaultSquareBlock\",\"Properties\":{\"BoundingBox\":{\"x\":%d,\"y\":100,\"w\":120,\"h\":60},"
            + "\"Rotation\":0,\"FillColor\":\"#ffffffff\",\"LineColor\":\"#333333ff\",\"LineWidth\":1,\"ZOrder\":%d,\"Text\":{\"t\":\"%s\",\"m\":[]}}}";

    /**
     * A line from b1's right-middle anchor (LinkX 1, LinkY 0.5) to b2's left-middle anchor, with
     * an arrow only at the second end and its label at half length.
     */
    private static final String LINE = "{\"LineWidth\":1,\"LineColor\":\"#333333ff\",\"StrokeStyle\":\"solid\",\"Shape\":\"diagonal\",\"ZOrder\":3,"
            + "\"Endpoint1\":{\"x\":220,\"y\":130,\"Block\":\"b1\",\"LinkX\":1,\"LinkY\":0.5,\"Inside\":false,\"Style\":\"None\"},"
            + "\"Endpoint2\":{\"x\":400,\"y\":130,\"Block\":\"b2\",\"LinkX\":0,\"LinkY\":0.5,\"Inside\":false,\"Style\":\"Arrow\"},"
            + "\"TextAreas\":{\"Text\":{\"Value\":{\"t\":\"next\"},\"Location\":0.5}}}";

    /** A Lucidchart document {"state": "<state JSON as a string>"} holding one page. */
    private static byte[] lucid(String groups, String blocks, String lines) {
        // Uses the plain top-level state form.
        return lucid(groups, blocks, lines, false);
    }

    /** With inDocument, the state sits in the {"document": [{"Document": {"state": ..}}]} form. */
    private static byte[] lucid(String groups, String blocks, String lines, boolean inDocument) {
        // The state is built as text and then stored as a string property, so Gson escapes it
        // again. The importer therefore has to parse the inner JSON on its own.
        String state = "{\"Properties\":{\"BackwardsCompatibilityStateVersion\":52},\"Pages\":{\"p1\":{\"Properties\":{\"Order\":0},"
                + "\"Groups\":{" + groups + "},\"Blocks\":{" + blocks + "},\"Lines\":{" + lines + "}}}}";
        JsonObject document = new JsonObject();
        document.addProperty("state", state);
        // Moves the state object into a Document wrapper inside a one-element document array.
        if (inDocument) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("Document", document);
            JsonArray documents = new JsonArray();
            documents.add(wrapper);
            document = new JsonObject();
            document.add("document", documents);
        }
        return document.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String twoBlocks() {
        // b1 sits at x 100 and b2 at x 400. With width 120, b1's right edge is at 220 and both
        // blocks' vertical middle is at 100 plus 30, or 130, which are LINE's endpoint
        // coordinates.
        return "\"b1\":" + String.format(BLOCK, 100, 1, "Start") + ",\"b2\":" + String.format(BLOCK, 400, 2, "End");
    }

    private static String convert(byte[] in, MimeType to) throws Exception {
        // A new service on every call. The importer is registered only when no Lucidchart import
        // transformer is present, which avoids registering it twice.
        StandardTransformerService service = new StandardTransformerService();
        if (service.getImportTransformer(MimeType.APPLICATION_LUCIDCHART) == null) {
            service.register(new LucidchartImporter());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.transform(new ByteArrayInputStream(in), MimeType.APPLICATION_LUCIDCHART, out, to);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static JsonNode toGon(byte[] in) throws Exception {
        return new ObjectMapper().readTree(convert(in, MimeType.SOLMENO_JSON));
    }

    /**
     * Scans only the top-level stage objects and returns null when no id matches; nested children
     * are not searched.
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
        // findValues gathers html values at any depth in Jackson's traversal order. The regex
        // removes tags but leaves entities such as &lt; untouched.
        node.findValues("html").forEach(html -> texts.add(html.asText().replaceAll("<[^>]*>", "")));
        return texts;
    }

    @Test
    void twoBlocksAndALineConvertToGonAndGxml() throws Exception {
        // A block whose fill and line colours end in 00, which the test expects to come out as a
        // free text shape.
        String text = "\"t1\":{\"Class\":\"DefaultSquareBlock\",\"Properties\":{\"BoundingBox\":{\"x\":100,\"y\":300,\"w\":200,\"h\":30},"
                + "\"Rotation\":0,\"FillColor\":\"#ffffff00\",\"LineColor\":\"#00000000\",\"LineWidth\":1,\"ZOrder\":5,\"Text\":{\"t\":\"Just a text\",\"m\":[]}}}";
        byte[] in = lucid("", twoBlocks() + "," + text, "\"l1\":" + LINE);
        JsonNode gon = toGon(in);
        JsonNode start = object(gon, "b1"), end = object(gon, "b2"), line = object(gon, "l1");
        assertNotNull(start, gon::toString);
        assertNotNull(end, gon::toString);
        assertNotNull(line, gon::toString);
        assertEquals(List.of("Start"), texts(start));
        assertEquals(List.of("End"), texts(end));
        assertEquals(List.of("next"), texts(line));
        // The start and end constraints must name the blocks that the line's endpoints attach to.
        assertEquals("b1", line.path("constraints").path("startConstraint").findValue("nodeId").asText());
        assertEquals("b2", line.path("constraints").path("endConstraint").findValue("nodeId").asText());

        String gxml = convert(in, MimeType.SOLMENO_XML);
        // Checks are plain substrings, so in the connline entries ln_id must come before type. The
        // regex below uses (?s) so that .* can cross line breaks, and it requires class to appear
        // before shp_id in the same tag.
        for (String expected : new String[] {">Start<", "End<", ">next<", "ln_id=\"l1\" type=\"start\"", "ln_id=\"l1\" type=\"end\""}) {
            assertTrue(gxml.contains(expected), expected + " in " + gxml);
        }
        // a free text block is a text shape, as a GON-imported standalone text is
        assertTrue(gxml.matches("(?s).*class=\"text_shape\"[^>]*shp_id=\"t1\".*>Just a text<.*"), gxml);
    }

    @Test
    void swimlaneImports() throws Exception {
        // Two lanes come from PrimaryLane [100,200], with Primary_0 labelled Lane B and Primary_1
        // labelled Lane A. The test expects the GON texts in the order Pool, Lane A, Lane B.
        String pool = "\"pool\":{\"Class\":\"AdvancedSwimLaneBlock\",\"Properties\":{\"BoundingBox\":{\"x\":100,\"y\":100,\"w\":300,\"h\":200},"
                + "\"Rotation\":0,\"FillColor\":\"#eeeeeeff\",\"LineColor\":\"#000000ff\",\"LineWidth\":1,\"ZOrder\":1,\"PrimaryLane\":[100,200],"
                + "\"poolPrimaryTitleKey\":{\"t\":\"Pool\",\"m\":[]},\"Primary_0\":{\"t\":\"Lane B\",\"m\":[]},\"Primary_1\":{\"t\":\"Lane A\",\"m\":[]}}}";
        JsonNode poolNode = object(toGon(lucid("", pool, "")), "pool");
        assertNotNull(poolNode);
        // Two lanes in a vertical pool are expected to map to the double-lane pool uid.
        assertEquals("com.solmeno.shape.swimlanes.swimlanes_v1.default.vertical_double_lane_pool", poolNode.path("uid").asText());
        assertEquals(List.of("Pool", "Lane A", "Lane B"), texts(poolNode));
    }

    @Test
    void groupImports() throws Exception {
        // Uses the document-array form. The group must become a stage object, and b1 must still be
        // found at the top level with its text.
        JsonNode gon = toGon(lucid("\"g1\":{\"Members\":{\"b1\":true,\"b2\":true},\"ZOrder\":4}", twoBlocks(), "", true));
        assertNotNull(object(gon, "g1"), gon::toString);
        assertEquals(List.of("Start"), texts(object(gon, "b1")));
    }

    @Test
    void svgPathBlockShowsItsEmbeddedSvg() throws Exception {
        // DrawData holds one closed path in unit coordinates, with a solid stroke.
        String svg = "\"s1\":{\"Class\":\"SVGPathBlock2\",\"Properties\":{\"BoundingBox\":{\"x\":100,\"y\":100,\"w\":50,\"h\":50},\"Rotation\":0,"
                + "\"FillColor\":\"#ff0000ff\",\"LineColor\":\"#000000ff\",\"LineWidth\":1,\"ZOrder\":1,"
                + "\"DrawData\":{\"Data\":[{\"a\":\"M 0 0 L 1 0 L 1 1 Z\",\"w\":\"1\",\"s\":\"solid\",\"f\":\"prop\"}]}}}";
        JsonNode gon = toGon(lucid("", svg, ""));
        // path(0) yields a missing node instead of throwing when there are no resources, so the
        // contains check below reports the failure.
        JsonNode resource = gon.path("embeddedResources").path("resources").path(0);
        assertTrue(resource.path("data").asText().contains("<path"), gon::toString);
        // The object's Svg graphic must point at that resource by id.
        assertEquals(resource.path("id").asText(), object(gon, "s1").path("graphic").path("Svg").path("embeddedResourceId").asText());
    }

    @ParameterizedTest
    @ValueSource(strings = {"{\"foo\":1}", "[1,2]", "not json at all"})
    void inputThatIsNotLucidchartGivesImportException(String input) {
        // Valid JSON without a state, a JSON array and text that is not JSON at all must each
        // surface as ImportException.
        assertThrows(ImportException.class, () -> convert(input.getBytes(StandardCharsets.UTF_8), MimeType.SOLMENO_JSON));
    }

    @Test
    void plainLabelsKeepTheirCharacters() throws Exception {
        // Dashes must pass through unchanged, while angle brackets are escaped to entities, which
        // texts leaves in place.
        JsonNode gon = toGon(lucid("", "\"b1\":" + String.format(BLOCK, 100, 1, "---") + ",\"b2\":" + String.format(BLOCK, 400, 2, "<<interface>>"), ""));
        assertEquals(List.of("---"), texts(object(gon, "b1")));
        assertEquals(List.of("&lt;&lt;interface&gt;&gt;"), texts(object(gon, "b2")));
    }
}
