/*
 * Works out where an edge leaves its source cell and meets its target cell, as fractions of each
 * cell's width and height, and keeps them as strings (0.5 is the middle). The constructor picks
 * the waypoint that faces each cell, classifies which side of the cell it lies on, samples that
 * side every 5 units for the spot nearest the waypoint, and divides that spot's offset by the cell
 * size. The cell origin comes from worldSource or worldTarget when given, otherwise from the cell
 * geometry's own x and y; width and height always come from the geometry. The side test is public
 * and is also used on its own.
 */
package com.solmeno.transform.drawio.mxgraph;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.mxgraph.model.mxICell;

import java.util.List;

public class RelativeConnectionPoint implements IConnectionPoint {
    /**
     * Side of a rectangle a point falls on. INSIDE is returned only when the caller allows it, so
     * the side-sampling code never sees it.
     */
    public enum Position {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM,
        INSIDE
    }

    /**
     * Defaults put both anchors at the cell centre; the constructor overwrites all four when it
     * completes.
     */
    private String entryX = "0.5";
    private String entryY = "0.5";

    private String exitX = "0.5";
    private String exitY = "0.5";

    /**
     * points must hold at least one entry, since points.get(0) is read in both branches. With two
     * or more points, both cells must be non-null because their geometry is read directly; only
     * findPointPosition handles a null cell.
     */
    public RelativeConnectionPoint(mxICell sourceCell, mxICell targetCell, List<Point> points,Point worldSource,Point worldTarget) {
        Point exitPoint;
        Point entryPoint;
        if (points.size() > 1) {
            Point firstPoint = points.get(0);
            Point lastPoint = points.get(points.size() - 1);

            // Inside is allowed here so a first waypoint lying on or within the source's bounds
            // can be detected and skipped.
            Position firstPointPosition = calculatePointPositionRelativeToShape(
                    firstPoint.getX().getValue(),
                    firstPoint.getY().getValue(),
                    worldSource != null? worldSource.getX().getValue() :sourceCell.getGeometry().getX(),
                    worldSource != null? worldSource.getY().getValue() :sourceCell.getGeometry().getY(),
                    sourceCell.getGeometry().getWidth(),
                    sourceCell.getGeometry().getHeight(),
                    true
            );

            Position lastPointPosition = calculatePointPositionRelativeToShape(
                    lastPoint.getX().getValue(),
                    lastPoint.getY().getValue(),
                    worldTarget != null? worldTarget.getX().getValue() :targetCell.getGeometry().getX(),
                    worldTarget != null? worldTarget.getY().getValue() :targetCell.getGeometry().getY(),
                    targetCell.getGeometry().getWidth(),
                    targetCell.getGeometry().getHeight(),
                    true
            );

            // A first waypoint inside the source would give no useful side, so the next waypoint
            // decides where the edge leaves.
            if (firstPointPosition == Position.INSIDE && points.size() > 1) {
                exitPoint = findPointPosition(points.get(1), sourceCell, worldSource);
            } else {
                exitPoint = findPointPosition(firstPoint, sourceCell, worldSource);
            }
            // The second-to-last point is used only with three or more points; with exactly two,
            // stepping back would reach the source-side point, so the last point is kept even if
            // it lies inside the target.
            if (lastPointPosition == Position.INSIDE && points.size() > 2) {
                entryPoint = findPointPosition(points.get(points.size() - 2), targetCell, worldTarget);
            } else {
                entryPoint = findPointPosition(lastPoint, targetCell, worldTarget);
            }
        } else {
            // A single point sets both ends, measured once against each cell.
            exitPoint = findPointPosition(points.get(0), sourceCell, worldSource);
            entryPoint = findPointPosition(points.get(0), targetCell, worldTarget);
        }

        // String.valueOf on a double gives text such as "1.0" or "0.25".
        this.entryX = String.valueOf(entryPoint.getX().getValue());
        this.entryY = String.valueOf(entryPoint.getY().getValue());
        this.exitX = String.valueOf(exitPoint.getX().getValue());
        this.exitY = String.valueOf(exitPoint.getY().getValue());
    }

