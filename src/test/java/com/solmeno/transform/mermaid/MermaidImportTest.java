/*
 * Converts Mermaid layout JSON into the GON JSON model through StandardTransformerService and
 * checks the resulting node tree. The JSON comes either from test resources or from strings built
 * inside a test. toGon parses the converted output into a JsonObject; roots reads stage.objects,
 * and all flattens the whole tree parents-first through collect. type, geometry and text read each
 * node's graphic entry, so the tests can filter nodes by graphic type and compare labels once the
 * HTML is stripped. A line is matched to its endpoints by comparing the nodeId in its start and
 * end constraints with the id of the node whose Text child carries a given label.
 */
package com.solmeno.transform.mermaid;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.util.mime.MimeType;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class MermaidImportTest {

    /**
     * Runs the full Mermaid-to-GON transform into memory and parses the UTF-8 output as one JSON
     * object. Any ImportException from the service reaches the caller unchanged, which the error
     * test relies on.
     */
    private static JsonObject toGon(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardTransformerService().transform(in, MimeType.SOLMENO_MERMAID, out, MimeType.SOLMENO_JSON);
        return JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject toGon(String resource) throws Exception {
        // Resources are looked up under /mermaid/ on the test classpath, and getResourceAsStream
        // returns null for a name it cannot find.
        return toGon(MermaidImportTest.class.getResourceAsStream("/mermaid/" + resource));
    }

    private static List<JsonObject> roots(JsonObject gon) {
        List<JsonObject> result = new ArrayList<>();
        // Only top-level objects are returned, without their nested children, so tests can tell a
        // line at the root from a line held inside a group.
        gon.getAsJsonObject("stage").getAsJsonArray("objects").forEach(o -> result.add(o.getAsJsonObject()));
        return result;
    }

    private static List<JsonObject> all(JsonObject gon) {
        List<JsonObject> result = new ArrayList<>();
        // Each root is walked in order, so the flattened list keeps document order.
        roots(gon).forEach(n -> collect(n, result));
        return result;
    }

    /**
     * Pre-order walk: a node is added before its children, recursing through every "children"
     * array. A node without that key is a leaf.
     */
    private static void collect(JsonObject node, List<JsonObject> result) {
        result.add(node);
        if (node.has("children")) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                collect(child.getAsJsonObject(), result);
            }
        }
    }

    private static String type(JsonObject node) {
        // A node with no graphic, such as a group, gives null; the flowchart test uses this to
        // single out the cluster group among the roots.
        return node.has("graphic") ? node.getAsJsonObject("graphic").get("type").getAsString() : null;
    }

    private static JsonObject geometry(JsonObject node) {
        // The graphic's data sits under a key equal to its own type name, so a Line keeps its
        // strokeColor and arrows under graphic.Line.
        return node.getAsJsonObject("graphic").getAsJsonObject(type(node));
    }

    private static String text(JsonObject node) {
        // Each closing paragraph tag becomes a newline before all tags are stripped, so
        // "<p>a</p><p>b</p>" reads "a\nb" after trim. Entities such as &lt; are left as they are,
        // which is why the class diagram expects escaped text. Nodes that are not Text give null.
        return "Text".equals(type(node)) ? geometry(node).get("html").getAsString()
                .replace("</p>", "\n").replaceAll("<[^>]*>", "").trim() : null;
    }

    private static List<JsonObject> ofType(JsonObject gon, String type) {
        // Searches the whole flattened tree, not only the roots, so lines nested in groups are
        // counted too.
        return all(gon).stream().filter(n -> type.equals(type(n))).collect(Collectors.toList());
    }

    private static List<String> texts(JsonObject gon) {
        return ofType(gon, "Text").stream().map(MermaidImportTest::text).collect(Collectors.toList());
    }

    /** The id of the node whose own text child reads label. */
    private static String idOfLabelled(JsonObject gon, String label) {
        // Only direct children are checked, so the label must sit on the node's own Text child;
        // the first match in pre-order wins. No match fails the test with an AssertionError naming
        // the label.
        return all(gon).stream()
                .filter(n -> n.has("children") && n.getAsJsonArray("children").asList().stream()
                        .anyMatch(c -> label.equals(text(c.getAsJsonObject()))))
                .findFirst().orElseThrow(() -> new AssertionError("no node labelled " + label))
                .get("id").getAsString();
    }

    /**
     * Passing "start" selects the start constraint and any other value the end one. Both follow
     * the path constraints.<key>.<type>.nodeId.
     */
    private static String constraintNode(JsonObject line, String end) {
        String key = end.equals("start") ? "startConstraint" : "endConstraint";
        String type = end.equals("start") ? "StartPositionConstraint" : "EndPositionConstraint";
        return line.getAsJsonObject("constraints").getAsJsonObject(key).getAsJsonObject(type).get("nodeId").getAsString();
    }

    @Test
    void flowchartWithSubgraphKeepsLabelsAndConnectsEdges() throws Exception {
        JsonObject gon = toGon("flowchart-subgraph.json");

        assertTrue(texts(gon).containsAll(List.of("Start", "In 1", "In 2", "Group", "Yes")), texts(gon).toString());
        // A at the root, the cluster as one group holding its frame, B, C and the inner edge.
        assertEquals(3, roots(gon).size());
        // The group is picked as the only root that has no graphic.
        JsonObject group = roots(gon).stream().filter(n -> type(n) == null).findFirst().orElseThrow();
        assertEquals(4, group.getAsJsonArray("children").size());

        List<JsonObject> lines = ofType(gon, "Line");
        assertEquals(2, lines.size());
        // The outer edge is the one lying among the roots, while the inner edge is nested inside
        // the group.
        JsonObject outer = lines.stream().filter(l -> roots(gon).contains(l)).findFirst().orElseThrow();
        assertEquals(idOfLabelled(gon, "Start"), constraintNode(outer, "start"));
        // The edge that targets the subgraph ends at the node whose Text child reads Group.
        assertEquals(idOfLabelled(gon, "Group"), constraintNode(outer, "end"));
        // style ["stroke:red"]: a list of CSS strings, the named colour resolved through Color.json
        assertEquals("#ff0000", geometry(outer).get("strokeColor").getAsString().toLowerCase());
        // Any line other than the outer one is the inner edge, which must join the two nodes
        // inside the cluster.
        JsonObject inner = lines.stream().filter(l -> l != outer).findFirst().orElseThrow();
        assertEquals(idOfLabelled(gon, "In 1"), constraintNode(inner, "start"));
        assertEquals(idOfLabelled(gon, "In 2"), constraintNode(inner, "end"));

        // both edges reach GXML, which drops a node whose box is empty
        ByteArrayOutputStream gxml = new ByteArrayOutputStream();
        // The same resource is converted a second time, straight to GXML.
        new StandardTransformerService().transform(MermaidImportTest.class.getResourceAsStream("/mermaid/flowchart-subgraph.json"),
                MimeType.SOLMENO_MERMAID, gxml, MimeType.SOLMENO_XML);
        // Splitting on the class attribute and subtracting one counts its occurrences: two ortho
        // lines split the text into three parts, giving 2. The supplier prints the GXML only when
        // the assertion fails.
        assertEquals(2, gxml.toString(StandardCharsets.UTF_8).split("class=\"TheOrthoLine\"").length - 1, gxml::toString);
    }

    @Test
    void classDiagramBuildsClassBoxesWithMembersMethodsAndRelation() throws Exception {
        JsonObject gon = toGon("classDiagram.json");

        List<String> texts = texts(gon);
        for (String expected : List.of("Duck", "+int age", "+String beakColor", "+isMammal(): bool",
                "+swim(List&lt;int&gt; depths): void", "&lt;&lt;interface&gt;&gt;\nAnimal", "1", "*")) {
            assertTrue(texts.contains(expected), expected + " in " + texts);
        }
        List<JsonObject> lines = ofType(gon, "Line");
        assertEquals(1, lines.size());
        JsonObject line = lines.get(0);
        assertEquals(3, geometry(line).get("startArrow").getAsInt());
        // class relations carry their style as one CSS string, not a list
        assertEquals("#0000ff", geometry(line).get("strokeColor").getAsString().toLowerCase());
        assertEquals(2.0, geometry(line).get("strokeWidth").getAsDouble());
        // Every root that is not the relation line is taken as a class box. The line's start and
        // end must be the first and second of these in root order.
        List<JsonObject> classes = roots(gon).stream().filter(n -> n != line).collect(Collectors.toList());
        assertEquals(2, classes.size());
        assertEquals(classes.get(0).get("id").getAsString(), constraintNode(line, "start"));
        assertEquals(classes.get(1).get("id").getAsString(), constraintNode(line, "end"));
        // the relation's "1" and "*" ride on the line as begin/end cardinalities
        assertEquals(List.of("begin", "end"), line.getAsJsonArray("children").asList().stream()
                .map(c -> geometry(c.getAsJsonObject()).get("cardinalityType").getAsString()).collect(Collectors.toList()));
    }

    @Test
    void sequenceDiagramBuildsLifelinesNoteLoopAndMessages() throws Exception {
        JsonObject gon = toGon("sequence.json");

        List<String> texts = texts(gon);
        for (String expected : List.of("Alice", "Bob", "Thinking", "loop", "Every minute", "Hello Bob", "Hi Alice")) {
            assertTrue(texts.contains(expected), expected + " in " + texts);
        }
        List<JsonObject> lines = ofType(gon, "Line");
        assertEquals(2, lines.size());
        // type 0 is a solid message, type 1 a dotted reply
        JsonObject hello = lines.stream().filter(l -> texts(wrap(l)).contains("Hello Bob")).findFirst().orElseThrow();
        JsonObject reply = lines.stream().filter(l -> l != hello).findFirst().orElseThrow();
        // The raw JsonElements are compared, so the two messages must differ in dash style.
        assertNotEquals(geometry(hello).get("dashStyle"), geometry(reply).get("dashStyle"));
        assertEquals(2, geometry(hello).get("endArrow").getAsInt());
        // This is the same search as idOfLabelled, but it keeps the node itself so its fill colour
        // can be read.
        JsonObject note = all(gon).stream().filter(n -> n.has("children") && n.getAsJsonArray("children").asList().stream()
                .anyMatch(c -> "Thinking".equals(text(c.getAsJsonObject())))).findFirst().orElseThrow();
        assertEquals("#fff5ad", geometry(note).get("fillColor").getAsString().toLowerCase());
    }

    /**
     * Builds the minimal {"stage":{"objects":[node]}} shape that roots and all expect. The node is
     * added by reference, not rebuilt.
     */
    private static JsonObject wrap(JsonObject node) {
        JsonObject stage = new JsonObject();
        JsonArray objects = new JsonArray();
        objects.add(node);
        stage.add("objects", objects);
        JsonObject gon = new JsonObject();
        gon.add("stage", stage);
        return gon;
    }

    /**
     * Joins the message of the exception and each of its causes, one per line, so the assertions
     * find the text however deep the service wrapped it. A cause with no message adds "null".
     */
    private static String causeMessages(Throwable e) {
        StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        return messages.toString();
    }

    @Test
    void unsupportedOrEmptyDiagramTypeGivesImportException() {
        // A diagram type the importer does not handle, here pie, must fail, and the message must
        // name the type.
        ImportException unknown = assertThrows(ImportException.class, () -> toGon(
                new ByteArrayInputStream("{\"graph\":{\"diagramType\":\"pie\"}}".getBytes(StandardCharsets.UTF_8))));
        assertTrue(causeMessages(unknown).contains("pie is not supported yet for solmeno conversion"), causeMessages(unknown));

        // An empty diagram type gets its own message rather than the unsupported-type one.
        ImportException empty = assertThrows(ImportException.class, () -> toGon(
                new ByteArrayInputStream("{\"graph\":{\"diagramType\":\"\"}}".getBytes(StandardCharsets.UTF_8))));
        assertTrue(causeMessages(empty).contains("Empty diagram type is not supported."), causeMessages(empty));
    }

    @Test
    void groupChildrenAndDanglingEdgesBuildOnce() throws Exception {
        // Template for one rect node. The fourth slot takes extra members such as isGroup or
        // parentId together with their trailing comma. x is the only numeric slot, and y is fixed
        // at 28.
        String node = "{\"v\":\"%s\",\"value\":{\"id\":\"%s\",\"label\":\"%s\",\"shape\":\"rect\",\"cssStyles\":[],\"cssCompiledStyles\":[],%s\"width\":80,\"height\":40,\"x\":%d,\"y\":28}}";
        // The single edge runs from A to X, and no node X is declared, so the edge dangles. A and
        // B both name G as their parent.
        String json = "{\"graph\":{\"diagramType\":\"flowchart-v2\",\"nodes\":["
                + String.format(node, "G", "G", "Group", "\"isGroup\":true,", 150, 28) + ","
                + String.format(node, "A", "A", "Start", "\"parentId\":\"G\",", 75, 28) + ","
                + String.format(node, "B", "B", "End", "\"parentId\":\"G\",", 225, 28) + "],"
                + "\"edges\":[{\"v\":\"A\",\"w\":\"X\",\"name\":\"L_A_X_0\",\"value\":{\"id\":\"L_A_X_0\",\"start\":\"A\",\"end\":\"X\",\"label\":\"\",\"pattern\":\"normal\","
                + "\"arrowTypeStart\":\"arrow_open\",\"arrowTypeEnd\":\"arrow_point\",\"style\":[],\"labelStyle\":[],\"points\":[{\"x\":75,\"y\":48},{\"x\":75,\"y\":120}]}}]}}";
        JsonObject gon = toGon(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // the group holding A and B once, and the line
        assertEquals(2, roots(gon).size());
        assertEquals(1, ofType(gon, "Line").size());
    }

    @Test
    void edgeBetweenChildrenOfAnUnregisteredParentStaysInTheDiagram() throws Exception {
        // Every node names parentId P, but no node P is declared.
        String node = "{\"v\":\"%s\",\"value\":{\"id\":\"%s\",\"label\":\"%s\",\"shape\":\"rect\",\"cssStyles\":[],\"cssCompiledStyles\":[],\"parentId\":\"P\",\"width\":80,\"height\":40,\"x\":%d,\"y\":28}}";
        String json = "{\"graph\":{\"diagramType\":\"flowchart-v2\",\"nodes\":["
                + String.format(node, "A", "A", "Start", 75) + "," + String.format(node, "B", "B", "End", 225) + "],"
                + "\"edges\":[{\"v\":\"A\",\"w\":\"B\",\"name\":\"L_A_B_0\",\"value\":{\"id\":\"L_A_B_0\",\"start\":\"A\",\"end\":\"B\",\"label\":\"\",\"pattern\":\"normal\","
                + "\"arrowTypeStart\":\"arrow_open\",\"arrowTypeEnd\":\"arrow_point\",\"style\":[],\"labelStyle\":[],\"points\":[{\"x\":115,\"y\":28},{\"x\":185,\"y\":28}]}}]}}";
        JsonObject gon = toGon(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
        // no group "P" was built, so the nodes and their edge all stand at the root
        assertEquals(3, roots(gon).size());
        assertEquals(1, ofType(gon, "Line").size());
    }
}
