/*
 * Works out where a connector leaves its source shape and enters its target shape, as fractions of
 * each shape's bounding box, and keeps them as the exit and entry values of an edge. The
 * constructor reads the two endpoint blocks and the line block. It takes each end's box from the
 * block geometry or, for a free end with no block, a zero-size box at the endpoint's coordinates.
 * It then calls one of the pair-finding helpers, chosen by the edge style and the line shape.
 * Finally it builds the stored pair from each endpoint's link fraction, which is derived from its
 * coordinates when the link value is JSON null. The getters return the four results as strings,
 * which stay at the centre defaults when neither end has a block.
 */
package com.solmeno.transform.lucidchart.mxgraph;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.lucidchart.builders.JsonUtils;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Instances are filled entirely by the constructor and read only through the four getters; no
 * setter changes the values afterwards.
 */
public class ConnectionPoints
{
  /**
   * Entry values describe the target end and exit values the source end; each defaults to 0.5, the
   * middle of the box on that axis, and keeps that value when the constructor returns early.
   */
  private String entryX = "0.5";
  private String entryY = "0.5";
  private String exitX = "0.5";
  private String exitY = "0.5";


  /**
   * Touching edges count as overlap because both tests use strict comparisons: source y 0 with
   * height 10 and target y 10 give 10 < 10, which is false, so the ranges are taken to overlap.
   */
  private static boolean doCellsOverlapVertically(double sourceCellY, double sourceCellHeight, double targetCellY, double targetCellHeight)
  {
    if ((sourceCellY + sourceCellHeight) < targetCellY)
    {
      return false;
    }
    if (sourceCellY > (targetCellY + targetCellHeight))
    {
      return false;
    }

    return true;
  }


  /**
   * Same test on the x axis: true unless one box lies wholly left of the other with a gap, so
   * boxes that merely share an edge overlap.
   */
  private static boolean doCellsOverlapHorizontally(double sourceCellX, double sourceCellWidth, double targetCellX, double targetCellWidth)
  {
    if ((sourceCellX + sourceCellWidth) < targetCellX)
    {
      return false;
    }
    if (sourceCellX > (targetCellX + targetCellWidth))
    {
      return false;
    }

    return true;
  }


  /**
   * True only when the source's right edge is at or before the target's left edge; boxes that
   * overlap on x give false, so callers treat them as source-on-the-right.
   */
  private static boolean isSourceLeftOfTarget(double sourceCellX, double sourceCellWidth, double targetCellX)
  {
    return (sourceCellX + sourceCellWidth) <= targetCellX;
  }


  /**
   * True only when the source's bottom edge is at or above the target's top edge, with y growing
   * downward; overlapping boxes give false and are treated as source-below.
   */
  private static boolean isSourceAboveTarget(double sourceCellY, double sourceCellHeight, double targetCellY)
  {
    return (sourceCellY + sourceCellHeight) <= targetCellY;
  }


  /**
   * Returns the direction of the vector (x, y) in degrees. Math.atan2(0, 0) is 0, so the
   * subtraction leaves the value unchanged, and negative results get a full turn added: (1, -1)
   * gives -45 and then 315.
   */
  private static double calculateTheta(double x, double y)
  {
    double angle = Math.toDegrees(Math.atan2(y, x) - Math.atan2(0, 0));
    if (angle < 0)
    {
      angle += 360.0;
    }

    return angle;
  }


  /**
   * The y difference is taken as source minus target, so with y growing downward a target above
   * the source gives a positive y. Source centre (0, 0) and target (10, -10) give dx 10, dy 10 and
   * an angle of 45 degrees.
   */
  private static double calculateTheta(double sourceCellX, double sourceCellY, double targetCellX, double targetCellY)
  {
    return calculateTheta(targetCellX - sourceCellX, sourceCellY - targetCellY);
  }