    /**
     * Example: cell at (100,50), size 80x40, point (200,70). x is past the right edge 180, so
     * RIGHT; the edge runs (180,50) to (180,90), sampling finds (180,70), and the fraction is
     * ((180-100)/80, (70-50)/40) = (1.0, 0.5). A null cell gives the centre (0.5, 0.5).
     */
    private static Point findPointPosition(Point relativePoint, mxICell cell, Point worldCellPoint) {
        Point point = null;
        if (cell == null) {
            return new Point(0.5, 0.5,Unit.pixel);
        }

        double cellWidth = cell.getGeometry().getWidth();
        double cellHeight = cell.getGeometry().getHeight();
        double cellX = cell.getGeometry().getX();
        double cellY = cell.getGeometry().getY();

        // A world position replaces the geometry's x and y, which are relative to the cell's
        // parent.
        if (worldCellPoint != null) {
            cellX = worldCellPoint.getX().getValue();
            cellY = worldCellPoint.getY().getValue();
        }

        Position position = calculatePointPositionRelativeToShape(
                relativePoint.getX().getValue(),
                relativePoint.getY().getValue(),
                cellX,
                cellY,
                cellWidth,
                cellHeight,
                false
        );

        Point[] edgePoints = getEdgePoints(position, cellX, cellY, cellWidth, cellHeight);
        Point closestPoint = findClosestPoint(relativePoint, edgePoints, position);

        return calculateFractionalPoint(closestPoint, cellX, cellY, cellWidth, cellHeight);
    }

    private static Point calculateFractionalPoint(Point closestPoint, double cellX, double cellY, double cellWidth, double cellHeight) {
        // Divides in double arithmetic, so a zero-width or zero-height cell gives Infinity or NaN
        // instead of an exception.
        double fractionalX = (closestPoint.getX().getValue() - cellX) / cellWidth;
        double fractionalY = (closestPoint.getY().getValue() - cellY) / cellHeight;
        return new Point( fractionalX, fractionalY,Unit.point);
    }

