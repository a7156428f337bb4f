package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;

import java.util.List;

/**
 * Holds where a connector leaves its start shape and enters its end shape, each as a fraction of
 * that shape's transformed bounding box: 0 is the min edge and 1 the max edge on each axis.
 */
public class RelativeConnectionPoint {

    public static enum Position {LEFT, RIGHT, TOP, BOTTOM, INSIDE}
    /**
     * 0.5 is the box centre as a fraction. The constructor either overwrites all four fields or
     * throws, so these defaults never appear on a built instance.
     */
    private double entryX = 0.5;
    private double entryY = 0.5;
    private double exitX = 0.5;
    private double exitY = 0.5;

    public static BoundingBox getTransformedBoundingBox(GraphicNode node) {
        BoundingBox transformedBox = new BoundingBox(node.getBoundingBox());
        // Line graphics get a copy of their box with no transform applied.
        if (node.getGraphic() instanceof LineGraphic) {
            return transformedBox;
        }
        // When the node's own position is exactly the pixel origin, the parent's transform is
        // applied instead, if there is a parent. With no parent, the node's own transform is used,
        // the same as the else branch.
        if (node.getTransform().getPosition().equals(new Point(0, 0, Unit.pixel))) {//Checking for parent transform
            transformedBox.applyTransform(node.getParent() != null ? node.getParent().getTransform() : node.getTransform());
        } else {
            transformedBox.applyTransform(node.getTransform());
        }
        return transformedBox;
    }

    public RelativeConnectionPoint(GraphicNode startNode, GraphicNode endNode, List<Point> points) {
        BoundingBox startBoundingBox = getTransformedBoundingBox(startNode);
        BoundingBox endNodeBoundingBox = getTransformedBoundingBox(endNode);
        // Entry belongs to the end node and exit to the start node, so the shape names are read in
        // the opposite order to the boxes above.
        String entryShapeStencilName = endNode.getGraphic().getProperties().getShape();
        String exitShapeStencilName = startNode.getGraphic().getProperties().getShape();
        double startNodeRotationAngle = startNode.getTransform().getRotation().getValue();
        double endNodeRotationAngle = endNode.getTransform().getRotation().getValue();

        Point exitPoint;
        Point entryPoint;
        // Calculate endpoint relative point.
        if (points.size() > 1) {
            Point firstPoint = points.get(0);
            Point lastPoint = points.get(points.size() - 1);
            exitPoint = findPointPosition(firstPoint, startBoundingBox, exitShapeStencilName, startNodeRotationAngle);
            entryPoint = findPointPosition(lastPoint, endNodeBoundingBox, entryShapeStencilName, endNodeRotationAngle);
        } else {
            exitPoint = findPointPosition(points.get(0), startBoundingBox, exitShapeStencilName, startNodeRotationAngle);
            entryPoint = findPointPosition(points.get(0), endNodeBoundingBox, entryShapeStencilName, endNodeRotationAngle);
        }

        this.entryX = entryPoint.getX().getValue();
        this.entryY = entryPoint.getY().getValue();
        this.exitX = exitPoint.getX().getValue();
        this.exitY = exitPoint.getY().getValue();
    }

    /**
     * This method calculates the fractional position of a point within a bounding box.
     * It derives the absolute coordinates from the fractional point relative to a bounding box
     * and translates them into an absolute point. The bounding box, transformed from the given GraphicNode,
     * is used as a reference for these calculations.
     *
     * @param node            The GraphicNode representing the graphical node.
     * @param fractionalPoint The fractional point (relative to the bounding box) within the bounding box.
     * @return The absolute point (coordinates) based on the fractional point within the bounding box.
     */
    public static Point getFractionalPointPosition(GraphicNode node, Point fractionalPoint) {
        BoundingBox boundingBox = getTransformedBoundingBox(node);

        // Calculate dimensions of the bounding box
        double width = boundingBox.getMax().getX().getValue() - boundingBox.getMin().getX().getValue();
        double height = boundingBox.getMax().getY().getValue() - boundingBox.getMin().getY().getValue();

        // Retrieve the fractional point components (relative position within the bounding box)
        double fractionX = fractionalPoint.getX().getValue();
        double fractionY = fractionalPoint.getY().getValue();

        // Calculate the absolute position within the bounding box
        double positionX = boundingBox.getMin().getX().getValue() + width * fractionX;
        double positionY = boundingBox.getMin().getY().getValue() + height * fractionY;

        return new Point(positionX, positionY, Unit.pixel);
    }


