/*
 * Creates nodes from shape-library shapes rather than from a single graphic, and gives callers
 * helpers to resize such a node, move it and rewrite the text of its children. buildNode loads the
 * shape named by a DynamicNodeMapping from the classpath library. It places the shape at the DTO's
 * x and y, sizes it to the DTO's width and height and names it after the DTO id. The child helpers
 * reach children by index, so callers must know the child order of the loaded shape. Styling
 * reaches the node itself and its direct shape children.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.shape.ClasspathResourceShapeLibraryResolver;
import com.solmeno.shape.DefaultShapeLibraryManager;
import com.solmeno.shape.Shape;
import com.solmeno.shape.ShapeLibraryManager;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextBlockStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextParagraph;
import com.solmeno.transform.diagram.graphic.TextParagraphStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.mapping.shapes.DynamicNodeMapping;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.LogUtils;
import com.solmeno.transform.mermaid.utils.NodeUtils;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds nodes from predefined shape-library shapes instead of single Solmeno graphics, and offers
 * helpers for editing their children.
 */
public class DynamicNodeBuilder extends NodeBuilder {
    private static final Logger log = LoggerFactory.getLogger(DynamicNodeBuilder.class);

    public Shape getDynamicShapeFromShapeLibrary(final Mapping mapping) {
        // A new manager is created and registered on every call, with a classpath resolver built
        // from an empty string; the mapping must be a DynamicNodeMapping or the cast below fails.
        final ShapeLibraryManager shapeLibraryManager = new DefaultShapeLibraryManager();
        shapeLibraryManager.register(new ClasspathResourceShapeLibraryResolver(""));
        return shapeLibraryManager.getShape(((DynamicNodeMapping) mapping).getShapeResource());
    }

    @Override
    public Node buildNode(final BaseShapeDTO baseShapeDTO,  final String diagramType, final Mapping mapping) throws IOException {
        log.debug("building graphic node for dynamic shape: " + baseShapeDTO.getShape() + " present in " + diagramType + " diagram");
        final Shape shape = getDynamicShapeFromShapeLibrary(mapping);
        // NodeUtils wraps the library shape in a GraphicNode; its position and size are then set
        // from the DTO.
        final GraphicNode graphicNode = NodeUtils.getGraphicNodeFromShape(shape);

        //set position
        final double x = baseShapeDTO.getX();
        final double y = baseShapeDTO.getY();
        final Point position = new Point(x * 1.0, y * 1.0, Unit.pixel);
        graphicNode.getTransform().setPosition(position);


        final double height = baseShapeDTO.getHeight();
        final double width = baseShapeDTO.getWidth();
        // Width and height become the bounding box size, so a 120 by 60 DTO gives a 120 by 60
        // pixel box.
        graphicNode.getGraphic().getProperties().setBoundingBox(new Point(width * 1.0, height * 1.0, Unit.pixel));
        // The name holds the Mermaid id; this method sets no node id.
        graphicNode.setName(baseShapeDTO.getId());
        log.debug(LogUtils.createLog("fetched and created graphic node from shape library successfully", graphicNode));
        return graphicNode;
    }

    /**
     * Reads the stream as UTF-8 and joins its lines with no separator, so "a\nb" comes back as
     * "ab"; try-with-resources closes the reader and with it the underlying stream.
     */
    public static String readInputStream(final InputStream inputStream) throws IOException {
        try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            final StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }

