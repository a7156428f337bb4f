/*
 * Converts mxGraph cell geometry into diagram Points in pixel units, and maps mxGraph arrow names
 * to numeric arrow types. Absolute positions come from adding each geometry offset up the parent
 * chain. A cell's point list is built as source point, waypoints, then target point.
 */
package com.solmeno.transform.lucidchart.mxgraph;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Utils {

  public static Point convert(final mxPoint p) {
    return new Point(p.getX(), p.getY(), Unit.pixel);
  }

  /**
   * Recursion adds each ancestor's offset; a null cell or missing geometry counts as (0,0).
   * Example: a cell at (10,5) inside a parent at (100,200), whose own parent has no geometry,
   * yields (110,205).
   */
  public static Point getWorldPosition(final mxICell cell) {
    final mxGeometry geometry = cell == null ? null : cell.getGeometry();
    final Point localPosition =
            geometry == null
                    ? new Point(0.0, 0.0, Unit.pixel)
                    : new Point(geometry.getX(), geometry.getY(), Unit.pixel);
    final mxICell parentCell = cell == null ? null : cell.getParent();
    if (parentCell == null) return localPosition;

    final Point parentPosition = getWorldPosition(parentCell);
    return parentPosition.add(localPosition);
  }

  /**
   * The cell must be non-null, because getGeometry is called on it without a check.
   */
  public static List<Point> getGeometryPoints(final mxICell cell) {
    final List<Point> points = new ArrayList<>();
    final mxGeometry geometry = cell.getGeometry();
    final mxPoint mxSourcePoint = geometry == null ? null : geometry.getSourcePoint();
    final mxPoint mxTargetPoint = geometry == null ? null : geometry.getTargetPoint();

    if (mxSourcePoint != null) points.add(convert(mxSourcePoint));

    final List<mxPoint> mxCenterPoints = geometry == null ? null : geometry.getPoints();
    if (mxCenterPoints != null) {
      final List<Point> centerPoints =
              mxCenterPoints.stream()
                      .map(p -> new Point(p.getX(), p.getY(), Unit.pixel))
                      .collect(Collectors.toList());

      if (centerPoints.size() > 0) {
        // For an edge lacking a source or target point, the first or last waypoint is repeated in
        // its place, so edge waypoints A,B with neither end set give [A,A,B,B]; a vertex gets no
        // repeats.
        if (mxSourcePoint == null && cell.isEdge()) points.add(centerPoints.get(0));
        points.addAll(centerPoints);
        if (mxTargetPoint == null && cell.isEdge())
          points.add(centerPoints.get(centerPoints.size() - 1));
      }
    }

    if (mxTargetPoint != null) points.add(convert(mxTargetPoint));
    return points;
  }

  // maps an mxGraph arrow name to a numeric arrow type
  public static int getArrowType(final String mxArrowType, final boolean filled) {
    // Checks run in order: null or "none" gives 0, any name starting with "open" (such as
    // "openThin") gives 1, "blockThin" gives 4 if filled else 3, "block" gives 2 if filled else 3,
    // and any other name gives 2.
    if (mxArrowType == null || "none".equals(mxArrowType)) {
      return 0;
    } else if (mxArrowType.startsWith("open")) {
      return 1;
    } else if ("blockThin".equals(mxArrowType)) {
      return filled ? 4 : 3;
    } else if ("block".equals(mxArrowType)) {
      return filled ? 2 : 3;
    } else {
      return 2;
    }
  }
}