    private static Point findPointPosition(Point relativePoint, BoundingBox boundingBox, String shapeName, double rotationAngle) {
        double cellWidth = boundingBox.getMax().getX().getValue() - boundingBox.getMin().getX().getValue();
        double cellHeight = boundingBox.getMax().getY().getValue() - boundingBox.getMin().getY().getValue();
        double cellX = boundingBox.getMin().getX().getValue();
        double cellY = boundingBox.getMin().getY().getValue();

        // The side found here is used only by the rectangle branch. The diamond, ellipse and
        // triangle branches work from the raw point.
        Position position = calculatePointPositionRelativeToShape(relativePoint.getX().getValue(), relativePoint.getY().getValue(), cellX, cellY, cellWidth, cellHeight, false);

        // Switching on a null String throws NullPointerException. Names must match exactly, and
        // every other shape is handled as a rectangle.
        switch (shapeName) {
            case "com.solmeno.stencil.diamond.basic_v1":
                // Get closest point on the edge for a diamond shape
                return getEdgeFractionalPointForDimond(relativePoint, boundingBox);
            case "com.solmeno.stencil.ellipse.basic_v1":
                // Get closest point on the edge for a circle shape
                return getEdgeFractionalPointForCircle(relativePoint, boundingBox);
            case "com.solmeno.stencil.triangle.basic_v1":
                // Calculate relative position for a triangle shape using rotation angle
                return getEdgeFractionalPointForTriangle(relativePoint, boundingBox, rotationAngle);
            default:
                // Handle rectangle or unknown shape
                Point[] edgePoints = getEdgePoints(position, cellX, cellY, cellWidth, cellHeight);
                Point closestPoint = getClosestPointOnEdge(relativePoint, edgePoints[0], edgePoints[1]);
                // Only a positive angle rotates. Zero and negative angles leave the edge point as
                // found.
                if (rotationAngle > 0) { // If rotation is applied, rotate the closest point around the center
                    double centerX = boundingBox.getCenter().getX().getValue();
                    double centerY = boundingBox.getCenter().getY().getValue();
                    closestPoint = getRotatedPoint(centerX, centerY, closestPoint, rotationAngle);
                }
                return calculateFractionalPoint(closestPoint, boundingBox);
        }
    }


    public static Point getRotatedPoint(double centerX, double centerY, Point point, double rotationAngle) {
        double initialX = point.getX().getValue();
        double initialY = point.getY().getValue();

        // Angles are in degrees. Y grows downward in these boxes, since min Y is the top, so a
        // positive angle turns clockwise on screen. For example, centre (0, 0), point (10, 0) and
        // 90 degrees give about (0, 10), apart from floating-point residue from cos.
        double rotationAngleRad = Math.toRadians(rotationAngle);

        // Translate point to origin
        double translatedX = initialX - centerX;
        double translatedY = initialY - centerY;

        // Apply rotation matrix
        double rotatedX = translatedX * Math.cos(rotationAngleRad) - translatedY * Math.sin(rotationAngleRad);
        double rotatedY = translatedX * Math.sin(rotationAngleRad) + translatedY * Math.cos(rotationAngleRad);

        // Translate point back
        double newX = rotatedX + centerX;
        double newY = rotatedY + centerY;

        return new Point(newX, newY, Unit.pixel);
    }

    /**
     * Calculate the position of a point relative to a triangular shape defined by its bounding box and rotation angle.
     * If rotation is applied, the point is rotated back around the bounding box center, and the closest point is found
     * on the unrotated triangle, so the fraction is in the shape's own frame.
     *
     * @param relativePoint The point to calculate its position relative to the triangle.
     * @param boundingBox   The bounding box of the triangular shape.
     * @param rotationAngle The rotation angle of the triangular shape.
     * @return The position of the point relative to the triangle.
     */
    private static Point getEdgeFractionalPointForTriangle(Point relativePoint, BoundingBox boundingBox, double rotationAngle) {
        Point boundingBoxCenter = boundingBox.getCenter();
        // Calculate original triangle vertices using non-rotated bounding box
        Point pointA = new Point(boundingBoxCenter.getX().getValue(), boundingBox.getMin().getY().getValue(), Unit.pixel); // Top vertex
        Point pointB = new Point(boundingBox.getMin().getX().getValue(), boundingBox.getMax().getY().getValue(), Unit.pixel); // Bottom-left vertex
        Point pointC = new Point(boundingBox.getMax().getX().getValue(), boundingBox.getMax().getY().getValue(), Unit.pixel); // Bottom-right vertex


        // If rotation is applied, rotate the point back around the center of the bounding box, into the triangle's own frame
        if (rotationAngle > 0) {
            relativePoint = getRotatedPoint(boundingBoxCenter.getX().getValue(), boundingBoxCenter.getY().getValue(), relativePoint, -rotationAngle);
        }
        Point[] triangleAllPoints = {pointA, pointB, pointC};
        Point closestPoint = TriangleUtil.findClosestPointOnTriangle(triangleAllPoints, relativePoint);
        // Calculate relative position using the bounding box and the closest point
        return calculateFractionalPoint(closestPoint, boundingBox);
    }

