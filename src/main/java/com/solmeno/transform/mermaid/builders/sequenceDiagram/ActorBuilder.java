/*
 * Lays out a sequence-diagram lifeline from an ActorDTO. The superclass builds the generic node, a
 * style is applied, and then the node's children are sized and centred inside the parent's
 * bounding box. The layout depends on the DTO's rectangle data. With it, the head box is child 0,
 * holding the label, and the timeline is child 1. Without it, the fixed-height actor figure is
 * child 0, a description box is child 1 and the timeline is child 2.
 */
package com.solmeno.transform.mermaid.builders.sequenceDiagram;

import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.builders.DynamicNodeBuilder;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.ActorDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.RectangleDataDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.LogUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActorBuilder extends DynamicNodeBuilder {

    private static final Logger log = LoggerFactory.getLogger(ActorBuilder.class);

    /**
     * Fixed height of the figure child in the actor layout; the description box fills the space
     * from this height down to getHeightOfShape.
     */
    private static final double LIFELINE_ACTOR_CONST_HEIGHT = 50;

    public ActorBuilder() {
    }


    @Override
    public Node buildNode(BaseShapeDTO baseShapeDTO, String diagramType, Mapping mapping) throws IOException {
        // Checked before the cast in updateLifelineNodeData, so a wrong DTO type fails here with a
        // clear message rather than a ClassCastException later.
        if (!(baseShapeDTO instanceof ActorDTO)) {
            log.error("Invalid instance of BaseShapeDTO. Expected an instance of ActorDTO");
            throw new IllegalArgumentException("Invalid instance of BaseShapeDTO. Expected an instance of ActorDTO");
        }
        // The cast assumes the superclass returns a GraphicNode for this shape; the children read
        // below must already exist on it.
        GraphicNode graphicNode = (GraphicNode) super.buildNode(baseShapeDTO, diagramType, mapping);

        // The style is applied before any child geometry is changed.
        setNodeStyle(graphicNode, baseShapeDTO, mapping, diagramType);

        return updateLifelineNodeData(graphicNode, (ActorDTO) baseShapeDTO);
    }

    private GraphicNode updateLifelineNodeData(GraphicNode graphicNode, ActorDTO actorDTO) {
        RectangleDataDTO rectData = actorDTO.getRectData();
        // A non-null rectangle data object selects the box-headed layout; otherwise the
        // stick-figure layout with a separate description box is used.
        if (rectData != null) {
            handleRectangleLifelineNode(graphicNode, actorDTO, rectData);

        } else {
            handleActorLifelineNode(graphicNode, actorDTO);
        }
        return graphicNode;
    }

    private void handleRectangleLifelineNode(GraphicNode graphicNode, ActorDTO actorDTO, RectangleDataDTO rectData) {
        log.debug(LogUtils.createLog("processing rectangle lifeline node", graphicNode));

        double width = actorDTO.getWidth();
        double height = actorDTO.getHeight();
        double rectHeight = rectData.getHeight();
        // The timeline takes whatever is left below the head, e.g. height 400 with a 50-high
        // rectangle gives a 350-high timeline centred at 50 + 175 = 225 above parentOffsetY.
        double remainingHeight = height - rectHeight;
        // Child positions are absolute, so the parent's minimum corner is added to every centre
        // computed below.
        double parentOffsetX = graphicNode.getBoundingBox().getMin().getX().getValue();
        double parentOffsetY = graphicNode.getBoundingBox().getMin().getY().getValue();

        GraphicNode lifelineNode = getChildNode(graphicNode, 0);
        updateBoundingBox(lifelineNode, width, rectHeight);
        // setPosition is given a centre point, hence the halved width and height.
        setPosition(lifelineNode, width / 2 + parentOffsetX, rectHeight / 2 + parentOffsetY);

        GraphicNode textNode = getChildNode(lifelineNode, 0);
        updateTextNodeFromParent(textNode, lifelineNode, actorDTO.getLabel(), HorizontalAlignment.center);


        double positionHeight = rectHeight + remainingHeight / 2 + parentOffsetY;
        GraphicNode umlTimelineNode = getChildNode(graphicNode, 1);
        setPosition(umlTimelineNode, width / 2 + parentOffsetX, positionHeight);
        updateBoundingBox(umlTimelineNode, width, remainingHeight);

        log.debug(LogUtils.createLog("successfully processed rectangle lifeline node", graphicNode));
    }

    private void handleActorLifelineNode(GraphicNode graphicNode, ActorDTO actorDTO) {
        log.debug(LogUtils.createLog("processing actor lifeline node", graphicNode));
        double parentOffsetX = graphicNode.getBoundingBox().getMin().getX().getValue();
        double parentOffsetY = graphicNode.getBoundingBox().getMin().getY().getValue();

        double width = actorDTO.getWidth();

        GraphicNode lifelineNode = getChildNode(graphicNode, 0);
        updateBoundingBox(lifelineNode, width, LIFELINE_ACTOR_CONST_HEIGHT);
        setPosition(lifelineNode, width / 2 + parentOffsetX, LIFELINE_ACTOR_CONST_HEIGHT / 2 + parentOffsetY);


        // Example: heightOfShape 80 gives a 30-high description box centred at 50 + 15 = 65 below
        // the parent's top.
        double shapeHeight = actorDTO.getHeightOfShape() - LIFELINE_ACTOR_CONST_HEIGHT;
        double positionHeight = LIFELINE_ACTOR_CONST_HEIGHT + shapeHeight / 2 + parentOffsetY;

        GraphicNode textNodeParent = getChildNode(graphicNode, 1);
        updateBoundingBox(textNodeParent, width, shapeHeight);
        setPosition(textNodeParent, width / 2 + parentOffsetX, positionHeight);
        GraphicNode textNode = getChildNode(textNodeParent, 0);
        updateTextNodeFromParent(textNode, textNodeParent, actorDTO.getDescription(), HorizontalAlignment.center);


        // The timeline runs from the bottom of the whole shape (figure plus description) to the
        // full actor height.
        double remainingHeight = actorDTO.getHeight() - actorDTO.getHeightOfShape();

        double positionHeightLine = actorDTO.getHeightOfShape() + remainingHeight / 2 + parentOffsetY;


        GraphicNode umlTimelineNode = getChildNode(graphicNode, 2);
        setPosition(umlTimelineNode, width / 2 + parentOffsetX, positionHeightLine);
        updateBoundingBox(umlTimelineNode, width, remainingHeight);

        log.debug(LogUtils.createLog("successfully processed actor lifeline node", graphicNode));

    }
}
