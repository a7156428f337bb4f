/*
 * Grows a graphic node's bounding box to make room for its children, one axis at a time.
 * fitChildrenBoundingBoxes walks the node's direct children and passes each GraphicNode to
 * fitChildBoundingBoxes. That method compares the child's bounding-box dimensions with the
 * parent's and pushes the parent's min and max outward in place. A static lookup maps each
 * vertical and horizontal alignment to a fraction of the extent.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;

import java.util.HashMap;
import java.util.Map;

public class NodeUtil
{
    /**
     * Fraction along an axis for each alignment: top and left are 0, middle and center are 0.5,
     * bottom and right are 1.
     */
    private static final Map<Object, UnitValue> alignmentRatios;
    static
    {
        alignmentRatios = new HashMap<Object, UnitValue>();
        alignmentRatios.put(VerticalAlignment.top, new UnitValue(0.0, Unit.ratio));
        alignmentRatios.put(VerticalAlignment.middle, new UnitValue(0.5, Unit.ratio));
        alignmentRatios.put(VerticalAlignment.bottom, new UnitValue(1.0, Unit.ratio));
        alignmentRatios.put(HorizontalAlignment.left, new UnitValue(0.0, Unit.ratio));
        alignmentRatios.put(HorizontalAlignment.center, new UnitValue(0.5, Unit.ratio));
        alignmentRatios.put(HorizontalAlignment.right, new UnitValue(1.0, Unit.ratio));
    }

    /**
     * Children are handled in list order. The first child that is not a GraphicNode raises a
     * RuntimeException, after earlier children have already widened the box.
     */
    public static void fitChildrenBoundingBoxes(final GraphicNode node)
    {
        for(Node child : node.getChildren())
        {
            if(child instanceof GraphicNode)
            {
                fitChildBoundingBoxes(node, (GraphicNode)child);
            }
            else
            {
                throw new RuntimeException("Cannot fit a bounding box to this node type. I will fix this later!");
            }
        }
    }

    private static void fitChildBoundingBoxes(final GraphicNode node, final GraphicNode child)
    {
        Point dimensions = node.getGraphic().getProperties().getBoundingBox().getDimensions();
        Point childDimensions = child.getGraphic().getProperties().getBoundingBox().getDimensions();

        // Only a child strictly wider than the parent widens it. The parent's min x drops and its
        // max x rises by half the child's width, with each result written back into the box's own
        // value. Example: a parent 10 wide and a child 16 wide give an offset of 8, so the parent
        // becomes 26 wide.
        if(childDimensions.getX().compareTo(dimensions.getX()) > 0)
        {
            UnitValue offset = childDimensions.getX().multiply(new UnitValue(0.5, Unit.ratio));
            UnitValue xMin = node.getGraphic().getProperties().getBoundingBox().getMin().getX();
            UnitValue xMax = node.getGraphic().getProperties().getBoundingBox().getMax().getX();
            xMin.subtract(offset, xMin);
            xMax.add(offset, xMax);
        }

        // Same rule on the y axis, using the child's height.
        if(childDimensions.getY().compareTo(dimensions.getY()) > 0)
        {
            UnitValue offset = childDimensions.getY().multiply(new UnitValue(0.5, Unit.ratio));
            UnitValue yMin = node.getGraphic().getProperties().getBoundingBox().getMin().getY();
            UnitValue yMax = node.getGraphic().getProperties().getBoundingBox().getMax().getY();
            yMin.subtract(offset, yMin);
            yMax.add(offset, yMax);
        }
    }
}
