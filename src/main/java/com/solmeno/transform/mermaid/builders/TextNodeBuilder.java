/*
 * Turns Mermaid shape and text DTOs into text-bearing scene nodes. buildNode lets the parent
 * builder create the graphic node, replaces its label with an HTML label sized to the shape width,
 * applies the DTO's position and bounding box, then strips the node's children. build makes a
 * standalone text node through TextNodeUtil. It picks width, color, size and alignment from the
 * DTO's type and the optional CSS styles, then adjusts overflow, padding and position for edges
 * and for certain node shapes.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidEdgeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.MessageDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextNodeBuilder extends GraphicNodeBuilder {

    private static final Logger log = LoggerFactory.getLogger(TextNodeBuilder.class);
    /**
     * Shape names whose text gets horizontal padding in build, matched exactly against
     * MermaidNodeDTO.getShape().
     */
    ArrayList<String> ShapesWithPaddedText = new ArrayList<>(
            Arrays.asList(
                    "diam", "diamond", "question", "decision",
                    "trapezoid-top", "inv_trapezoid", "manual",
                    "trap-t", "priority", "trapezoid", "trapezoid-bottom",
                    "trap-b", "hex", "hexagon", "prepare"
            ));

    @Override
    public Node buildNode(BaseShapeDTO baseShapeDTO, String diagramType, Mapping nodeMapping) throws IOException {
        GraphicNode graphicNode = (GraphicNode) super.buildNode(baseShapeDTO, diagramType, nodeMapping);
        // Override the label set by the super method with the shape's label
        String label = TextNodeUtil.buildHtml(baseShapeDTO.getLabel(), "none", baseShapeDTO.getWidth(), "center", "11");

        // The label is replaced after the parent build, so this HTML label wins over whatever the
        // parent set.
        TextNodeUtil.setTextNodeLabel(graphicNode, label);

        setPosition(baseShapeDTO, graphicNode);

        setBoundingBox(baseShapeDTO, graphicNode);

        // Children created by the parent builder are dropped, so the returned node carries only
        // its own graphic.
        graphicNode.getChildren().removeAll(graphicNode.getChildren());

        return graphicNode;
    }


    public GraphicNode build(BaseTextDTO basicTextDTO, String diagramType, CssStylesUtils cssStylesUtils) {
        log.debug("building text node for graphic node");

        String labelText = basicTextDTO.getLabel();
        // Message widths are estimated at 8 pixels per label character: a 5-character label gives
        // 40. Other DTOs use their own width.
        double width = basicTextDTO instanceof MessageDTO ? basicTextDTO.getLabel().length() * 8.0 : basicTextDTO.getWidth();
        double height = basicTextDTO.getHeight();
        // Without CSS styles the text falls back to color "none" and size "11".
        String color = cssStylesUtils != null ? cssStylesUtils.getTextColor() : "none";
        String textSize = cssStylesUtils != null ? cssStylesUtils.getTextSize() : "11";
        String textAlign = (basicTextDTO instanceof MermaidEdgeDTO) ? "justify" : "center";

        GraphicNode textNode = TextNodeUtil.generateTextNode(labelText, width, height, color, textAlign, textSize);
        // Edge labels are justified and may overflow horizontally on both sides instead of being
        // clipped to the estimated width.
        if (basicTextDTO instanceof MermaidEdgeDTO) {
            ((TextGraphic) textNode.getGraphic()).getStyle().setHorizontalOverflow(HorizontalOverflow.both);
        }

        if (basicTextDTO instanceof MermaidNodeDTO &&
                ShapesWithPaddedText.contains(((MermaidNodeDTO) basicTextDTO).getShape())) {
            // Padding is one sixth of the text width, e.g. 20 pixels for a 120-pixel-wide diamond.
            TextNodeUtil.addHorizontalPadding(
                    ((TextGraphic) textNode.getGraphic()),
                    new UnitValue((width / 6), Unit.pixel));
        }

        TextNodeUtil.adjustTextPosition(basicTextDTO, textNode);

        log.debug("built text node with id: " + textNode.getId());

        return textNode;
    }
}