    /**
     * Calculate the position of a point relative to the ellipse inscribed in its bounding box.
     *
     * @param relativePoint A point to calculate its position relative to the circle.
     * @param boundingBox   The bounding box containing the circle.
     * @return The position of the point relative to the circle.
     */
    private static Point getEdgeFractionalPointForCircle(Point relativePoint, BoundingBox boundingBox) {
        Point centerPoint = boundingBox.getCenter();
        // Each axis is scaled by its half-extent so the ellipse becomes a unit circle; the point is
        // projected onto that circle and scaled back, so it lies on the ellipse outline.
        double radiusX = boundingBox.getMax().getX().getValue() - boundingBox.getCenter().getX().getValue();
        double radiusY = boundingBox.getMax().getY().getValue() - boundingBox.getCenter().getY().getValue();
        double cx = centerPoint.getX().getValue();
        double cy = centerPoint.getY().getValue();
        Point scaledPoint = new Point(cx + (relativePoint.getX().getValue() - cx) / radiusX,
                cy + (relativePoint.getY().getValue() - cy) / radiusY, Unit.pixel);
        Point pointOnUnitCircle = getClosestPointOnCircle(centerPoint, 1, scaledPoint);
        Point closestPointOnCircle = new Point(cx + (pointOnUnitCircle.getX().getValue() - cx) * radiusX,
                cy + (pointOnUnitCircle.getY().getValue() - cy) * radiusY, Unit.pixel);
        return calculateFractionalPoint(closestPointOnCircle, boundingBox);
    }

    /**
     * Calculate the position of a point relative to a diamond (rhombus) shape defined by its bounding box.
     *
     * @param relativePoint A point to calculate its position relative to the diamond.
     * @param boundingBox   The bounding box containing the diamond.
     * @return The position of the point relative to the diamond.
     */
    private static Point getEdgeFractionalPointForDimond(Point relativePoint, BoundingBox boundingBox) {
        Point closestPointOnEdge = null;
        Point edgeStart = null;
        Point edgeEnd = null;
        Point boundingBoxCenter = boundingBox.getCenter();

        // The point's quadrant around the centre selects one of the four diamond edges. Each edge
        // runs between a side vertex and the top or bottom vertex. Because of >=, a point exactly
        // on a centre line is counted on the left or upper side.
        if (boundingBoxCenter.getX().getValue() >= relativePoint.getX().getValue()) {
            if (boundingBoxCenter.getY().getValue() >= relativePoint.getY().getValue()) {
                edgeStart = new Point(boundingBox.getMin().getX().getValue(), boundingBoxCenter.getY().getValue(), Unit.pixel);
                edgeEnd = new Point(boundingBoxCenter.getX().getValue(), boundingBox.getMin().getY().getValue(), Unit.pixel);
            } else {
                edgeStart = new Point(boundingBox.getMin().getX().getValue(), boundingBoxCenter.getY().getValue(), Unit.pixel);
                edgeEnd = new Point(boundingBoxCenter.getX().getValue(), boundingBox.getMax().getY().getValue(), Unit.pixel);
            }

        } else {
            if (boundingBoxCenter.getY().getValue() >= relativePoint.getY().getValue()) {
                edgeStart = new Point(boundingBoxCenter.getX().getValue(), boundingBox.getMin().getY().getValue(), Unit.pixel);
                edgeEnd = new Point(boundingBox.getMax().getX().getValue(), boundingBoxCenter.getY().getValue(), Unit.pixel);
            } else {
                edgeStart = new Point(boundingBoxCenter.getX().getValue(), boundingBox.getMax().getY().getValue(), Unit.pixel);
                edgeEnd = new Point(boundingBox.getMax().getX().getValue(), boundingBoxCenter.getY().getValue(), Unit.pixel);
            }
        }
        closestPointOnEdge = getClosestPointOnEdge(relativePoint, edgeStart, edgeEnd);

        return calculateFractionalPoint(closestPointOnEdge, boundingBox);

    }

