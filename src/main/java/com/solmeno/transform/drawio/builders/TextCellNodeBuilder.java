/*
 * Places a text cell's node from its drawio geometry and reuses the cell id, or a new UUID.
 * Relative geometry moves the node by its offset only. Absolute geometry sets a bounding box of
 * the cell's size and places the node at its x/y. Text under a parent line also gets a position
 * along the line and a perpendicular shift in its text style. Any other text cell gets position
 * constraints instead.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.drawio.mxgraph.Utils;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.mxgraph.model.mxGeometry;

// Builds all "text" elements (cells identified with a style of text;)
public class TextCellNodeBuilder extends TextNodeBuilder {

    @Override
    public boolean canBuildNode(Parameters parameters) {
        // Every cell is accepted, so the caller must choose this builder for text cells only.
        return true;
    }

    @Override
    public void setNodeIdAndGraphicProperties(final Parameters parameters, final GraphicNode textNode) {
        textNode.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));
        mxGeometry geometry = parameters.cell.getGeometry();
        // A relative cell without an offset keeps the node's existing position and bounding box.
        if (geometry.isRelative()) {
            if (geometry.getOffset() != null) {
                textNode.getTransform().setPosition(Utils.convert(geometry.getOffset()));
            }
        } else {
            //Configure Absolute Position/Scaling
            double x = geometry.getX();
            double y = geometry.getY();
            double w = geometry.getWidth();
            double h = geometry.getHeight();

            // The box is local to the node, from its origin to its size: w=120 and h=40 give (0,0)
            // to (120,40), and the node itself sits at (x,y).
            Point min = new Point(0, 0, Unit.pixel);
            Point max = new Point(w, h, Unit.pixel);

            textNode.getBoundingBox().setMinMax(min, max);
            textNode.getTransform().setPosition(new Point(x, y, Unit.pixel));
        }

        // Corner case: label attached to a parent line
        if(parameters.hasParentLine && (parameters.isEdgeLabel || parameters.isTextCell)) {
            Boolean isRelative = geometry.isRelative();

            if (isRelative) {

                TextGraphic textGraphic = (TextGraphic) textNode.getGraphic();
                // On a relative edge label, drawio's x runs from -1 at the source end to 1 at the
                // target end.
                double lineTValue = geometry.getX();
                textGraphic.getStyle().setLineTValue(calculateLineTValue(lineTValue));

                String verticalAlignmentString = StyleUtils.styleStringOrDefault(parameters.styleMap.get("verticalAlign"), "middle");

                textGraphic.getStyle().setLinePerpValue(calculateLinePerpValue(verticalAlignmentString));

            }
        }
        else {
            //Set any constraints
            addPositionConstraints(parameters, textNode);
        }

    }

    /**
     * Maps the range -1..1 onto 0..1: -1 gives 0, 0 gives 0.5, and 0.5 gives 0.75.
     */
    private double calculateLineTValue(double drawioLineTValue) {
        return (drawioLineTValue + 1) / 2;
    }

    private double calculateLinePerpValue(String verticalAlignmentString) {

        // "top" gives 15 and "bottom" gives -15. "middle", which is also the default when
        // verticalAlign is unset, gives 0, as does any other value.
        switch(verticalAlignmentString) {


        case "top":


            return 15;

        case "bottom":
            return -15;

        default:
            return 0;
        }

    }

}
