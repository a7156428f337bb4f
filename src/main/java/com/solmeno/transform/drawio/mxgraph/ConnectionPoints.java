/*
 * Computes where an edge leaves its source cell and enters its target cell, as fractions of each
 * cell's width and height (0,0 top-left, 1,1 bottom-right), and exposes them as strings through
 * the IConnectionPoint getters. The constructor validates the endpoints, gathers position and size
 * for each end (a missing cell becomes a zero-size box at the line's own terminal point), then
 * picks a strategy from the "edgeStyle" style entry. The orthogonal, elbow and entity-relation
 * strategies choose fixed side midpoints from how the two boxes overlap. Any other style uses the
 * angle between the box centres to find where that direction crosses each box's border.
 */
package com.solmeno.transform.drawio.mxgraph;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.mxgraph.model.mxICell;

import java.util.Map;

public class ConnectionPoints implements IConnectionPoint {

    /**
     * The boxes count as overlapping on the y axis unless one lies wholly above the other;
     * touching edges (source bottom equal to target top) still count as overlapping.
     */
    private static boolean doCellsOverlapVertically(double sourceCellY, double sourceCellHeight, double targetCellY, double targetCellHeight) {
        // note: we increase the y axis as we go down.
        if (sourceCellY + sourceCellHeight < targetCellY) {
            return false;
        } else if (sourceCellY > targetCellY + targetCellHeight) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as the vertical test, applied to x ranges: touching edges count as overlap.
     */
    private static boolean doCellsOverlapHorizontally(double sourceCellX, double sourceCellWidth, double targetCellX, double targetCellWidth) {
        if (sourceCellX + sourceCellWidth < targetCellX) {
            return false;
        } else if (sourceCellX > targetCellX + targetCellWidth) {
            return false;
        }
        return true;
    }

    /**
     * Uses <=, so a source whose right edge exactly meets the target's left edge is left of it;
     * the strict overlap tests treat that same case as overlapping, and those tests are checked
     * first.
     */
    private static boolean isSourceLeftOfTarget(double sourceCellX, double sourceCellWidth, double targetCellX) {
        return sourceCellX + sourceCellWidth <= targetCellX;
    }

    /**
     * Like isSourceLeftOfTarget, but on y, where smaller y is higher on the page.
     */
    private static boolean isSourceAboveTarget(double sourceCellY, double sourceCellHeight, double targetCellY) {
        return sourceCellY + sourceCellHeight <= targetCellY;
    }

    // this method finds an angle theta based on a vector x,y
    // is normalized to 360 degrees, starting in the upper right
    // quadrant and work counter-clock wise.
    private static double calculateTheta(double x, double y) {

        // returns the angle theta
        double angle = Math.toDegrees(Math.atan2(y, x) - Math.atan2(0,0));

        // normalize that angle to be 0-360
        if (angle < 0) {
            // After conversion Math.atan2 gives -180 to 180 degrees, and the subtracted
            // Math.atan2(0,0) is 0, so only negative results need shifting: the vector (-1,-1)
            // gives -135, stored as 225.
            angle += 360;
        }
        return angle;
    }

    /**
     * Returns the direction from source centre to target centre, counter-clockwise from east.
     */
    private static double calculateTheta(double sourceCellX, double sourceCellY, double targetCellX, double targetCellY) {

        double x = targetCellX - sourceCellX;
        // Example: source (0,0), target (10,-10) on screen gives x = 10, y = 10, so 45 degrees, up
        // and to the right.
        double y = sourceCellY - targetCellY; // y is flipped in graphics programming.

        return calculateTheta(x, y);
    }


    /**
     * Returns the point where a ray from the box centre at the given angle meets the border, as
     * width/height fractions. The rotation shifts the angle before a side is chosen.
     */
    private static Point findAngularConnectionPoint(double width, double height, double rotation, double angle) {

        // the angle runs counter-clockwise, with zero degrees pointing EAST.

        if (rotation != 0) {
            // A negative rotation is moved into 0..360 first so the sum stays non-negative for the
            // modulo.
            if (rotation < 0) {
                rotation += 360;
            }
            angle = (angle + rotation) % 360;
        }
        // Without rotation no modulo is applied, and the target call passes angle + 180, up to
        // just under 540; one subtraction brings it back into 0..360, e.g. 225 + 180 = 405 becomes
        // 45.
        if (angle >= 360) {
            angle -= 360;
        }

        // Exact compass angles return side midpoints directly; in the quadrant branches below, the
        // tangent of 90 degrees would be unbounded.
        if (angle == 0) {
            return new Point(1.0, 0.5, Unit.point);
        } else if (angle == 90) {
            return new Point(0.5, 0.0, Unit.point);
        } else if (angle == 180) {
            return new Point(0.0, 0.5, Unit.point);
        } else if (angle == 270) {
            return new Point(0.5, 1.0, Unit.point);
        } else if (angle < 90) {
            // The corner angle splits the quadrant: at or below it the ray hits the east side,
            // above it the north side. Example: width 100, height 50 gives a corner angle of about
            // 26.57 degrees; angle 20 gives y = (25 - 50 * tan 20) / 50 ≈ 0.136, and angle 45
            // gives x = (50 + 25 * tan 45) / 100 = 0.75.
            if (angle <= calculateTheta(width / 2.0, height / 2.0)) {
                // we are on the EAST side
                double value = (height / 2.0) - ((width / 2.0) * Math.tan(Math.toRadians(angle)));
                double y = value / height;
                return new Point(1.0, y, Unit.point);
            } else {
                // we are on the NORTH side
                double value = (width / 2.0) + ((height / 2.0) * Math.tan(Math.toRadians(90.0 - angle)));
                double x = value / width;
                return new Point(x, 0.0, Unit.point);
            }
        } else if (angle > 90 && angle < 180) {
            // Corner angle here is that of (-w/2, h/2), e.g. about 153.43 degrees for a 100 by 50
            // box; the north-side x falls left of centre.
            if (angle <= calculateTheta(width / -2.0, height / 2.0)) {
                // we are on the NORTH side
                double value = (width / 2.0) - ((height / 2.0) * Math.tan(Math.toRadians(angle - 90.0)));
                double x = value / width;
                return new Point(x, 0.0, Unit.point);
            } else {
                // we are on the WEST side
                double value = (height / 2.0) - ((width / 2.0) * Math.tan(Math.toRadians(180.0 - angle)));
                double y = value / height;
                return new Point(0.0, y, Unit.point);
            }
        } else if (angle > 180 && angle < 270) {
            // Lower-left quadrant; the corner angle is that of (-w/2, -h/2), about 206.57 degrees
            // for a 100 by 50 box.
            if (angle <= calculateTheta(width / -2.0, height / -2.0)) {
                // we are on the WEST side
                double value = (height / 2.0) + ((width / 2.0) * Math.tan(Math.toRadians(angle - 180.0)));
                double y = value / height;
                return new Point(0.0, y, Unit.point);
            } else {
                // we are on the SOUTH side
                double value = (width / 2.0) - ((height / 2.0) * Math.tan(Math.toRadians(270.0 - angle)));
                double x = value / width;
                return new Point(x, 1.0, Unit.point);
            }
        } else {
          // This branch takes every angle above 270 and below 360; the corner angle is that of
          // (w/2, -h/2).
          if (angle <= calculateTheta(width / 2.0, height / -2.0)) {
                // we are on the SOUTH side
                double value = (width / 2.0) + ((height / 2.0) * Math.tan(Math.toRadians(angle - 270.0)));
                double x = value / width;
                return new Point(x, 1.0, Unit.point);
            } else {
                // we are on the EAST side
                double value = (height / 2.0) + ((width / 2.0) * Math.tan(Math.toRadians(360.0 - angle)));
                double y = value / height;
                return new Point(1.0, y, Unit.point);
            }
        }
    }

    // basically the connection point is based on the boundry points of the object and
    // the angle to the other object.
    private static PointPair findAngularConnectionPointPair(double sourceCellWidth, double sourceCellHeight, double sourceRotation, double targetCellWidth, double targetCellHeight, double targetRotation, double angle) {

        // calculate the connection point for the source (exit point)
        Point sourceConnectionPoint = findAngularConnectionPoint(sourceCellWidth, sourceCellHeight, sourceRotation, angle);

        // calculate the connection point for the target (entry point)
        Point targetConnectionPoint = findAngularConnectionPoint(targetCellWidth, targetCellHeight, targetRotation, angle + 180.0);

        // The target uses the opposite direction, so its entry point lies on the side facing the
        // source.
        return new PointPair(sourceConnectionPoint, targetConnectionPoint);
    }

    /**
     * Picks side midpoints only. If the y ranges overlap the edge runs east-west; else if the x
     * ranges overlap it runs north-south; otherwise the source exits east or west and the target
     * is entered from its top or bottom.
     */
    private static PointPair findOrthogonalConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth, double sourceCellHeight, double targetCellX, double targetCellY, double targetCellWidth, double targetCellHeight) {

        // Both flags are computed up front but only read in the branches where they apply.
        boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
        boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);