    /**
     * Walks the side from its first corner in steps of 5 and keeps the sample with the smallest
     * straight-line distance; ties keep the earlier sample. The far corner is sampled only when
     * the side length is a multiple of 5, so on a 12-unit side the samples are 0, 5 and 10.
     * INSIDE, or a side of negative length, gives null.
     */
    private static Point findClosestPoint(Point relativePoint, Point[] edgePoints, Position position) {
        Point closestPoint = null;
        double minDistance = Double.MAX_VALUE;
        // The step sets the precision: on an 80-wide cell, fractions move in steps of 5/80 =
        // 0.0625.
        double step = 5;

        switch (position) {
            case TOP -> {
                Point topLeft = edgePoints[0];
                Point topRight = edgePoints[1];
                for (double x = topLeft.getX().getValue(); x <= topRight.getX().getValue(); x += step) {
                    Point edgePoint = new Point( x, topLeft.getY().getValue(),Unit.pixel);
                    double distance = Math.sqrt(Math.pow(relativePoint.getX().getValue() - edgePoint.getX().getValue(), 2) + Math.pow(relativePoint.getY().getValue() - edgePoint.getY().getValue(), 2));
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestPoint = edgePoint;
                    }
                }
            }
            case LEFT -> {
                Point leftTop = edgePoints[0];
                Point leftBottom = edgePoints[1];
                for (double y = leftTop.getY().getValue(); y <= leftBottom.getY().getValue(); y += step) {
                    Point edgePoint = new Point( leftTop.getX().getValue(), y,Unit.pixel);
                    double distance = Math.sqrt(Math.pow(relativePoint.getX().getValue() - edgePoint.getX().getValue(), 2) + Math.pow(relativePoint.getY().getValue() - edgePoint.getY().getValue(), 2));
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestPoint = edgePoint;
                    }
                }
            }
            case RIGHT -> {
                Point rightTop = edgePoints[0];
                Point rightBottom = edgePoints[1];
                for (double y = rightTop.getY().getValue(); y <= rightBottom.getY().getValue(); y += step) {
                    Point edgePoint = new Point( rightTop.getX().getValue(), y,Unit.pixel);
                    double distance = Math.sqrt(Math.pow(relativePoint.getX().getValue() - edgePoint.getX().getValue(), 2) + Math.pow(relativePoint.getY().getValue() - edgePoint.getY().getValue(), 2));
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestPoint = edgePoint;
                    }
                }
            }
            case BOTTOM -> {
                Point bottomLeft = edgePoints[0];
                Point bottomRight = edgePoints[1];
                for (double x = bottomLeft.getX().getValue(); x <= bottomRight.getX().getValue(); x += step) {
                    Point edgePoint = new Point( x, bottomLeft.getY().getValue(),Unit.pixel);
                    double distance = Math.sqrt(Math.pow(relativePoint.getX().getValue() - edgePoint.getX().getValue(), 2) + Math.pow(relativePoint.getY().getValue() - edgePoint.getY().getValue(), 2));
                    if (distance < minDistance) {
                        minDistance = distance;
                        closestPoint = edgePoint;
                    }
                }
            }
        }

        return closestPoint;
    }

    /**
     * Returns a side's two corners, ordered from the smaller to the larger coordinate along that
     * side; for INSIDE both entries stay null.
     */
    private static Point[] getEdgePoints(Position position, double cellX, double cellY, double cellWidth, double cellHeight) {
        Point[] points = new Point[2];
        switch (position) {
            case TOP -> {
                points[0] = new Point( cellX, cellY,Unit.pixel);
                points[1] = new Point( cellX + cellWidth, cellY,Unit.pixel);
            }
            case LEFT -> {
                points[0] = new Point( cellX, cellY,Unit.pixel);
                points[1] = new Point( cellX, cellY + cellHeight,Unit.pixel);
            }
            case RIGHT -> {
                points[0] = new Point( cellX + cellWidth, cellY,Unit.pixel);
                points[1] = new Point( cellX + cellWidth, cellY + cellHeight,Unit.pixel);
            }
            case BOTTOM -> {
                points[0] = new Point( cellX, cellY + cellHeight,Unit.pixel);
                points[1] = new Point( cellX + cellWidth, cellY + cellHeight,Unit.pixel);
            }
        }
        return points;
    }

    /**
     * Edges count as inside, since the comparisons are inclusive. The checks run in order, so left
     * and right win over top and bottom: a point both left of and above the shape is LEFT.
     * Example: shape at (10,10), size 20x20, point (5,0) gives LEFT.
     */
    public static Position calculatePointPositionRelativeToShape(double pointX, double pointY, double shapeStartX, double shapeStartY, double width, double height, boolean allowInside) {
        double left = shapeStartX;
        double right = shapeStartX + width;
        double top = shapeStartY;
        double bottom = shapeStartY + height;

        // When the shape starts at 0 on one axis, first check whether the point lies
        // beyond the shape's edges on the other axis.
        if (shapeStartX == 0) {
            // With a zero x origin, a point above or below wins even if it is also left or right:
            // shape at (0,10), size 20x20, point (-5,0) gives TOP, not LEFT.
            if (pointY < shapeStartY)
                return Position.TOP;
            else if (pointY > shapeStartY + height)
                return Position.BOTTOM;
        }
        if (shapeStartY == 0) {
            if (pointX < shapeStartX)
                return Position.LEFT;
            else if (pointX > shapeStartX + width)
                return Position.RIGHT;
        }
        // When inside is not allowed, a point on or within the rectangle fails every later test
        // and ends up BOTTOM.
        if (pointX >= left &&
                pointX <= right &&
                pointY >= top &&
                pointY <= bottom &&
                allowInside)
            return Position.INSIDE;
        if (pointX < left)
            return Position.LEFT;
        else if (pointX > right)
            return Position.RIGHT;
        else if (pointY < top)
            return Position.TOP;
        return Position.BOTTOM;
    }

    /**
     * The getters return the strings built in the constructor, for example "1.0" for the far side
     * of the cell.
     */
    @Override
    public String getEntryX() {
        return this.entryX;
    }

    @Override
    public String getEntryY() {
        return this.entryY;
    }

    @Override
    public String getExitX() {
        return this.exitX;
    }

    @Override
    public String getExitY() {
        return this.exitY;
    }
}
