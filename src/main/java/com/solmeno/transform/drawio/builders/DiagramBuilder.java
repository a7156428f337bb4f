/*
 * Converts a list of mxGraph pages into one Diagram. build turns each page into a Layer and walks
 * every top-level cell depth-first, so a parent cell's node already exists when its children are
 * looked up and attached by id. Once all nodes exist, it stores the libraries and line styles
 * gathered in NodeBuilder.Parameters, shifts node positions into a margin band and resolves line
 * start and end constraints into node links. It then moves inline SVG markup and referenced
 * stencils into embedded resources and adds a note node when there are several layers. These steps
 * must run in this order, because constraint resolution and resource gathering both read the
 * finished node tree.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.Layer;
import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.BasicNode;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.Constraints;
import com.solmeno.transform.diagram.scene.constraint.EndPositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.StartPositionConstraint;
import com.solmeno.transform.drawio.mapping.shapes.StencilManager;
import com.solmeno.transform.drawio.mxgraph.mxPage;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;
import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class DiagramBuilder {
    /** Id of the basic library, always added to the diagram's libraries. */

    static final String BASIC_LIB_ID = "com.solmeno.libraries.basic.basic_v1.default";

    // Margins for root objects that are too close to the edges of the graphic view.
    private static final int MIN_MARGIN = 100;
    /**
     * calculateOffset places the diagram's minimum corner between MIN_MARGIN and MAX_MARGIN pixels
     * from the origin.
     */
    private static final int MAX_MARGIN = 400;

    private static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    public static Diagram build(List<mxPage> pages) {
        Diagram diagram = new Diagram();

        MasterNodeBuilder masterNodeBuilder = new MasterNodeBuilder();

        HashMap<String, Layer> gonLayers = new HashMap<>();

        for (int graphIndex = 0; graphIndex < pages.size(); graphIndex++) {
            mxPage mxPage = pages.get(graphIndex);

            mxGraph mxGraph = mxPage.getMxGraph();
            String id = mxPage.getId() == null ? IdUtils.getNewUUID() : mxPage.getId();
            // An empty page name gives a numbered default, e.g. the third page (index 2) becomes
            // "Page 3". Any other name gets the "#-" prefix.
            String name = mxPage.getName().isEmpty() ? "Page " + (graphIndex + 1) : "#-" + mxPage.getName();

            // The currently active (i.e. first) graph will be set as the active layer
            Layer layer = new Layer(id, name, graphIndex == 0, pages.size() - graphIndex, graphIndex);
            gonLayers.put(id, layer);

            // each mxPage is mapped to a layer. Add message to reportGenerator
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.TABS_TO_LAYERS.format(name, name));
            // The model root's children are layer root cells, and each of their children is a
            // top-level cell that starts its own depth-first walk.
            mxICell rootCell = (mxICell) mxGraph.getModel().getRoot();

            for (int i = 0; i < rootCell.getChildCount(); i++) {
                mxICell layerRootCell = rootCell.getChildAt(i);

                for (int j = 0; j < layerRootCell.getChildCount(); j++) {
                    mapCellsByDFS(layerRootCell.getChildAt(j), mxGraph.getStylesheet(), diagram, layer, masterNodeBuilder);
                }
                // This runs after each layer root cell, so the child count of the last one is the
                // value that remains.
                layer.setNodeIndex(layerRootCell.getChildCount());
            }
        }

        // The library set is read from NodeBuilder.Parameters, where it was filled while nodes
        // were built, and the basic library is added to that same set.
        Set<String> allLibs = NodeBuilder.Parameters.getLibraries();
        allLibs.add(BASIC_LIB_ID);
        diagram.getProperties().getMetadata().put("libraries", allLibs);

        diagram.getProperties().getMetadata().put("autosaveDisabled", false);
        diagram.getProperties().getMetadata().put("lastSerialized", System.currentTimeMillis());

        Map<String, Object> lineStyles = NodeBuilder.Parameters.getGlobalLineStyle();
        diagram.setLineStyles(lineStyles);

        diagram.setLayers(gonLayers);

        // This must follow node mapping, because line constraints are resolved by looking up node
        // ids in the finished diagram.
        adjustRootNodePositionsAndSetLineConstraints(diagram);

        embedSvgs(diagram);

        embedStencils(diagram);

        if (gonLayers.size() > 1) {
            // The note is inserted at index 0, so it comes before every mapped node.
            diagram.getNodes().add(0, LayersConversionNoteBuilder.build());
            batchConverterLogHandler.addReportMessage(
                    BatchMessageSummaryFormat.MULTIPAGE_DIAGRAM.format(gonLayers.size()));
        } else {
            // ONLY one page in the xml
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.SINGLE_PAGE_DIAGRAM.format());
        }
        diagram.setBatchConvertedGON(true);

        return diagram;
    }


    private static void mapCellsByDFS(mxICell cell, mxStylesheet mxStyleSheet, Diagram diagram, Layer layer, MasterNodeBuilder masterNodeBuilder) {
        // touchedCells is keyed by cell id and only stops a cell already popped in this walk from
        // being pushed again.
        Set<String> touchedCells = new HashSet<>();
        Deque<mxICell> stack = new ArrayDeque<>();

        stack.push(cell);

        while (!stack.isEmpty()) {

            // A cell is mapped as soon as it is popped, before any of its children, so its node
            // exists when each child looks it up by parent id. Children come off the stack
            // last-first: for a cell A with children B and C, the order is A, then C and C's
            // subtree, then B. Nodes are therefore appended to their parent in reverse cell order.
            mxICell tmpCell = stack.pop();
            touchedCells.add(tmpCell.getId());
            for (int i = 0; i < tmpCell.getChildCount(); i++) {

                mxICell childCell = tmpCell.getChildAt(i);
                if (!touchedCells.contains(childCell.getId())) {
                    stack.push(childCell);
                }
            }
            mapCell(tmpCell, mxStyleSheet, diagram, layer, masterNodeBuilder);
        }
    }

    /**
     * Maps the given cell to a node, and adds it to the new diagram.
     *
     * @param cell        cell that will be mapped
     * @param diagram     diagram to which the cell will be added
     * @param layer       layer to which the node will be added
     */
    private static void mapCell(mxICell cell, mxStylesheet mxStyleSheet, Diagram diagram, Layer layer, MasterNodeBuilder masterNodeBuilder) {
        mxICell parentCell = cell.getParent();
        // The model root has no parent and is skipped, so it never becomes a node.
        if (parentCell == null) {
            return;
        }

        String parentCellId = IdUtils.getIdOrNewUUID(parentCell.getId());

        // For groups of a root cell find parentCellId first, then the parent node
        BasicNode parent = (BasicNode) diagram.getNodeById(parentCellId);
        BasicNode parentNode = null;

        // A child of a GroupNode whose id contains "_GROUP" is attached to that group's first
        // child instead of to the group itself.
        if (parent instanceof GroupNode && parent.getChildren().size() > 0 && parent.getId().contains("_GROUP")) {
            parentNode = (GraphicNode) ((GroupNode) parent).getChildren().get(0);
        } else {
            parentNode = (BasicNode) diagram.getNodeById(parentCellId);
        }

        Node node = masterNodeBuilder.buildNode(new NodeBuilder.Parameters(cell, parentNode, mxStyleSheet));

        // A cell the builders map to null is dropped, but its child cells are still popped and
        // mapped. When their parent lookup finds no node, they are added at the top level.
        if (node == null) {
            return;
        }

        if (layer != null) {
            node.setLayerId(layer.getGuid());
        }

        // Set auto-ordering flag
        node.setAutoOrder(true);

        // A node without a parent node goes into the diagram's top-level list.
        if (parentNode != null) {
            parentNode.getChildren().add(node);
        } else {
            diagram.getNodes().add(node);
        }

    }


    /**
     * Calculates the minimum point of a Diagram by finding the leftmost/bottommost edges of all of its nodes.
     *
     * @param diagram The Diagram for which the minimum point will be computed.
     * @return The {@link Point} that is calculated as the diagram's minimum point.
     */
    private static Point getDiagramMinPoint(Diagram diagram) {
        List<Point> points = new ArrayList<Point>();

        // Only top-level nodes are read here, and each one's bounding box is put into world space.
        for (Node node : diagram.getNodes()) {
            // Compute a delta - add the bbox of the nodes LineGraphics vertexes to the
            // list of nodes - they may go outside the regular bbox.
            if (node instanceof GraphicNode) {
                Graphic graphic = ((GraphicNode) node).getGraphic();
                if (graphic instanceof LineGraphic) {
                    ((LineGraphic) graphic).getPath().forEach(p -> {
                        // Path points are offset by the node's local position, e.g. a vertex (5,
                        // -20) on a node at (100, 50) gives (105, 30).
                        Point origin = node.getTransform().getPosition();
                        points.add(new Point(p.getX().getValue() + origin.getX().getValue(),
                                p.getY().getValue() + origin.getY().getValue(), p.getX().getUnit()));
                    });

                }
            }
            BoundingBox boundingBox = node.getBoundingBox();

            // Scene nodes that have no (null) bounding box can be ignored
            if (boundingBox != null) {
                // The bounding box is copied first so that applying the world transform does not
                // change the node's own box.
                boundingBox = new BoundingBox(boundingBox);
                boundingBox.applyTransform(node.getWorldTransform());

                points.add(boundingBox.getMin());
                points.add(boundingBox.getMax());
            }
        }
        BoundingBox boundingBox = new BoundingBox();
        // Fitting one box around all collected corners and path points gives the lowest x and y
        // over the whole diagram.
        boundingBox.fit(points);

        return boundingBox.getMin();
    }

    private static void adjustRootNodePositionsAndSetLineConstraints(Diagram diagram) {
        Point rootMin = getDiagramMinPoint(diagram);

        Point offset = calculateOffset(rootMin);

        for (Node node : diagram.getNodes()) {
            setLineConstraints(node, diagram);

            // Constraints are set for every top-level node, but only nodes that report a parent
            // are shifted.
            if (node.getParent() != null) {
                node.getTransform().setPosition(node.getTransform().getPosition().subtract(offset));
            }
        }
    }

    /**
     * Below MIN_MARGIN the offset is minX - 100, e.g. minX = 30 gives -70, and subtracting it
     * moves the content right so its minimum lands at 100. From 100 to 400 the offset is 0, e.g.
     * minX = 250 stays put. Above 400 the offset is minX - 400, e.g. minX = 1000 gives 600, so the
     * content ends at 400. The y axis works the same way.
     */
    private static Point calculateOffset(Point rootMin) {
        double minX = rootMin.getX().getValue();
        double minY = rootMin.getY().getValue();
        return new Point(
            minX < MIN_MARGIN ? Math.min(minX, MIN_MARGIN) - MIN_MARGIN : minX - Math.min(MAX_MARGIN, minX),
            minY < MIN_MARGIN ? Math.min(minY, MIN_MARGIN) - MIN_MARGIN : minY - Math.min(MAX_MARGIN, minY),
            Unit.pixel);
    }

    /**
     * Turns the node ids stored in a line's start and end constraints into links to GraphicNodes
     * through diagram lookup, recursing through all children. Targets that are missing or are not
     * GraphicNodes are left unlinked.
     */
    private static void setLineConstraints(Node node, Diagram diagram) {

        if (node instanceof GroupNode) {
            for (Node child : node.getChildren()) {
                setLineConstraints(child, diagram);
            }
        }

        if (node instanceof GraphicNode) {
            GraphicNode graphicNode = (GraphicNode) node;
            // only do it for line nodes
            if (graphicNode.hasConstraints() && graphicNode.getGraphic() != null
                    && graphicNode.getGraphic() instanceof LineGraphic) {

                Constraints constraints = graphicNode.getConstraints();
                StartPositionConstraint startPositionConstraint = constraints.getStartConstraint();
                EndPositionConstraint endPositionConstraint = constraints.getEndConstraint();

                if (startPositionConstraint != null) {
                    String startNodeId = startPositionConstraint.getNodeId();
                    Node startNode = diagram.getNodeById(startNodeId);
                    if (startNode != null && startNode instanceof GraphicNode) {
                        ((LineGraphic) graphicNode.getGraphic()).setStartConnectionNode((GraphicNode) startNode);
                    }
                }

                if (endPositionConstraint != null) {
                    String endNodeId = endPositionConstraint.getNodeId();
                    Node endNode = diagram.getNodeById(endNodeId);
                    if (endNode != null && endNode instanceof GraphicNode) {
                        ((LineGraphic) graphicNode.getGraphic()).setEndConnectionNode((GraphicNode) endNode);
                    }
                }
            }
        }

        // This guard lets nodes with null or empty child lists end the recursion.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }

        for (Node child : node.getChildren()) {
            setLineConstraints(child, diagram);
        }
    }

    /**
     * The pattern only matches four unsigned whole numbers separated by single spaces, so a
     * viewBox with decimals or negative values falls through to the default box.
     */
    private static Pattern svgViewboxPattern = Pattern.compile("viewBox=\"(\\d+) (\\d+) (\\d+) (\\d+)\"");

    private static void embedSvgs(Diagram diagram) {
        ArrayList<ShapeGraphic> embeddedSvgGraphics = new ArrayList<>();

        for (Node node : diagram.getNodes()) {
            gatherEmbeddedSvgGraphics(node, embeddedSvgGraphics);
        }

        // New resource ids continue from the current resource count, e.g. with two existing
        // resources the first SVG gets "2".
        int resourceIndex = diagram.getEmbeddedResources().getResources().size();
        for (ShapeGraphic shapeGraphic : embeddedSvgGraphics) {
            EmbeddedGraphic embeddedGraphic = new EmbeddedGraphic();

            String svg = shapeGraphic.getProperties().getType();
            Matcher matcher = svgViewboxPattern.matcher(svg);
            if (matcher.find()) {
                double left = Double.parseDouble(matcher.group(1));
                double top = Double.parseDouble(matcher.group(2));
                double width = Double.parseDouble(matcher.group(3));
                double height = Double.parseDouble(matcher.group(4));
                // The third and fourth numbers are the width and height, added to the origin for
                // the max corner. viewBox="0 0 48 24" gives the box (0,0)-(48,24).
                embeddedGraphic.setBoundingBox(new BoundingBox(new Point(left, top, Unit.pixel), new Point(left + width, top + height, Unit.pixel)));
            } else {
                // Create some kind of default, in case the viewbox can not be found:
                embeddedGraphic.setBoundingBox(new BoundingBox(new Point(0, 0, Unit.pixel), new Point(100, 100, Unit.pixel)));
            }
            embeddedGraphic.setData(svg);
            embeddedGraphic.setId(Integer.toString(resourceIndex++));
            // Register the embedded SVG as image/svg mime type
            embeddedGraphic.setMimeType(MimeType.IMAGE_SVG);

            // The inline SVG text in the shape's type is replaced by the id of the resource that
            // now holds it.
            shapeGraphic.getProperties().setType(embeddedGraphic.getId());

            diagram.getEmbeddedResources().addResourceDirectly(embeddedGraphic);
        }
    }

    private static void gatherEmbeddedSvgGraphics(Node node, ArrayList<ShapeGraphic> embeddedSvgGraphics) {

        if (node instanceof GraphicNode) {
            Graphic graphic = ((GraphicNode) node).getGraphic();
            if (graphic instanceof ShapeGraphic) {
                String type = graphic.getProperties().getType();
                // A type string that starts with an XML declaration is treated as inline SVG
                // markup.
                if (!StringUtils.isBlank(type) && type.startsWith("<?xml")) {
                    embeddedSvgGraphics.add((ShapeGraphic) graphic);
                }
            }
        }

        for (Node child : node.getChildren()) {
            gatherEmbeddedSvgGraphics(child, embeddedSvgGraphics);
        }
    }

    /**
     * All stencils referenced by shape graphics should be included
     * in the new Diagram's EmbeddedResources.
     */
    private static void embedStencils(Diagram diagram) {
        // The set keeps each stencil template once, however many shapes use it. Ids are then given
        // out in the set's iteration order, not in node order.
        HashSet<String> embeddedTemplateIds = new HashSet<String>();

        for (Node node : diagram.getNodes()) {
            gatherEmbeddedTemplateIds(node, embeddedTemplateIds);
        }

        // The resource count is read again, so stencil ids follow those already handed out by
        // embedSvgs.
        int resourceIndex = diagram.getEmbeddedResources().getResources().size();
        for (String templateId : embeddedTemplateIds) {
            EmbeddedGraphic embeddedGraphic = new EmbeddedGraphic();

            embeddedGraphic.setId(Integer.toString(resourceIndex++));
            embeddedGraphic.setData(templateId);
            embeddedGraphic.setMimeType( MimeType.SOLMENO_STENCIL);
            // Stencil resources get a fixed 100 by 100 pixel box instead of one measured from the
            // template.
            embeddedGraphic.setBoundingBox(new BoundingBox(new Point(0, 0, Unit.pixel), new Point(100, 100, Unit.pixel)));
            embeddedGraphic.setStencil(StencilManager.getStencilTemplate(templateId));

            diagram.getEmbeddedResources().addResourceDirectly(embeddedGraphic);
        }
    }

    private static void gatherEmbeddedTemplateIds(Node node, HashSet<String> embeddedTemplateIds) {

        if (node instanceof GraphicNode) {
            String shape = ((GraphicNode)node).getGraphic().getProperties().getShape();
            // Only shape names that StencilManager knows as stencil templates are collected.
            if (StencilManager.hasStencilTemplate(shape)) {
                embeddedTemplateIds.add(shape);
            }
        }

        for (Node child : node.getChildren()) {
            gatherEmbeddedTemplateIds(child, embeddedTemplateIds);
        }
    }

}
