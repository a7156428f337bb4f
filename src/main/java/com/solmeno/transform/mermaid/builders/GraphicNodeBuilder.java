/*
 * Builds a single graphic node for a Mermaid shape that is mapped to a Solmeno graphic. buildNode
 * takes the graphic, rotation and flips from the NodeMapping and the position and size from the
 * DTO. When the DTO has a non-empty label, it adds a text child built by TextNodeBuilder. The node
 * gets the Mermaid id as its name and a fresh UUID as its id, and styling runs last, once the
 * label child is in place.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.Constraints;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.BoxDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.NoteDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.SequenceNumberDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.mapping.shapes.NodeMapping;
import com.solmeno.transform.mermaid.utils.LogUtils;
import com.solmeno.transform.tools.IdUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one Solmeno graphic node for a mapped Mermaid shape, with an optional text child for its
 * label.
 */
public class GraphicNodeBuilder extends NodeBuilder {
    private static final Logger log = LoggerFactory.getLogger(GraphicNodeBuilder.class);

    /**
     * The DTO's x and y become the node's local position in pixels.
     */
    protected void setPosition(final BaseShapeDTO baseShapeDTO, final GraphicNode graphicNode) {
        //set position
        final double x = baseShapeDTO.getX();
        final double y = baseShapeDTO.getY();
        final Point startPosition = new Point(x * 1.0, y * 1.0, Unit.pixel);
        graphicNode.getTransform().setPosition(startPosition);
    }

    protected void setBoundingBox(final BaseShapeDTO baseShapeDTO, final GraphicNode graphicNode) {
        //set bounding box
        final double height = baseShapeDTO.getHeight();
        final double width = baseShapeDTO.getWidth();
        // The point carries width and height, which serve as the box size.
        final Point endPosition = new Point(width * 1.0, height * 1.0, Unit.pixel);
        graphicNode.getGraphic().getProperties().setBoundingBox(endPosition);
    }

    @Override
    public Node buildNode(final BaseShapeDTO baseShapeDTO,  final String diagramType, final Mapping nodeMapping) throws IOException {
        log.debug("Building graphic node for \"" + baseShapeDTO.getShape() + "\" shape");

        final GraphicNode graphicNode = new GraphicNode();

        // The mapping must be a NodeMapping; any other Mapping fails this cast.
        final NodeMapping mapping = (NodeMapping) nodeMapping;

        final Graphic graphic = initializeGraphic(mapping.getUid(), mapping.getTid());

        //set transformations requirements
        try {
            graphicNode.getTransform().setRotation(new UnitValue(mapping.getRotation(), Unit.degree));
            // A flip is a scale of -1 on that axis, while unflipped axes stay at 1.
            graphicNode.getTransform().getScale().getX().setValue(mapping.isFlipX() ? -1.0 : 1.0);
            graphicNode.getTransform().getScale().getY().setValue(mapping.isFlipY() ? -1.0 : 1.0);
        } catch (final Exception e) {
            log.error(LogUtils.createLog(e.getMessage(), graphicNode));
            throw new RuntimeException(e);
        }


        //set node graphic
        graphicNode.setGraphic(graphic);

        //set Default Constraints
        graphicNode.setConstraints(new Constraints());

        //set position
        setPosition(baseShapeDTO, graphicNode);

        //set bounding box
        setBoundingBox(baseShapeDTO, graphicNode);

        //set label
        final String labelText = baseShapeDTO.getLabel();
        if ((labelText != null) && (!labelText.isEmpty())) {
            BaseTextDTO baseTextDTO;
            // A labelled DTO must also be a text DTO, and only these four types are accepted; any
            // other type with a label throws.
            if (baseShapeDTO instanceof MermaidNodeDTO) {
                baseTextDTO = (MermaidNodeDTO) baseShapeDTO;
            } else if (baseShapeDTO instanceof NoteDTO) {
                baseTextDTO = (NoteDTO) baseShapeDTO;
            } else if (baseShapeDTO instanceof BoxDTO) {
                baseTextDTO = (BoxDTO) baseShapeDTO;
            } else if (baseShapeDTO instanceof SequenceNumberDTO) {
                baseTextDTO = (SequenceNumberDTO) baseShapeDTO;
            } else {
                log.error("Invalid BaseShapeDTO type");
                throw new RuntimeException("Invalid BaseShapeDTO type");
            }
            final GraphicNode textNode = new TextNodeBuilder().build(baseTextDTO, diagramType, baseShapeDTO.getCssStyles());
            // The text gets the negative of the shape's rotation, so a shape rotated 90 degrees
            // carries a text child rotated -90; flips are not undone.
            textNode.getTransform().setRotation(new UnitValue(mapping.getRotation() * -1, Unit.degree));
            graphicNode.getChildren().add(textNode);

        }

        // The name keeps the Mermaid id, while the id is a new UUID on every call.
        graphicNode.setName(baseShapeDTO.getId());
        graphicNode.setId(IdUtils.getNewUUID());

        //set style
        setNodeStyle(graphicNode, baseShapeDTO, mapping, diagramType);
        log.debug(LogUtils.createLog("Graphic node created", graphicNode));
        return graphicNode;
    }
}
