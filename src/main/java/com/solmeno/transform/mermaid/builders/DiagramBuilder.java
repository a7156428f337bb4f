/*
 * Turns a Mermaid JSON object into a Solmeno diagram in three fixed steps. A subclass parses the
 * JSON into a GraphDTO, a subclass lays that model out as a Diagram, and this class then walks
 * each node tree to embed one stencil resource per custom shape that is in use. Subclasses can
 * start from a large default canvas. They can also call the margin helper, which finds the lowest
 * x and y of all non-line nodes in world space and shifts nodes so the drawing starts inside fixed
 * margins.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.dto.GraphDTO;
import com.solmeno.transform.mermaid.mapping.shapes.StencilManager;
import com.solmeno.transform.util.mime.MimeType;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for Mermaid-to-Solmeno converters: subclasses parse the JSON into a model and lay out the
 * diagram, while this class adds stencils and shared positioning.
 */
public abstract class DiagramBuilder {

        private static final Logger log = LoggerFactory.getLogger(DiagramBuilder.class);

        /**
         * Vertical limits for the drawing's top edge after adjustment: an edge below 100 is pushed
         * to 100, one above 400 is pulled back to 400, and anything in between is left alone.
         */
        private static final int MIN_Y_MARGIN = 100;
        private static final int MAX_Y_MARGIN = 400;

        /**
         * Horizontal counterpart: after adjustment the left edge lies between 300 and 600 pixels.
         */
        private static final int MIN_X_MARGIN = 300;
        private static final int MAX_X_MARGIN = 600;

    /**
     * create diagram object utilizing the subclass implementations
     *
     * @param mapping Mermaid format JSON object
     * @return Diagram diagram object
     */
    public final Diagram build(final JsonObject mapping) throws IOException {
        // The model must exist before buildDiagram can consume it, and stencils come last because
        // they are found by scanning the finished node trees.
        final GraphDTO diagramModel;
        diagramModel = buildGraphModel(mapping);
        log.info("POJO created for type: " + diagramModel.getDiagramType() + " from mermaid JSON");
        //create diagram object
        log.info("creating solmeno diagram object from POJO using fetched diagram builder");
        final Diagram diagram = buildDiagram(diagramModel);
        //adding custom stencils
        embedStencils(diagram);
        log.info("conversion of mermaid graph to solmeno diagram format successful");
        return diagram;
    }

    public abstract GraphDTO buildGraphModel(final JsonObject mapping);

    public abstract Diagram buildDiagram(final GraphDTO diagramModel) throws IOException;

    protected Diagram createDefaultDiagram() {
        Diagram diagram = new Diagram();
        diagram.setCanvasSize(new Point(5000.0, 5000.0, Unit.pixel));  // creating a default large canvas
        return diagram;
    }

    /**
     * method to embed custom stencils to diagram object
     * @param diagram diagram object
     */
    private static void embedStencils(final Diagram diagram) {

        // A set, so a shape used by many nodes is embedded only once.
        final HashSet<String> embeddedTemplateIds = new HashSet<>();
        for (Node node : diagram.getNodes()) {
            gatherEmbeddedTemplateIds(node, embeddedTemplateIds);
        }

        log.debug("embedding custom shape stencils to diagram object");
        // New resource ids continue from the current resource count, so with three existing
        // resources the stencils get ids "3", "4" and so on; HashSet iteration order decides which
        // template gets which id.
        int resourceIndex = diagram.getEmbeddedResources().getResources().size();
        for (String templateId : embeddedTemplateIds) {
            EmbeddedGraphic graphic = new EmbeddedGraphic();
            graphic.setId(Integer.toString(resourceIndex++));
            graphic.setData(templateId);
            graphic.setMimeType(MimeType.SOLMENO_STENCIL);
            // Every stencil gets the same 100 by 100 pixel box at the origin, whatever size the
            // nodes using it have.
            graphic.setBoundingBox(new BoundingBox(new Point(0.0, 0.0, Unit.pixel),
                    new Point(100.0, 100.0, Unit.pixel))); //default size of the shape
            graphic.setStencil(StencilManager.getStencilTemplate(templateId));
            diagram.getEmbeddedResources().addResourceDirectly(graphic);
        }
        log.info(embeddedTemplateIds.size() + " custom shape stencils embedded into diagram object");
    }

    private static void gatherEmbeddedTemplateIds(final Node rootNode,final HashSet<String> embeddedTemplateIds) {
        // Iterative depth-first walk with an explicit stack, so deep nesting does not grow the
        // call stack; visiting order does not matter since only a set is filled.
        Stack<Node> stack = new Stack<>();
        stack.push(rootNode);
        while (!stack.isEmpty()) {
            final Node node = stack.pop();
            if (node instanceof GraphicNode) {
                final GraphicNode graphicNode = (GraphicNode) node;
                final String templateId = graphicNode.getGraphic().getProperties().getShape();
                // Only shapes that StencilManager has a template for are collected; other shapes
                // need no embedded resource.
                if (StencilManager.hasStencilTemplate(templateId)) {
                    embeddedTemplateIds.add(templateId);
                }
            }
            for (final Node child : node.getChildren()) {
                stack.push(child);
            }
        }
    }

    /**
     * moves the diagram to avoid hidden portion of the diagram
     * @param diagram diagram object
     */
    protected void adjustRootNodePositions(Diagram diagram) {
        final Point rootMin = getDiagramMinPoint(diagram);
        final double minX = rootMin.getX().getValue();
        final double minY = rootMin.getY().getValue();
        // The offset is minX - 300 when minX is under 300 (negative, so subtracting it shifts
        // right), 0 when minX lies in 300..600, and minX - 600 above 600. For example, minX 50
        // gives -250 and moves the left edge to 300, while minX 900 gives 300 and moves it to 600.
        // Y works the same way with 100 and 400.
        final Point offset = new Point(
                (minX < MIN_X_MARGIN) ? Math.min(minX, MIN_X_MARGIN) - MIN_X_MARGIN : minX - Math.min(MAX_X_MARGIN, minX),
                (minY < MIN_Y_MARGIN) ? Math.min(minY, MIN_Y_MARGIN) - MIN_Y_MARGIN : minY - Math.min(MAX_Y_MARGIN, minY),
                Unit.pixel
        );
        for (final Node node : diagram.getNodes()) {
            // Only non-group nodes that have a parent are shifted; all other nodes keep their
            // positions.
            if (node != null && !(node instanceof GroupNode) && node.getParent() != null) {
                node.getTransform().setPosition(node.getTransform().getPosition().subtract(offset));
            }
        }

    }

    private Point getDiagramMinPoint(final Diagram diagram) {
        final List<Point> points = new ArrayList<Point>();
        for (final Node node : diagram.getNodes()) {
            if (node instanceof GraphicNode) {
                final Graphic graphic = ((GraphicNode) node).getGraphic();
                // Line graphics are left out of the measurement, so connector routes do not pull
                // the minimum.
                if (graphic instanceof LineGraphic) {
                    continue;
                }
            }

            final BoundingBox box = node.getBoundingBox();
            if (box != null) {
                final BoundingBox transformedBox = new BoundingBox(box);
                // The box is moved by the node's world transform so nested nodes are measured
                // where they are drawn on the canvas.
                transformedBox.applyTransform(node.getWorldTransform());
                points.add(transformedBox.getMin());
                points.add(transformedBox.getMax());
            }
        }

        final BoundingBox boundingBox = new BoundingBox();
        // Fitting all collected corners gives the smallest box around them; its min is the lowest
        // x and y of the drawing.
        boundingBox.fit(points);
        return boundingBox.getMin();
    }
}
