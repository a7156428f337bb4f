/*
 * Chooses a builder for a draw.io cell from its flags, builds the node, marks it for automatic
 * ordering and, when asked, wraps it in a positioned group. The builders are static and shared by
 * every instance, and the line, shape and SVG builders all receive the same text label builder
 * instance. A cell with no geometry goes to the null builder.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.tools.IdUtils;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterNodeBuilder extends NodeBuilder<Node> {

    private final static Logger logger = LoggerFactory.getLogger(MasterNodeBuilder.class);

    private final static TextCellNodeBuilder textCellBuilder = new TextCellNodeBuilder();
    private final static TextLabelNodeBuilder textLabelBuilder = new TextLabelNodeBuilder();
    private final static NullNodeBuilder nullBuilder = new NullNodeBuilder();
    private final static GroupNodeBuilder groupBuilder = new GroupNodeBuilder();
    private final static LineNodeBuilder lineBuilder = new LineNodeBuilder(textLabelBuilder);
    private final static MasterShapeNodeBuilder shapeBuilder = new MasterShapeNodeBuilder(textLabelBuilder);
    private final static SVGNodeBuilder svgNodeBuilder = new SVGNodeBuilder(textLabelBuilder);

    @Override
    public Node buildNode(Parameters parameters) {
        final mxICell cell = parameters.cell;
        final mxGeometry geometry = cell.getGeometry();

        // Default for cells without geometry. The checks below take the first match in order, so a
        // cell flagged as both group and line is built as a group, and a text cell without a
        // parent line falls through to the SVG or shape builder.
        NodeBuilder<? extends Node> builder = nullBuilder;

        if (geometry != null) {
            if(parameters.isGroup) {
                builder = groupBuilder;
            }
            else if(parameters.isLine) {
                builder = lineBuilder;
            }
            else if(parameters.isTextCell && parameters.hasParentLine) {
                builder = textCellBuilder;
            }
            else if(parameters.isResourceSvg) {
                builder = svgNodeBuilder;
            }
            else {
                builder = shapeBuilder;
            }
        }

        Node node = builder.buildNode(parameters);
        // A text cell with a blank label builds no node; the caller skips null.
        if (node == null) return null;
        // Auto order is set on the built node before any wrapping, so the wrapper group is not
        // marked.
        node.setAutoOrder(true);
        if(parameters.getShouldWrapGroupNode()) {
            // Wrap the node in a group placed at the cell's position; the node sits at the group's origin.
            GroupNode groupNode = new GroupNode();
            groupNode.setId(IdUtils.getNewUUID() + "_GROUP");
            // For a cell at 100,40 sized 80 by 30, the group sits at 100,40 with a box from 0,0 to
            // 80,30, and the node is reset to 0,0 inside it.
            groupNode.getTransform().setPosition(new Point(geometry.getX(), geometry.getY(), Unit.pixel));
            groupNode.getBoundingBox().setMinMax(new Point(0, 0, Unit.pixel),
                    new Point(geometry.getWidth(), geometry.getHeight(), Unit.pixel));
            node.getTransform().setPosition(new Point(0, 0, Unit.pixel));
            groupNode.getChildren().add(node);
            return groupNode;
        }
        return node;
    }

}