    /**
     * Calculate the closest point on a line segment defined by two points to another point.
     *
     * @param p         The point from which to find the closest point on the line segment.
     * @param edgeStart The starting point of the line segment.
     * @param edgeEnd   The ending point of the line segment.
     * @return The closest point on the line segment to the given point.
     */
    public static Point getClosestPointOnEdge(Point p, Point edgeStart, Point edgeEnd) {
        double x1 = edgeStart.getX().getValue();
        double y1 = edgeStart.getY().getValue();
        double x2 = edgeEnd.getX().getValue();
        double y2 = edgeEnd.getY().getValue();
        double px = p.getX().getValue();
        double py = p.getY().getValue();
        // Vector representing the line segment
        double dx = x2 - x1;
        double dy = y2 - y1;

        // If edgeStart and edgeEnd are the same point, return that point
        if (dx == 0 && dy == 0) {
            return new Point(edgeStart);
        }
        // Parameterize t as the projection of point p onto the line
        double t = ((px - x1) * dx + (py - y1) * dy) / (dx * dx + dy * dy);

        // Clamp t to the range [0, 1] to ensure it's within the segment
        t = Math.max(0, Math.min(1, t));

        // Find the closest point on the line using the parameter t
        double closestX = x1 + t * dx;
        double closestY = y1 + t * dy;

        return new Point(closestX, closestY, Unit.pixel);


    }

    /**
     * Calculate the closest point on the circumference of a circle to a relative point.
     *
     * @param circleCenterPoint The center point of the circle.
     * @param radius            The radius of the circle.
     * @param relativePoint     The point relative to which you want to find the closest point on the circumference.
     * @return The closest point on the circle.
     */
    public static Point getClosestPointOnCircle(Point circleCenterPoint, double radius, Point relativePoint) {
        double cx = circleCenterPoint.getX().getValue();
        double cy = circleCenterPoint.getY().getValue();
        double px = relativePoint.getX().getValue();
        double py = relativePoint.getY().getValue();

        // Calculate the vector from the circle center to the given point
        double dx = px - cx;
        double dy = py - cy;

        // Calculate the distance from the circle center to the given point
        double distance = Math.sqrt(dx * dx + dy * dy);

        // If the given point is at the circle center, return the center point
        if (distance == 0) {
            return new Point(circleCenterPoint);
        }

        // Normalize the vector to have a length of 1 (unit vector)
        double nx = dx / distance;
        double ny = dy / distance;

        // Find the closest point on the circle by scaling the unit vector to the radius
        double closestX = cx + nx * radius;
        double closestY = cy + ny * radius;

        return new Point(closestX, closestY, Unit.pixel);
    }


    private static Point calculateFractionalPoint(Point closestPoint, BoundingBox boundingBox) {
        double cellX = boundingBox.getMin().getX().getValue();
        double cellY = boundingBox.getMin().getY().getValue();
        double cellWidth = boundingBox.getMax().getX().getValue() - cellX;
        double cellHeight = boundingBox.getMax().getY().getValue() - cellY;
        return calculateFractionalPoint(closestPoint, cellX, cellY, cellWidth, cellHeight);
    }

    private static Point calculateFractionalPoint(Point closestPoint, double cellX, double cellY, double cellWidth, double cellHeight) {
        // Only the lower bound is clamped. A point past the max edge gives a fraction above 1, and
        // a point before the min edge gives 0. A zero width or height divides by zero: a point on
        // that min edge gives 0/0, and Math.max(0, NaN) stays NaN.
        double fractionalX = Math.max(0, (closestPoint.getX().getValue() - cellX) / cellWidth);
        double fractionalY = Math.max(0, (closestPoint.getY().getValue() - cellY) / cellHeight);
        // The result is a fraction of the box, not a pixel position.
        return new Point(fractionalX, fractionalY, Unit.point);
    }


    /**
     * Calculate and return the midpoint from an array of edge points
     * based on the specified position.
     *
     * @param edgePoints Array containing two edge points from which
     *                   the midpoint is calculated.
     * @param position   Position indicating which axis (X or Y) to consider
     *                   for midpoint calculation.
     * @return Midpoint as a Point object, or null for other positions.
     */
    private static Point getMidPoint(Point[] edgePoints, Position position) {
        Point midPoint = null;

        switch (position) {
            case TOP:
            case BOTTOM:
                // This relies on the order from getEdgePoints: TOP and BOTTOM pairs run left to
                // right, and LEFT and RIGHT pairs run top to bottom. Example: (10, 20) and (50,
                // 20) for TOP give (30, 20). INSIDE yields null.
                Point left = edgePoints[0];
                Point right = edgePoints[1];
                double midX = (left.getX().getValue() + right.getX().getValue()) / 2.0;
                midPoint = new Point(midX, right.getY().getValue(), Unit.pixel);
                break;
            case LEFT:
            case RIGHT:
                Point top = edgePoints[0];
                Point bottom = edgePoints[1];
                double midY = (top.getY().getValue() + bottom.getY().getValue()) / 2.0;
                midPoint = new Point(top.getX().getValue(), midY, Unit.pixel);
                break;
            default:
                break;
        }
        return midPoint;
    }