  /**
   * Finds where a ray from the box centre at the given angle crosses the box edge, returned as
   * fractions of width and height with (0, 0) at the top-left corner. Angle 0 points right and 90
   * points up, matching calculateTheta. One full turn is subtracted once, so the angle-plus-180
   * inputs, which stay below 540, fold back into range.
   */
  private static Point findAngularConnectionPoint(double width, double height, double angle)
  {
    if (angle >= 360)
    {
      angle -= 360;
    }

    // Exact compass angles map straight to edge midpoints, so the tangent formulas below never
    // meet 90 or 270, where the tangent is unbounded.
    if (angle == 0)
    {
      return new Point(1, 0.5, Unit.point);
    }
    if (angle == 90)
    {
      return new Point(0.5, 0, Unit.point);
    }
    if (angle == 180)
    {
      return new Point(0, 0.5, Unit.point);
    }
    if (angle == 270)
    {
      return new Point(0.5, 1, Unit.point);
    }
    // In each quadrant the angle to that quadrant's corner decides which of two edges the ray
    // hits. For a 100 by 50 box the upper-right corner lies at about 26.57 degrees. An angle of 20
    // hits the right edge at y = (25 - 50 * tan 20) / 50, about 0.136, while 45 hits the top edge
    // at x = (50 + 25 * tan 45) / 100 = 0.75.
    if (angle < 90)
    {
      if (angle <= calculateTheta(width / 2, height / 2))
      {
        double value = (height / 2) - ((width / 2) * Math.tan(Math.toRadians(angle)));
        double y = value / height;
        return new Point(1, y, Unit.point);
      }
      else
      {
        double value = (width / 2) + ((height / 2) * Math.tan(Math.toRadians(90 - angle)));
        double x = value / width;
        return new Point(x, 0, Unit.point);
      }
    }
    // Upper-left quadrant: the corner angle is 180 minus the upper-right one. Below it the top
    // edge is hit left of the middle, and beyond it the left edge is hit, measured down from the
    // top.
    if (angle > 90 && angle < 180)
    {
      if (angle <= calculateTheta((width / -2), height / 2))
      {
        double value = (width / 2) - ((height / 2) * Math.tan(Math.toRadians(angle - 90)));
        double x = value / width;
        return new Point(x, 0, Unit.point);
      }
      else
      {
        double value = (height / 2) - ((width / 2) * Math.tan(Math.toRadians(180 - angle)));
        double y = value / height;
        return new Point(0, y, Unit.point);
      }
    }
    // Lower-left quadrant: up to the corner the left edge is hit below the middle, and after it
    // the bottom edge, where y is 1.
    if (angle > 180 && angle < 270)
    {
      if (angle <= calculateTheta(width / -2, height / -2))
      {
        double value = (height / 2) + ((width / 2) * Math.tan(Math.toRadians(angle - 180)));
        double y = value / height;
        return new Point(0, y, Unit.point);
      }
      else
      {
        double value = (width / 2) - ((height / 2) * Math.tan(Math.toRadians(270 - angle)));
        double x = value / width;
        return new Point(x, 1, Unit.point);
      }
    }
    else
    {
      // Any remaining angle, between 270 and 360, is the lower-right quadrant: the bottom edge
      // right of the middle up to the corner, then the right edge below the middle.
      if (angle <= calculateTheta(width / 2, height / -2))
      {
        double value = (width / 2) + ((height / 2) * Math.tan(Math.toRadians(angle - 270)));
        double x = value / width;
        return new Point(x, 1, Unit.point);
      }
      else
      {
        double value = (height / 2) + ((width / 2) * Math.tan(Math.toRadians(360 - angle)));
        double y = value / height;
        return new Point(1, y, Unit.point);
      }
    }
  }

  /**
   * Holds the source and target points as one result; toString prints both.
   */
  private static class PointPair
  {
    public Point sourcePoint;
    public Point targetPoint;

    public PointPair(Point sourcePoint, Point targetPoint)
    {
      this.sourcePoint = sourcePoint;
      this.targetPoint = targetPoint;
    }

    @Override
    public String toString()
    {
      return "PointPair{" +
        "sourcePoint=" + sourcePoint +
        ", targetPoint=" + targetPoint +
        '}';
    }
  }