            return stringBuilder.toString();
        }
    }

    /**
     * Union of the children's boxes, each moved by the child's local transform, so the result is
     * in this node's own coordinates; children without a box are skipped.
     */
    private BoundingBox getShapeBoundingBox(final GraphicNode graphicNode) {

        final BoundingBox boundingBox = new BoundingBox();

        final List<Point> points = new ArrayList<Point>();
        for (final Node child : graphicNode.getChildren()) {
            final BoundingBox childBoundingBox = child.getBoundingBox();
            if (childBoundingBox != null) {
                final BoundingBox transformedBoundingBox = new BoundingBox(childBoundingBox);

                transformedBoundingBox.applyTransform(child.getTransform());
                points.add(transformedBoundingBox.getMin());
                points.add(transformedBoundingBox.getMax());
            }
        }

        boundingBox.fit(points);

        return boundingBox;
    }

    /**
     * Makes the node's box fit its children and returns the same node so the call can be chained.
     */
    public GraphicNode adjustBoundingBox(final GraphicNode graphicNode) {
        final BoundingBox boundingBox = getShapeBoundingBox(graphicNode);
        graphicNode.getGraphic().getProperties().setBoundingBox(boundingBox);
        return graphicNode;
    }

    public void updateBoundingBox(final GraphicNode node, final double width, final double height){
        node.getGraphic().getProperties().setBoundingBox(new Point(width, height, Unit.pixel));
    }

    /**
     * Replaces all paragraphs of a text node: the label is split by TextNodeUtil and each part
     * becomes one underlined paragraph with the given alignment. The node's graphic must be a
     * TextGraphic or the cast fails, and if the split yields no parts the node ends up with no
     * paragraphs.
     */
    public void  updateTextNode(final GraphicNode textNode, final String label, final HorizontalAlignment textAlignment){
        final TextParagraphStyle paragraphStyle = new TextParagraphStyle();
        paragraphStyle.setAlignment(textAlignment);
        final TextBlockStyle textStyle = new TextBlockStyle();
        textStyle.setUnderline(true);
        final List<TextParagraph> textParagraphs  = ((TextGraphic) textNode.getGraphic()).getParagraphs();
        textParagraphs.clear();
        final String[] labels = TextNodeUtil.splitText(label);
        if (labels.length > 0){
            for (final String text : labels){
                textParagraphs.add(new TextParagraph(text, textStyle, paragraphStyle));
            }
        }
    }

    public void setPosition(final GraphicNode node, final double x, final double y){
        node.getTransform().setPosition(new Point(x,y,Unit.pixel));
    }

    /**
     * Gives the child a BoundingBox built from the parent's, so both nodes end up the same size.
     */
    public void setBoundingBoxFromParent(final GraphicNode childNode, final GraphicNode parentNode){
        childNode.getGraphic().getProperties().setBoundingBox(new BoundingBox(parentNode.getGraphic().getProperties().getBoundingBox()));
    }

    /**
     * Sizes the text to the parent, moves it to 0,0 so it sits at the parent's origin, and only
     * then sets the text, so the label covers the parent's whole area.
     */
    public void updateTextNodeFromParent(final GraphicNode textNode, final GraphicNode parentNode, final String text, final HorizontalAlignment textAlignment){
        setBoundingBoxFromParent(textNode,parentNode);
        setPosition(textNode,0,0);
        updateTextNode(textNode,text,textAlignment);
    }

    /**
     * Children are reached by position; an index past the end throws, and a child that is not a
     * GraphicNode fails the cast.
     */
    public GraphicNode getChildNode(final GraphicNode parent, final int index){
        return (GraphicNode) parent.getChildren().get(index);
    }


    @Override
    protected void setNodeStyle(GraphicNode graphicNode, final BaseShapeDTO baseShapeDTO, final Mapping mapping, final String diagramType) {
        log.debug(LogUtils.createLog("applying style to shape: " + baseShapeDTO.getShape(), graphicNode));

        // When the DTO carries no styles, a default CssStylesUtils is used, so every node is still
        // styled for its diagram type.
        CssStylesUtils cssStylesUtils = baseShapeDTO.getCssStyles();
        if (cssStylesUtils == null) {
            cssStylesUtils = new CssStylesUtils();
        }
        cssStylesUtils.applyStyleToShape(graphicNode, diagramType);

        // Only direct children with a ShapeGraphic get the same styles; text children and deeper
        // descendants keep what the library shape defined.
        for (final Node child : graphicNode.getChildren()) {
            if (child instanceof GraphicNode) {
                final GraphicNode childGraphicNode = (GraphicNode) child;
                if (childGraphicNode.getGraphic() instanceof ShapeGraphic) {
                    cssStylesUtils.applyStyleToShape(childGraphicNode, diagramType);
                }
            }
        }
        log.debug(LogUtils.createLog("applied style to node and its children", graphicNode));


    }

}