    /**
     * Calculate the edge points of a shape based on the specified position.
     *
     * @param position The position indicating which edge to consider for edge points calculation.
     * @param cellX    The x-coordinate of the upper-left corner of the shape.
     * @param cellY    The y-coordinate of the upper-left corner of the shape.
     * @param cellWidth The width of the shape.
     * @param cellHeight The height of the shape.
     * @return An array containing the coordinates of the two edge points of the shape.
     */
    private static Point[] getEdgePoints(Position position, double cellX, double cellY, double cellWidth, double cellHeight) {
        // These diagonal corners, min to max, are what INSIDE gets, because the switch leaves them
        // unchanged for that value.
        Point[] points = new Point[2];
        points[0] = new Point(cellX, cellY, Unit.pixel);
        points[1] = new Point(cellX + cellWidth, cellY + cellHeight, Unit.pixel);

        switch (position) {
            case TOP:
                points[0] = new Point(cellX, cellY, Unit.pixel);
                points[1] = new Point(cellX + cellWidth, cellY, Unit.pixel);
                break;
            case BOTTOM:
                points[0] = new Point(cellX, cellY + cellHeight, Unit.pixel);
                points[1] = new Point(cellX + cellWidth, cellY + cellHeight, Unit.pixel);
                break;
            case LEFT:
                points[0] = new Point(cellX, cellY, Unit.pixel);
                points[1] = new Point(cellX, cellY + cellHeight, Unit.pixel);
                break;
            case RIGHT:
                points[0] = new Point(cellX + cellWidth, cellY, Unit.pixel);
                points[1] = new Point(cellX + cellWidth, cellY + cellHeight, Unit.pixel);
                break;
            default:
                break;
        }
        return points;
    }

    /**
     * Calculates the relative position of a point to a rectangular area defined by its top-left corner,
     * width, and height.
     *
     * @param pointX         X-coordinate of the point.
     * @param pointY         Y-coordinate of the point.
     * @param shapeStartX    X-coordinate of the top-left corner of the rectangular area.
     * @param shapeStartY    Y-coordinate of the top-left corner of the rectangular area.
     * @param width          Width of the rectangular area.
     * @param height         Height of the rectangular area.
     * @param allowInside    Flag for allowing the INSIDE position; currently not used.
     * @return The relative position of the point (LEFT, RIGHT, TOP, BOTTOM) relative to the rectangular area.
     */
    public static Position calculatePointPositionRelativeToShape(
            double pointX, double pointY,
            double shapeStartX, double shapeStartY,
            double width, double height, boolean allowInside) {
        double left = shapeStartX;
        double right = (shapeStartX + width);
        double top = shapeStartY;
        double bottom = (shapeStartY + height);
        // Only when the box starts at x = 0 is the vertical test made before the horizontal one.
        // With x from 0 to 100 and y from 50 to 150, the point (200, 10) yields TOP here, although
        // the general checks below would yield RIGHT.
        if (shapeStartX == 0) {
            if (pointY < shapeStartY) {
                return Position.TOP;
            } else if (pointY > shapeStartY + height) {
                return Position.BOTTOM;
            }
        }
        // Likewise, a box starting at y = 0 tests the horizontal side before any vertical check.
        if (shapeStartY == 0) {
            if (pointX < shapeStartX) {
                return Position.LEFT;
            } else if (pointX > shapeStartX + width) {
                return Position.RIGHT;
            }
        }

        // The order decides corners and boundaries. LEFT and RIGHT are tested before TOP and
        // BOTTOM, so a point beyond a corner is classed by its horizontal side. A point lying
        // exactly on an edge line counts as being on that side.
        if (pointX <= left) {
            return Position.LEFT;
        }
        if (pointX >= right) {
            return Position.RIGHT;
        }
        if (pointY <= top) {
            return Position.TOP;
        }
        if (pointY >= bottom) {
            return Position.BOTTOM;
        }
        // A point strictly inside the box also comes back as LEFT. allowInside is never read, so
        // INSIDE is never returned here.
        return Position.LEFT;
    }


    public double getEntryX() {
        return entryX;
    }

    public double getEntryY() {
        return entryY;
    }

    public double getExitX() {
        return exitX;
    }

    public double getExitY() {
        return exitY;
    }

}
