/*
 * Turns an exported JSON diagram into a Diagram. build reads the serialized state and converts
 * every page through one shared LucidchartBuilderV1, feeding it layers, then blocks, lines and
 * non-layer groups in that order, and keeps the page with the lowest Order. It then stamps fixed
 * metadata, shifts node positions by a margin offset and walks the node tree depth-first to trim
 * ids, renumber orders, attach link maps and collect inline SVGs and stencil shapes. The collected
 * graphics become embedded resources numbered after the existing ones, and lines are finally tied
 * to the nodes their constraints name.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LinkGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.diagram.scene.constraint.Constraints;
import com.solmeno.transform.lucidchart.ExtendedStringUtils;
import com.solmeno.transform.lucidchart.mapping.shapes.StencilManager;
import com.solmeno.transform.util.mime.MimeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiagramBuilder {

    private static final Logger log = LoggerFactory.getLogger(DiagramBuilder.class);

    /**
     * Lower bound for the content's minimum coordinate after shifting: content whose minimum is
     * below 100 is pushed out to 100.
     */
    private static final int MIN_MARGIN = 100;

    /**
     * Upper bound: content whose minimum exceeds 400 is pulled back to 400, while minimums from
     * 100 to 400 stay put.
     */
    private static final int MAX_MARGIN = 400;

    /**
     * Parses the state, builds one Diagram per page and returns the first by page order after
     * post-processing; an input with no pages yields the empty Diagram, which still gets the
     * metadata.
     */
    public static Diagram build(JsonObject json) throws IOException {

        Diagram diagram = new Diagram();
        MasterNodeBuilder builder = new MasterNodeBuilder();
        LucidchartBuilderV1 converter = new LucidchartBuilderV1(builder);
        String stateStr;
        // Two input shapes are accepted: a wrapper whose document array holds Document.state in
        // its first element, or a top-level state string.
        if (json.has("document")) {
            JsonArray rootDocument = json.getAsJsonArray("document");
            JsonObject document = rootDocument.get(0).getAsJsonObject().getAsJsonObject("Document");
            stateStr = document.getAsJsonPrimitive("state").getAsString();
        } else {
            stateStr = json.getAsJsonPrimitive("state").getAsString();
        }


        // The state is itself JSON text embedded as a string, so it is parsed a second time here.
        JsonObject state = JsonParser.parseString(stateStr).getAsJsonObject();
        JsonObject pages = state.getAsJsonObject("Pages");

        JsonObject props = state.getAsJsonObject("Properties");

        // A missing BackwardsCompatibilityStateVersion counts as version 0; the value goes
        // unchanged to every buildNodes call.
        int version = (props.has("BackwardsCompatibilityStateVersion")) ?
                props.get("BackwardsCompatibilityStateVersion").getAsInt() : 0;
        log.debug("Detected diagram with version {}", version);

        // Each page is converted into its own diagram
        List<Diagram> diagrams = state.getAsJsonObject("Pages").keySet().stream()
                .map(pageId -> Pair.of(new Diagram(), pages.getAsJsonObject(pageId)))
                .map(diagramWithPage -> {

                    // Groups with a name and a state are layers
                    JsonObject layerGroups = new JsonObject();

                    // A group counts as a layer only when it has both Name and IsState; the filter
                    // at the group-node stage is its exact complement, so each group lands in
                    // exactly one of the two sets.
                    diagramWithPage.getRight().getAsJsonObject("Groups").keySet().stream()
                            .map(groupId -> Pair.of(groupId, diagramWithPage.getRight()
                                    .getAsJsonObject("Groups")
                                    .getAsJsonObject(groupId)))
                            .filter(group -> group.getRight().has("Name") &&
                                    group.getRight().has("IsState"))
                            .forEach(group -> layerGroups.add(group.getLeft(),
                                    group.getRight()));

                    diagramWithPage.getLeft().getLayers().putAll(converter.getLayers(layerGroups));
                    // The converter is shared across pages; each page passes through these map
                    // stages in turn before the sort, so the blocks set here belong to the current
                    // page when its nodes are built below.
                    converter.setBlocks(diagramWithPage.getRight().getAsJsonObject("Blocks"));


                    return diagramWithPage;
                })
                .map(diagramWithPage -> {
                    // Every block needs a Class field, or this throws. The block id is looked up
                    // to the resource id, which the block's node takes as its type.
                    diagramWithPage.getRight().getAsJsonObject("Blocks").entrySet().stream()
                            .filter(e -> StringUtils.equals(e.getValue().getAsJsonObject().get("Class").getAsString(), "SVGPathBlock2"))
                            .forEach(e -> diagramWithPage.getLeft().getEmbeddedResources().getLookupId().put(e.getKey(), JsonUtils.addSVGResource(
                                    e.getValue().getAsJsonObject(), diagramWithPage.getLeft().getEmbeddedResources()).getId()));
                    return diagramWithPage;
                })
                .map(diagramWithPage -> {
                    converter.buildNodes(diagramWithPage.getLeft(),
                            diagramWithPage.getRight().getAsJsonObject("Blocks"), version);
                    return diagramWithPage;
                })
                .map(diagramWithPage -> {
                    converter.buildNodes(diagramWithPage.getLeft(),
                            diagramWithPage.getRight().getAsJsonObject("Lines"), version);
                    return diagramWithPage;
                })
                .map(diagramWithPage -> {

                    // Every page needs Properties.Order; it is stored as page-order metadata,
                    // which the sort after this stage reads back through toString and
                    // Integer.valueOf, so Order values 2 and 0 sort as 0, 2.
                    int pageOrder = diagramWithPage.getRight().getAsJsonObject("Properties")
                            .get("Order").getAsInt();

                    diagramWithPage.getLeft().getProperties()
                            .getMetadata().put("page-order", pageOrder);

                    // Remaining groups (not layers) become group nodes
                    JsonObject groups = new JsonObject();

                    diagramWithPage.getRight().getAsJsonObject("Groups").keySet().stream()
                            .map(groupId -> Pair.of(groupId, diagramWithPage.getRight()
                                    .getAsJsonObject("Groups")
                                    .getAsJsonObject(groupId)))
                            .filter(group -> !(group.getRight().has("Name") &&
                                    group.getRight().has("IsState")))
                            .forEach(group -> groups.add(group.getLeft(),
                                    group.getRight()));

                    // Groups are built last, after this page's blocks and lines already exist in
                    // the diagram.
                    converter.buildNodes(diagramWithPage.getLeft(), groups, version);

                    return diagramWithPage.getLeft();
                })
                .sorted(Comparator.comparing(d -> Integer.valueOf(
                        d.getProperties().getMetadata().get("page-order").toString())))
                .collect(Collectors.toList());


        log.debug("Conversion produced {} diagrams.", diagrams.size());

        // Only the lowest-ordered page survives and the other page diagrams are dropped; with no
        // pages, the Diagram created at the top is used.
        diagram = diagrams.isEmpty() ? diagram : diagrams.get(0);

        // These entries are fixed values and overwrite anything the converter stored under the
        // same keys.
        diagram.getProperties().getMetadata().put("title", "untitled");
        diagram.getProperties().getMetadata().put("revision", 0);
        diagram.getProperties().getMetadata().put("exportBorder", false);
        diagram.getProperties().getMetadata().put("loadPosition", "default");

        Set<String> allLibs = NodeBuilder.Parameters.getLibraries();
        allLibs.add("com.solmeno.libraries.basic.basic_v1.default");
        diagram.getProperties().getMetadata().put("libraries", allLibs);

        diagram.getProperties().getMetadata().put("autosaveDisabled", false);
        diagram.getProperties().getMetadata().put("lastSerialized", System.currentTimeMillis());

        // Positions are shifted before the traversal, so link maps built during it use the shifted
        // parent positions.
        adjustRootNodePositions(diagram);

        finaliseNodeProcessingByDFS(diagram);

        return diagram;
    }

    /**
     * Visits nodes with an explicit stack seeded from diagram.getNodes(), pushing unvisited
     * children, and applies the per-node steps in a fixed order; embedding and line wiring need
     * the whole traversal done, so they run after the loop.
     */
    private static void finaliseNodeProcessingByDFS(Diagram diagram) {
        Set<String> visitedIds = new HashSet<>();
        Deque<Node> stack = new ArrayDeque<>(diagram.getNodes());
        var embeddedSvgGraphics = new ArrayList<ShapeGraphic>();
        var embeddedTemplateIds = new HashSet<String>();
        // The distinct orders are captured before any node is renumbered, so every updateOrders
        // call maps against the original values.
        List<Integer> sortedOrders = normalizeNodeOrdering(diagram);
        while (!stack.isEmpty()) {
            Node topNode = stack.pop();
            visitedIds.add(topNode.getId());
            for (Node child : topNode.getChildren()) {
                if (!visitedIds.contains(child.getId())) {
                    stack.push(child);
                }
            }
            // An SVGPathBlock2 node shows the SVG resource made from its block.
            String svgResourceId = diagram.getEmbeddedResources().getLookupId().get(topNode.getId());
            if (svgResourceId != null && topNode instanceof GraphicNode) {
                ((GraphicNode) topNode).getGraphic().getProperties().setType(svgResourceId);
            }
            fixNodeIdsIfNecessary(topNode);
            updateOrders(sortedOrders, topNode);
            // The SVG resource id was set above first, so this check sees that resource id rather
            // than the node's previous type.
            gatherEmbeddedSvgGraphics(topNode, embeddedSvgGraphics);
            gatherEmbeddedTemplateIds(topNode, embeddedTemplateIds);
            createLinkMap(topNode);
        }

        // SVGs are embedded before stencils, so stencil resource ids continue from the count the
        // SVGs leave.
        embedSvgs(diagram, embeddedSvgGraphics);
        embedStencils(diagram, embeddedTemplateIds);
        connectLines(diagram);
    }

    /**
     * Hands each top-level line the nodes its start and end constraints name (ids are final by
     * now); exporters read these as the line's connections.
     */
    private static void connectLines(Diagram diagram) {
        for (Node node : diagram.getNodes()) {
            if (node instanceof GraphicNode && ((GraphicNode) node).getGraphic() instanceof LineGraphic) {
                Constraints constraints = ((GraphicNode) node).getConstraints();
                LineGraphic line = (LineGraphic) ((GraphicNode) node).getGraphic();
                // A line without a start or end constraint keeps that connection node unset.
                if (constraints.getStartConstraint() != null) {
                    line.setStartConnectionNode(diagram.getGraphicNodeById(constraints.getStartConstraint().getNodeId()));
                }
                if (constraints.getEndConstraint() != null) {
                    line.setEndConnectionNode(diagram.getGraphicNodeById(constraints.getEndConstraint().getNodeId()));
                }
            }
        }
    }

    /**
     * Trims the id and drops one trailing dot, so ' n1. ' becomes 'n1'; a null id stays null.
     */
    private static void fixNodeIdsIfNecessary(Node node) {
        node.setId(ExtendedStringUtils.trimAndChopDot(node.getId()));
    }

    /**
     * For a link graphic, adds a TextLink carrying its href over the area of the node's parent;
     * all other nodes are left alone.
     */
    private static void createLinkMap(final Node node) {
        // Only on graphic nodes
        if (!(node instanceof GraphicNode)) {
            return;
        }

        // Only on linkGraphics
        GraphicNode graphicNode = (GraphicNode) node;
        if (!(graphicNode.getGraphic() instanceof LinkGraphic)) {
            return;
        }

        LinkGraphic lg = (LinkGraphic) graphicNode.getGraphic();
        // A link graphic node is expected to have a parent, whose box and position define the
        // clickable area.
        Node parent = node.getParent();

        // Calculate bounding box for the map
        BoundingBox bb = new BoundingBox(parent.getBoundingBox());
        Point pos = parent.getTransform().getPosition();

        bb.setMin(pos);
        bb.setMax(bb.getMax().add(pos));

        TextLink link = new TextLink();

        link.setUrl(lg.getHref());
        link.setBoundingBox(bb);
        graphicNode.getTextLinks().add(link);
    }


    /**
     * Returns the distinct orders of diagram.getNodes() in ascending order, so orders 5, 2, 5, 9
     * give [2, 5, 9].
     */
    private static List<Integer> normalizeNodeOrdering(Diagram diagram) {
        return diagram.getNodes().stream().map(Node::getOrder)
                .distinct()
                .sorted(Integer::compareTo)
                .collect(Collectors.toList());
    }

    /**
     * A node's new order is the index of its original order in that list, so 5 becomes 1 in the
     * example above; nodes whose order is not listed, or whose parent has a non-null id, keep
     * their order and are marked auto-ordered instead.
     */
    private static void updateOrders(List<Integer> sortedOrders, Node topNode) {
        final int order = sortedOrders.indexOf(topNode.getOrder());
        if (order == -1 || topNode.getParent() != null && topNode.getParent().getId() != null) {
            topNode.setAutoOrder(true);
        } else {
            topNode.setOrder(order);
            topNode.setAutoOrder(false);
        }
    }

    /**
     * Computes one offset per axis from the diagram's bounding-box minimum and subtracts it from
     * each node that has a parent; nodes without a parent are skipped.
     */
    private static void adjustRootNodePositions(Diagram diagram) {
        // Per axis, a minimum of 30 gives offset -70, which moves the content to 100; 250 gives 0;
        // 1000 gives 600, which moves the content to 400.
        Point rootMin = diagram.getBoundingBox().getMin();
        double minX = rootMin.getX().getValue();
        double minY = rootMin.getY().getValue();
        // Keep the content between MIN_MARGIN and MAX_MARGIN away from the origin
        Point offset = new Point(minX < MIN_MARGIN ? Math.min(minX, MIN_MARGIN) - MIN_MARGIN : minX - Math.min(MAX_MARGIN, minX),
                minY < MIN_MARGIN ? Math.min(minY, MIN_MARGIN) - MIN_MARGIN : minY - Math.min(MAX_MARGIN, minY), Unit.pixel);

        for (Node node : diagram.getNodes()) {
            if (node.getParent() == null) {
                continue;
            }
            node.getTransform().setPosition(node.getTransform().getPosition().subtract(offset));
        }
    }

    /**
     * Matches only four non-negative integers separated by single spaces; decimals, negatives or
     * other separators miss and fall back to the default 100 by 100 box.
     */
    private static Pattern svgViewboxPattern = Pattern.compile("viewBox=\"(\\d+) (\\d+) (\\d+) (\\d+)\"");

    /**
     * Turns each gathered inline SVG into an embedded resource, numbering ids from the current
     * resource count: with 3 existing resources the first SVG gets id '3'.
     */
    private static void embedSvgs(Diagram diagram, ArrayList<ShapeGraphic> embeddedSvgGraphics) {
        int resourceIndex = diagram.getEmbeddedResources().getResources().size();
        for (ShapeGraphic shapeGraphic : embeddedSvgGraphics) {
            EmbeddedGraphic graphic = new EmbeddedGraphic();
            String svg = shapeGraphic.getProperties().getType();
            Matcher viewboxMatcher = svgViewboxPattern.matcher(svg);
            if (viewboxMatcher.find()) {
                double minX = Double.parseDouble(viewboxMatcher.group(1));
                double minY = Double.parseDouble(viewboxMatcher.group(2));
                // The third and fourth viewBox values are the width and height added to the min point.
                double maxX = minX + Double.parseDouble(viewboxMatcher.group(3));
                double maxY = minY + Double.parseDouble(viewboxMatcher.group(4));
                graphic.setBoundingBox(new BoundingBox(new Point(minX, minY, Unit.pixel), new Point(maxX, maxY, Unit.pixel)));
            } else {
                graphic.setBoundingBox(new BoundingBox(new Point(0, 0, Unit.pixel), new Point(100, 100, Unit.pixel)));
            }
            graphic.setData(svg);
            graphic.setId(Integer.toString(resourceIndex++));
            graphic.setMimeType(MimeType.IMAGE_SVG);
            // The shape's type held the SVG text and now holds the resource id, so the graphic
            // refers to the embedded copy.
            shapeGraphic.getProperties().setType(graphic.getId());
            diagram.getEmbeddedResources().addResourceDirectly(graphic);
        }
    }

    /**
     * Collects shape graphics whose type holds inline SVG text, detected by an '<?xml' prefix;
     * blank types and non-shape graphics are skipped.
     */
    private static void gatherEmbeddedSvgGraphics(Node node, ArrayList<ShapeGraphic> embeddedSvgGraphics) {
        if (!(node instanceof GraphicNode)) {
            return;
        }
        Graphic graphic = ((GraphicNode) node).getGraphic();
        if (!(graphic instanceof ShapeGraphic)) {
            return;
        }
        String type = graphic.getProperties().getType();
        if (StringUtils.isBlank(type) || !type.startsWith("<?xml")) {
            return;
        }
        embeddedSvgGraphics.add((ShapeGraphic) graphic);
    }

    /**
     * Embeds each distinct template id as a stencil resource with a fixed 100 by 100 pixel box;
     * ids follow HashSet iteration order, so their numbering does not follow traversal order.
     */
    private static void embedStencils(Diagram diagram, HashSet<String> embeddedTemplateIds) {
        int resourceIndex = diagram.getEmbeddedResources().getResources().size();
        for (String templateId : embeddedTemplateIds){
            EmbeddedGraphic graphic = new EmbeddedGraphic();
            graphic.setId(Integer.toString(resourceIndex++));
            graphic.setData(templateId);
            graphic.setMimeType(MimeType.SOLMENO_STENCIL);
            graphic.setBoundingBox(new BoundingBox(new Point(0, 0, Unit.pixel), new Point(100, 100, Unit.pixel)));
            graphic.setStencil(StencilManager.getStencilTemplate(templateId));
            diagram.getEmbeddedResources().addResourceDirectly(graphic);
        }
    }

    /**
     * Records the shape key of a graphic node when StencilManager has a template for it; the set
     * keeps each template once however many nodes use it.
     */
    private static void gatherEmbeddedTemplateIds(Node node, HashSet<String> embeddedTemplateIds) {
        if (!(node instanceof GraphicNode)) {
            return;
        }
        String templateId = ((GraphicNode) node).getGraphic().getProperties().getShape();
        if(StencilManager.hasStencilTemplate(templateId)){
            embeddedTemplateIds.add(templateId);
        }
    }
}
