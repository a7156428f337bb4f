/*
 * Lengthens or shortens the first or last segment of a polyline in place, and snaps a line's end
 * onto the bounding box of its connected node. Extension moves the end point along the line
 * through its neighbour, so the segment keeps its direction. Snapping works in world coordinates
 * to choose an amount, then applies it to the local path through extendPoint.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineManipulation {

    private static final Logger logger = LoggerFactory.getLogger(LineManipulation.class);

    /**
     * The first point moves, and its neighbour at index 1 sets the direction.
     */
    public static void extendStartPoint(List<Point> path, UnitValue amount) {
        extendPoint(path, amount, 0, 1);
    }
    public static void extendEndPoint(List<Point> path, UnitValue amount) {
        // The last point moves along the line from the second-to-last.
        extendPoint(path, amount, path.size() - 1, path.size() - 2);
    }
    
    public static void extendStartPoint(LineGraphic lineGraphic, UnitValue amount) {
        extendPoint(lineGraphic, amount, 0, 1);
    }
    public static void extendEndPoint(LineGraphic lineGraphic, UnitValue amount) {
        extendPoint(lineGraphic, amount, lineGraphic.getPath().size() - 1, lineGraphic.getPath().size() - 2);
    }
    
    /**
     * extend the beginning or end of a line by the given amount
     * @param pointIndex index of the point to move
     * @param previousPointIndex index of the neighbouring point the extension is measured from
     */
    public static void extendPoint(LineGraphic lineGraphic, UnitValue amount, int pointIndex, int previousPointIndex) {
        extendPoint(lineGraphic.getPath(), amount, pointIndex, previousPointIndex);
    }
    
    /**
     * Computes ratio = (distance + amount) / distance and lerps from the neighbour through the
     * moved point by that ratio, passing the moved point as the target. Example: a 10 px segment
     * with amount 5 gives ratio 1.5, putting the end 15 px from its neighbour; a negative amount
     * shortens. A zero pixel amount or a path of one point changes nothing.
     */
    public static void extendPoint(List<Point> path, UnitValue amount, int pointIndex, int previousPointIndex) {
        if(amount.equals(new UnitValue(0.0, Unit.pixel))) {
            return;
        }
        
        if(path.size() > 1) {
            Point prev = path.get(previousPointIndex);
            Point current = path.get(pointIndex);

            UnitValue distance = prev.distance(current);
            UnitValue newDistance = distance.add(amount);
            UnitValue ratio = newDistance.divide(distance);

            prev.lerp(current, ratio, current);
        }

    }

    /**
     * Snapping happens only when the line has a connection node at that end.
     */
    public static void snapStartPoint(LineGraphic lineGraphic) {
        if(lineGraphic.hasStartConnectionNode()) {
            snapPointToGraphic(lineGraphic, lineGraphic.getStartConnectionNode(), 0, 1);
        }
    }
    public static void snapEndPoint(LineGraphic lineGraphic) {
        if(lineGraphic.hasEndConnectionNode()) {
            snapPointToGraphic(lineGraphic, lineGraphic.getEndConnectionNode(), lineGraphic.getPath().size() - 1, lineGraphic.getPath().size() - 2);
        }
    }



    private static double computeDistance(UnitValue first, UnitValue second) {
        return first.subtract(second).absoluteValue().getValue(Unit.pixel);
    }

    /**
     * Moves the point and its neighbour into world space, along with the node's bounding box. On
     * each axis it takes the value closest() picks from the box's min, max and centre, and uses
     * the axis where the point is nearer to its pick. The signed gap is negated when the point
     * lies below its neighbour on that axis, so a positive amount lengthens the segment.
     */
    public static void snapPointToGraphic(LineGraphic lineGraphic, GraphicNode node, int pointIndex, int previousPointIndex) {
        List<Point> path = lineGraphic.getPath();
        if(path.size() > 1) {
            Point current = path.get(pointIndex);
            current = lineGraphic.getNode().getWorldTransform().transform(current);
            Point previous = lineGraphic.getNode().getWorldTransform().transform(path.get(previousPointIndex));
            BoundingBox boundingBox = new BoundingBox(node.getBoundingBox());
            boundingBox.applyTransform(node.getWorldTransform());
            
            Point center = boundingBox.getCenter();

            UnitValue closestX =  current.getX().closest(boundingBox.getMin().getX(), boundingBox.getMax().getX(), center.getX());
            UnitValue closestY =  current.getY().closest(boundingBox.getMin().getY(), boundingBox.getMax().getY(), center.getY());

            UnitValue amount;

            if(current.getX().distanceTo(closestX).compareTo(current.getY().distanceTo(closestY)) < 0) {
                amount = closestX.subtract(current.getX());
                if(current.getX().compareTo(previous.getX()) < 0) {
                    amount = amount.negate();
                }
            }
            else {
                amount = closestY.subtract(current.getY());
                if(current.getY().compareTo(previous.getY()) < 0) {
                    amount = amount.negate();
                }
            }
            extendPoint(lineGraphic, amount, pointIndex, previousPointIndex);


        }
    }

}