  /**
   * The target uses the opposite direction because, seen from the target, the source lies half a
   * turn round. A source angle of 45 gives 225 for the target, so the target is entered on its
   * lower-left side.
   */
  private static PointPair findAngularConnectionPointPair(double sourceCellWidth, double sourceCellHeight,
                                                               double targetCellWidth, double targetCellHeight,
                                                               double angle)
  {
    Point sourceConnectionPoint;
    Point targetConnectionPoint;

    sourceConnectionPoint = findAngularConnectionPoint(sourceCellWidth, sourceCellHeight, angle);
    targetConnectionPoint = findAngularConnectionPoint(targetCellWidth, targetCellHeight, angle + 180);

    return new PointPair(sourceConnectionPoint, targetConnectionPoint);
  }


  /**
   * Picks side midpoints for a right-angled route. Boxes sharing a vertical band connect side to
   * side, and boxes sharing a horizontal band connect bottom to top. Otherwise the source leaves
   * from its left or right side and the target is entered at its top or bottom.
   */
  private static PointPair findOrthogonalConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth,
                                                                 double sourceCellHeight, double targetCellX, double targetCellY,
                                                                 double targetCellWidth, double targetCellHeight)
  {
    boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
    boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);

    // Vertical overlap is checked first, so boxes that overlap on both axes are joined side to
    // side; since neither is then strictly left of the other, the source's left side and the
    // target's right side are used.
    if (doCellsOverlapVertically(sourceCellY, sourceCellHeight, targetCellY, targetCellHeight))
    {
      if (sourceIsLeftOfTarget)
      {
        return new PointPair(new Point(1, 0.5, Unit.point),
          new Point(0, 0.5, Unit.point));
      }
      else
      {
        return new PointPair(new Point(0, 0.5, Unit.point),
          new Point(1, 0.5, Unit.point));
      }
    }
    else if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth))
    {
      if (sourceIsAboveTarget)
      {
        return new PointPair(new Point(0.5, 1, Unit.point),
          new Point(0.5, 0, Unit.point));
      }
      else
      {
        return new PointPair(new Point(0.5, 0, Unit.point),
          new Point(0.5, 1, Unit.point));
      }
    }
    else
    {
      // Diagonal case: a source above the target enters the target from the top, otherwise from
      // the bottom, with the source side chosen by left or right position.
      if (sourceIsAboveTarget)
      {
        if (sourceIsLeftOfTarget)
        {
          return new PointPair(new Point(1, 0.5, Unit.point),
            new Point(0.5, 0, Unit.point));
        }
        else
        {
          return new PointPair(new Point(0, 0.5, Unit.point),
            new Point(0.5, 0, Unit.point));
        }
      }
      else
      {
        if (sourceIsLeftOfTarget)
        {
          return new PointPair(new Point(1, 0.5, Unit.point),
            new Point(0.5, 1, Unit.point));
        }
        else
        {
          return new PointPair(new Point(0, 0.5, Unit.point),
            new Point(0.5, 1, Unit.point));
        }
      }
    }
  }

  /**
   * Same as the orthogonal choice except for diagonal boxes, where both ends use top and bottom
   * midpoints so the route starts and ends vertically.
   */
  private static PointPair findVerticalElbowConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth,
                                                                    double sourceCellHeight, double targetCellX, double targetCellY,
                                                                    double targetCellWidth, double targetCellHeight)
  {
    final boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
    final boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);
    PointPair pair = null;

    if (doCellsOverlapVertically(sourceCellY, sourceCellHeight, targetCellY, targetCellHeight))
    {
      if (sourceIsLeftOfTarget)
      {
        pair = new PointPair(new Point(1, 0.5, Unit.point),
          new Point(0, 0.5, Unit.point));
      }
      else
      {
        pair = new PointPair(new Point(0, 0.5, Unit.point),
          new Point(1, 0.5, Unit.point));
      }
    }
    else if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth))
    {
      if (sourceIsAboveTarget)
      {
        pair = new PointPair(new Point(0.5, 1, Unit.point),
          new Point(0.5, 0, Unit.point));
      }
      else
      {
        pair = new PointPair(new Point(0.5, 0, Unit.point),
          new Point(0.5, 1, Unit.point));
      }
    }
    else
    {
      if (sourceIsAboveTarget)
      {
        pair = new PointPair(new Point(0.5, 1, Unit.point),
          new Point(0.5, 0, Unit.point));
      }
      else
      {
        pair = new PointPair(new Point(0.5, 0, Unit.point),
          new Point(0.5, 1, Unit.point));
      }
    }

    return pair;
  }


  /**
   * Only horizontal overlap is tested: boxes sharing an x range connect bottom to top, and all
   * others connect side to side even when they are far apart vertically.
   */
  private static PointPair findHorizontalElbowConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth,
                                                                      double sourceCellHeight, double targetCellX, double targetCellY,
                                                                      double targetCellWidth, double targetCellHeight)
  {
    final boolean sourceIsLeftOfTarget = isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX);
    final boolean sourceIsAboveTarget = isSourceAboveTarget(sourceCellY, sourceCellHeight, targetCellY);
    PointPair pair = null;

    if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth))
    {
      if (sourceIsAboveTarget)
      {
        pair = new PointPair(new Point(0.5, 1, Unit.point),
          new Point(0.5, 0, Unit.point));
      }
      else
      {
        pair = new PointPair(new Point(0.5, 0, Unit.point),
          new Point(0.5, 1, Unit.point));
      }
    }
    else
    {
      if (sourceIsLeftOfTarget)
      {
        pair = new PointPair(new Point(1, 0.5, Unit.point),
          new Point(0, 0.5, Unit.point));
      }
      else
      {
        pair = new PointPair(new Point(0, 0.5, Unit.point),
          new Point(1, 0.5, Unit.point));
      }
    }

    return pair;
  }


  /**
   * Stays on the left and right sides: boxes sharing an x range both use their right side, so the
   * route goes out and back; otherwise the facing sides are used.
   */
  private static PointPair findEntityRelationConnectionPointPair(double sourceCellX, double sourceCellY, double sourceCellWidth,
                                                                     double sourceCellHeight, double targetCellX, double targetCellY,
                                                                     double targetCellWidth, double targetCellHeight)
  {
    PointPair pair = null;

    if (doCellsOverlapHorizontally(sourceCellX, sourceCellWidth, targetCellX, targetCellWidth))
    {
      pair = new PointPair(new Point(1, 0.5, Unit.point),
        new Point(1, 0.5, Unit.point));
    }
    else if (isSourceLeftOfTarget(sourceCellX, sourceCellWidth, targetCellX))
    {
      pair = new PointPair(new Point(1, 0.5, Unit.point),
        new Point(0, 0.5, Unit.point));
    }
    else
    {
      pair = new PointPair(new Point(0, 0.5, Unit.point),
        new Point(1, 0.5, Unit.point));
    }

    return pair;
  }

  /**
   * Endpoint1 and Endpoint2 are read from the line block, with ep1Block and ep2Block the shapes
   * they attach to, or null for a free end. Once either block is present, styleMap must be
   * non-null, and the line block must hold a Shape value unless the style is orthogonal or
   * isometric.
   */
  public ConnectionPoints(final JsonObject ep1Block, final JsonObject ep2Block, final JsonObject lineBlock, final Map<String, String> styleMap)
  {
    // With no block at either end there is nothing to measure, so the 0.5 defaults stand.
    if (ep1Block == null && ep2Block == null)
    {
      return;
    }

    // A missing edgeStyle is null, which the literal-first equals checks below treat as no match.
    final String edgeStyle = styleMap.get("edgeStyle");
    final JsonObject ep1 = lineBlock.getAsJsonObject("Endpoint1");
    final JsonObject ep2 = lineBlock.getAsJsonObject("Endpoint2");

    double sourceCellWidth;
    double sourceCellHeight;
    double sourceCellCenterX;
    double sourceCellCenterY;
    double sourceCellX;
    double sourceCellY;

    // A free end becomes a zero-size box at the endpoint's coordinates, so its centre and corner
    // coincide and the overlap and position tests treat it as a point.
    if(ep1Block == null)
    {
      sourceCellWidth = 0;
      sourceCellHeight = 0;
      sourceCellCenterX = ep1.get("x").getAsDouble();
      sourceCellCenterY = ep1.get("y").getAsDouble();
      sourceCellX = sourceCellCenterX;
      sourceCellY = sourceCellCenterY;
    }
    else
    {
      ep1.get("Inside").isJsonNull();

      // Box size, centre and top-left corner all come from the attached block's geometry.
      sourceCellWidth = JsonUtils.getGeometryValue(ep1Block, "w");
      sourceCellHeight = JsonUtils.getGeometryValue(ep1Block, "h");
      sourceCellCenterX = JsonUtils.getCenterX(ep1Block);
      sourceCellCenterY = JsonUtils.getCenterY(ep1Block);
      sourceCellX = JsonUtils.getGeometryValue(ep1Block, "x");
      sourceCellY = JsonUtils.getGeometryValue(ep1Block, "y");
    }

    double targetCellWidth;
    double targetCellHeight;
    double targetCellCenterX;
    double targetCellCenterY;
    double targetCellX;
    double targetCellY;

    if(ep2Block == null)
    {
      targetCellWidth = 0;
      targetCellHeight = 0;
      targetCellCenterX = ep2.get("x").getAsDouble();
      targetCellCenterY = ep2.get("y").getAsDouble();
      targetCellX = targetCellCenterX;
      targetCellY = targetCellCenterY;
    }
    else
    {
      targetCellWidth = JsonUtils.getGeometryValue(ep2Block, "w");
      targetCellHeight = JsonUtils.getGeometryValue(ep2Block, "h");
      targetCellCenterX = JsonUtils.getCenterX(ep2Block);
      targetCellCenterY = JsonUtils.getCenterY(ep2Block);
      targetCellX = JsonUtils.getGeometryValue(ep2Block, "x");
      targetCellY = JsonUtils.getGeometryValue(ep2Block, "y");
    }
    
    PointPair pointPair = null;

    // Orthogonal and isometric styles are tested before the line shape, so an elbow-shaped line
    // with either style takes the orthogonal choice.
    if ("orthogonalEdgeStyle".equals(edgeStyle) || "isometricEdgeStyle".equals(edgeStyle))
    {
      findOrthogonalConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth,
        sourceCellHeight, targetCellX, targetCellY,
        targetCellWidth, targetCellHeight);
    }
    else if (lineBlock.get("Shape").getAsString().equalsIgnoreCase("elbow"))
    {
      // Any elbow value other than vertical, including a missing one, takes the horizontal choice.
      if ("vertical".equals(styleMap.get("elbow")))
      {
        findVerticalElbowConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth,
          sourceCellHeight, targetCellX, targetCellY,
          targetCellWidth, targetCellHeight);
      }
      else
      {
        findHorizontalElbowConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth,
          sourceCellHeight, targetCellX, targetCellY,
          targetCellWidth, targetCellHeight);
      }

    }
    else if ("entityRelationEdgeStyle".equals(edgeStyle))
    {
      findEntityRelationConnectionPointPair(sourceCellX, sourceCellY, sourceCellWidth,
        sourceCellHeight, targetCellX, targetCellY,
        targetCellWidth, targetCellHeight);
    }
    else
    {
      // The default routes along the straight line between the two centres.
      final double angle = calculateTheta(sourceCellCenterX, sourceCellCenterY,
        targetCellCenterX, targetCellCenterY);
      pointPair = findAngularConnectionPointPair(sourceCellWidth, sourceCellHeight, targetCellWidth,
        targetCellHeight, angle);
    }

    Point point1 = null;
    Point point2 = null;
    
    // For an attached end, the point is the link position expressed as fractions of the block's
    // box.
    if (ep1Block != null) { // Only non-free form points can have connections
        double linkEP1X = Double.NaN;
        double linkEP1Y = Double.NaN;
        // The LinkX key must be present. A JSON null value is replaced by the endpoint's offset
        // into the box divided by the box width: a block at x 100 with width 200 and an endpoint
        // at x 150 gives 0.25.
        if (ep1.get("LinkX").isJsonNull()) {
            // derive linkX
            double ep1X = ep1.get("x").getAsDouble();
            double bbX = JsonUtils.getGeometryValue(ep1Block, "x");
            double bbW = JsonUtils.getGeometryValue(ep1Block, "w");
            linkEP1X = (ep1X - bbX) / bbW;
        } else {
            linkEP1X = ep1.get("LinkX").getAsDouble();
        }
        // Same derivation on y, using the box top and height.
        if (ep1.get("LinkY").isJsonNull()) {
            // derive linkY
            double ep1Y = ep1.get("y").getAsDouble();
            double bbY = JsonUtils.getGeometryValue(ep1Block, "y");
            double bbH = JsonUtils.getGeometryValue(ep1Block, "h");
            linkEP1Y = (ep1Y - bbY) / bbH;
        } else {
            linkEP1Y = ep1.get("LinkY").getAsDouble();
        }
        point1 = new Point(linkEP1X, linkEP1Y, Unit.point);
    } else { // free form endpoint is just a point
        // These are page coordinates, not box fractions, so the values for a free end need not lie
        // between 0 and 1.
        point1 = new Point(ep1.get("x").getAsDouble(), ep1.get("y").getAsDouble(), Unit.point);
    }
    
    if (ep2Block != null) { // Only non-free form points can have connections
        double linkEP2X = Double.NaN;
        double linkEP2Y = Double.NaN;
        if (ep2.get("LinkX").isJsonNull()) {
            // derive linkX
            double ep2X = ep2.get("x").getAsDouble();
            double bbX = JsonUtils.getGeometryValue(ep2Block, "x");
            double bbW = JsonUtils.getGeometryValue(ep2Block, "w");
            linkEP2X = (ep2X - bbX) / bbW;
        } else {
            linkEP2X = ep2.get("LinkX").getAsDouble();
        }
        if (ep2.get("LinkY").isJsonNull()) {
            // derive linkY
            double ep2Y = ep2.get("y").getAsDouble();
            double bbY = JsonUtils.getGeometryValue(ep2Block, "y");
            double bbH = JsonUtils.getGeometryValue(ep2Block, "h");
            linkEP2Y = (ep2Y - bbY) / bbH;
        } else {
            linkEP2Y = ep2.get("LinkY").getAsDouble();
        }
        point2 = new Point(linkEP2X, linkEP2Y, Unit.point);
    } else { // free form endpoint is just a point
        point2 = new Point(ep2.get("x").getAsDouble(), ep2.get("y").getAsDouble(), Unit.point);
    }
    
    // The pair built from the endpoints is the one stored below, with point1 as the source and
    // point2 as the target.
    pointPair = new PointPair(point1, point2);

    // Entry values come from the target end and exit values from the source end, kept as Java's
    // decimal text of each double, so 0.25 becomes 0.25 as a string.
    entryX = String.valueOf(pointPair.targetPoint.getX().getValue());
    entryY = String.valueOf(pointPair.targetPoint.getY().getValue());
    exitX = String.valueOf(pointPair.sourcePoint.getX().getValue());
    exitY = String.valueOf(pointPair.sourcePoint.getY().getValue());
  }

  /**
   * Fraction along the target box's width where the edge enters, or 0.5 when neither end had a
   * block.
   */
  public String getEntryX()
  {
    return entryX;
  }


  public String getEntryY()
  {
    return entryY;
  }


  /**
   * Source-side counterpart of the entry values, taken from Endpoint1.
   */
  public String getExitX()
  {
    return exitX;
  }


  public String getExitY()
  {
    return exitY;
  }

}