        // With vertical overlap, "not left" means the source sits to the right or the boxes also
        // overlap in x; both cases exit west and enter east.
        if (doCellsOverlapVertically(sourceCellY, sourceCellHeight, targetCellY, targetCellHeight)) {
            // is the source to the left of the target
            if (sourceIsLeftOfTarget) {
                return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.0, 0.5, Unit.point));
            } else {
                return new PointPair(new Point(0.0, 0.5, Unit.point), new Point(1, 0.5, Unit.point));
            }
        } else if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth)) {
            // is the source above the target
            if (sourceIsAboveTarget) {
                // note - because we increase y as we go "down", above is the value
                // that is smaller.
                return new PointPair(new Point(0.5, 1.0, Unit.point), new Point(0.5, 0.0, Unit.point));
            } else {
                return new PointPair(new Point(0.5, 0, Unit.point), new Point(0.5, 1.0, Unit.point));
            }
        } else if (sourceIsAboveTarget) {
            // Diagonal case with the source higher: the target is entered at its top midpoint, and
            // the source exits toward the target's side.
            if (sourceIsLeftOfTarget) {
                return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.5, 0.0, Unit.point));
            } else {
                return new PointPair(new Point(0, 0.5, Unit.point), new Point(0.5, 0.0, Unit.point));
            }
        } else if (sourceIsLeftOfTarget) {
            // Source lower and to the left: exit east, enter at the target's bottom midpoint.
            return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.5, 1.0, Unit.point));
        } else {
            return new PointPair(new Point(0, 0.5, Unit.point), new Point(0.5, 1.0, Unit.point));
        }
    }

    /**
     * Same overlap handling as the orthogonal strategy, but a diagonal layout always links the
     * bottom and top midpoints, choosing which is exit and which is entry by vertical order only.
     */
    private static PointPair findVerticalElbowConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth, double sourceCellHeight, double targetCellX, double targetCellY, double targetCellWidth, double targetCellHeight) {

        boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
        boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);

        // Vertical overlap takes priority here, so side-by-side boxes still connect east-west
        // despite the vertical elbow.
        if (doCellsOverlapVertically(sourceCellY, sourceCellHeight, targetCellY, targetCellHeight)) {
            // is the source to the left of the target
            if (sourceIsLeftOfTarget) {
                return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.0, 0.5, Unit.point));
            } else {
                return new PointPair(new Point(0, 0.5, Unit.point), new Point(1, 0.5, Unit.point));
            }
        } else if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth)) {
            // is the source above the target
            if (sourceIsAboveTarget) {
                // note - because we increase y as we go "down", above is the value
                // that is smaller.
                return new PointPair(new Point(0.5, 1.0, Unit.point), new Point(0.5, 0.0, Unit.point));
            } else {
                return new PointPair(new Point(0.5, 0.0, Unit.point), new Point(0.5, 1.0, Unit.point));
            }
        } else if (sourceIsAboveTarget) {
            // bottom border to top border.
            return new PointPair(new Point(0.5, 1.0, Unit.point), new Point(0.5, 0.0, Unit.point));
        } else {
            // top to bottom.
            return new PointPair(new Point(0.5, 0, Unit.point), new Point(0.5, 1.0, Unit.point));
        }
    }

    /**
     * Only horizontal overlap is tested: stacked boxes connect top/bottom, and every other layout,
     * including vertically overlapping boxes, connects east-west by horizontal order.
     */
    private static PointPair findHorizontalElbowConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth, double sourceCellHeight, double targetCellX, double targetCellY, double targetCellWidth, double targetCellHeight) {

        boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
        boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);

        if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth)) {
            // is the source above the target
            if (sourceIsAboveTarget) {
                // note - because we increase y as we go "down", above is the value
                // that is smaller.
                return new PointPair(new Point(0.5, 1.0, Unit.point), new Point(0.5, 0.0, Unit.point));
            } else {
                return new PointPair(new Point(0.5, 0, Unit.point), new Point(0.5, 1.0, Unit.point));
            }
        } else if (sourceIsLeftOfTarget) {
                // Here the boxes do not overlap in x, so not being left means the source is right
                // of the target.
                return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.0, 0.5, Unit.point));
        } else {
                return new PointPair(new Point(0, 0.5, Unit.point), new Point(1, 0.5, Unit.point));
        }
    }

    /**
     * Always uses the east or west midpoints; when the x ranges overlap, both ends use the east
     * midpoint.
     */
    private static PointPair findEntityRelationConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth, double sourceCellHeight, double targetCellX, double targetCellY, double targetCellWidth, double targetCellHeight) {

        // this type of relationship is always on the west/east line

        if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth)) {

            // make both the same if the cells overlap.
            PointPair pointPair = new PointPair(new Point(1, 0.5, Unit.point), new Point(1, 0.5, Unit.point));
            return pointPair;
        }
        // Reached only when x ranges do not overlap, so the two outcomes below cover left and
        // right.
        if (isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX)) {
             return new PointPair(new Point(1, 0.5, Unit.point), new Point(0.0, 0.5, Unit.point));
        }
        return new PointPair(new Point(0.0, 0.5, Unit.point), new Point(1, 0.5, Unit.point));
    }

    /**
     * Holds the exit point (source) and entry point (target) returned by each strategy.
     */
    private static class PointPair {
        public Point sourcePoint;
        public Point targetPoint;
        public PointPair(Point sourcePoint, Point targetPoint) {
            this.sourcePoint = sourcePoint;
            this.targetPoint = targetPoint;
        }
    }

    /**
     * These defaults (centre of the cell) remain when the constructor returns early for an
     * unusable line.
     */
    private String entryX = "0.5";
    private String entryY = "0.5";
    private String exitX = "0.5";
    private String exitY = "0.5";

    /**
     * A line needs at least one attached cell, and each missing end needs the line's own source or
     * target point; lineCell is only dereferenced when one cell is missing.
     */
    private boolean areConnectionPointsValid(mxICell sourceCell, mxICell targetCell, mxICell lineCell) {
        if (sourceCell == null && targetCell == null) {
            // orphaned line
            return false;
        } else if (sourceCell == null && lineCell.getGeometry().getSourcePoint() == null) {
            return false;
        } else if (targetCell == null && lineCell.getGeometry().getTargetPoint() == null) {
            return false;
        }
        return true;
    }

    /**
     * The rotations are only used by the angular strategy. worldSource and worldTarget, when
     * given, replace each cell's own geometry position.
     */
    public ConnectionPoints(mxICell sourceCell, mxICell targetCell, double sourceRotation, double targetRotation, mxICell lineCell, Map<String, String> styleMap, Point worldSource, Point worldTarget) {

        // Returning early leaves all four values at "0.5".
        if (!areConnectionPointsValid(sourceCell, targetCell, lineCell)) {
            return;
        }

        // A missing "edgeStyle" entry is null, matches none of the named styles below, and so
        // selects the angular strategy.
        String edgeStyle = styleMap.get("edgeStyle");

        final double sourceCellWidth;
        final double sourceCellHeight;
        final double sourceCellCenterX;
        final double sourceCellCenterY;
        final double sourceCellX;
        final double sourceCellY;
        // A detached source becomes a zero-size box at the line's source point, so its top-left
        // corner and centre coincide.
        if (sourceCell == null) {
            sourceCellWidth = 0.0;
            sourceCellHeight = 0.0;
            sourceCellCenterX = lineCell.getGeometry().getSourcePoint().getX();
            sourceCellCenterY = lineCell.getGeometry().getSourcePoint().getY();
            sourceCellX = sourceCellCenterX;
            sourceCellY = sourceCellCenterY;
        } else {
            sourceCellWidth = sourceCell.getGeometry().getWidth();
            sourceCellHeight = sourceCell.getGeometry().getHeight();
            // use the absolute position of the cell when it is known
            if (worldSource != null) {
                sourceCellX = worldSource.getX().getValue();
                sourceCellY = worldSource.getY().getValue();
                // The centre is derived from the absolute top-left: world (100,40), width 80,
                // height 20 gives centre (140,50).
                sourceCellCenterX = sourceCellX + (sourceCellWidth / 2.0);
                sourceCellCenterY = sourceCellY + (sourceCellHeight / 2.0);
            } else {
                sourceCellCenterX = sourceCell.getGeometry().getCenterX();
                sourceCellCenterY = sourceCell.getGeometry().getCenterY();
                sourceCellX = sourceCell.getGeometry().getX();
                sourceCellY = sourceCell.getGeometry().getY();
            }

        }

        final double targetCellWidth;
        final double targetCellHeight;
        final double targetCellCenterX;
        final double targetCellCenterY;
        final double targetCellX;
        final double targetCellY;
        // Same fallback as the source: a zero-size box at the line's target point.
        if (targetCell == null) {
            targetCellWidth = 0.0;
            targetCellHeight = 0.0;
            targetCellCenterX = lineCell.getGeometry().getTargetPoint().getX();
            targetCellCenterY = lineCell.getGeometry().getTargetPoint().getY();
            targetCellX = targetCellCenterX;
            targetCellY = targetCellCenterY;
        } else {
            targetCellWidth = targetCell.getGeometry().getWidth();
            targetCellHeight = targetCell.getGeometry().getHeight();

            // use the absolute position of the cell when it is known
            if (worldTarget != null) {
                targetCellX = worldTarget.getX().getValue();
                targetCellY = worldTarget.getY().getValue();
                targetCellCenterX = targetCellX + (targetCellWidth / 2.0);
                targetCellCenterY = targetCellY + (targetCellHeight / 2.0);
            } else {
                targetCellCenterX = targetCell.getGeometry().getCenterX();
                targetCellCenterY = targetCell.getGeometry().getCenterY();
                targetCellX = targetCell.getGeometry().getX();
                targetCellY = targetCell.getGeometry().getY();
            }

        }

        // Isometric edges share the orthogonal strategy. Elbow edges use the vertical variant only
        // when "elbow" is "vertical"; any other or missing value uses the horizontal one.
        final PointPair pointPair;
        if ("orthogonalEdgeStyle".equals(edgeStyle) || "isometricEdgeStyle".equals(edgeStyle)) {
            pointPair = findOrthogonalConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth, sourceCellHeight, targetCellX, targetCellY, targetCellWidth, targetCellHeight);
        } else if ("elbowEdgeStyle".equals(edgeStyle)) {
            if ("vertical".equals(styleMap.get("elbow"))) {
                pointPair = findVerticalElbowConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth, sourceCellHeight, targetCellX, targetCellY, targetCellWidth, targetCellHeight);
            } else {
                pointPair = findHorizontalElbowConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth, sourceCellHeight, targetCellX, targetCellY, targetCellWidth, targetCellHeight);
            }
        } else if ("entityRelationEdgeStyle".equals(edgeStyle)) {
            pointPair = findEntityRelationConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth, sourceCellHeight, targetCellX, targetCellY, targetCellWidth, targetCellHeight);
        } else {
            // compute theta angle between the cell centers for this connection
            double angleBetweenCenters = calculateTheta(sourceCellCenterX, sourceCellCenterY, targetCellCenterX, targetCellCenterY);
            pointPair = findAngularConnectionPointPair(sourceCellWidth, sourceCellHeight, sourceRotation, targetCellWidth, targetCellHeight, targetRotation, angleBetweenCenters);
        }

        // Entry values come from the target point and exit values from the source point; each
        // passes through Utils.sanitizeIntegerValue with 0.5 as the second argument before being
        // turned into a string.
        entryX = String.valueOf(Utils.sanitizeIntegerValue(pointPair.targetPoint.getX().getValue(), 0.5));
        entryY = String.valueOf(Utils.sanitizeIntegerValue(pointPair.targetPoint.getY().getValue(), 0.5));
        exitX = String.valueOf(Utils.sanitizeIntegerValue(pointPair.sourcePoint.getX().getValue(), 0.5));
        exitY = String.valueOf(Utils.sanitizeIntegerValue(pointPair.sourcePoint.getY().getValue(), 0.5));
    }

    /**
     * Entry values describe the target end of the edge; exit values describe the source end.
     */
    @Override
    public String getEntryX() {
        return entryX;
    }

    @Override
    public String getEntryY() {
        return entryY;
    }

    @Override
    public String getExitX() {
        return exitX;
    }

    @Override
    public String getExitY() {
        return exitY;
    }
}
