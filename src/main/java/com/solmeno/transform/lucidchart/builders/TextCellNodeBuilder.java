package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.tools.IdUtils;
import com.mxgraph.model.mxGeometry;

/**
 * Builds nodes for text-only cells and accepts every block.
 */
public class TextCellNodeBuilder extends TextNodeBuilder {

    @Override
    public boolean canBuildNode(NodeBuilder.Parameters parameters) {
        return true;
    }

    @Override
    public void setNodeIdAndGraphicProperties(NodeBuilder.Parameters parameters, GraphicNode textNode) {
        textNode.setId(IdUtils.getIdOrNewUUID(parameters.blockId));
        // The basic text type, as a GON-imported standalone text has.
        textNode.getGraphic().getProperties().setType("com.solmeno.shape.basic.basic_v1.default.text");
        textNode.getGraphic().getProperties().setLibrary("com.solmeno.shape.basic.basic_v1.default");

        mxGeometry geometry = null;
        // Calculation from the Lucidchart shape X, Y is the top-left corner
        double x = JsonUtils.getGeometryValue(parameters.block, "x");
        double y = JsonUtils.getGeometryValue(parameters.block, "y");
        double w = JsonUtils.getGeometryValue(parameters.block, "w");
        double h = JsonUtils.getGeometryValue(parameters.block, "h");

        // Normalize min/max to the node X and Y. This
        // early step makes the calculations for other node types easier
        Point min = new Point(0.0, 0.0, Unit.pixel);
        // The box starts at 0,0 with size w×h, while the position carries x,y. For example, x 100,
        // y 50, w 80, h 20 give a box (0,0)-(80,20) placed at (100,50).
        Point max = new Point(w, h, Unit.pixel);
        textNode.getBoundingBox().setMinMax(min, max);

        textNode.getTransform().setPosition(new Point(x, y, Unit.pixel));

        addPositionConstraints(parameters, textNode);
    }
}
