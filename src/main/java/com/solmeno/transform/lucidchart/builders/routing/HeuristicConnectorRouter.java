/*
 * Computes the bend points of a right-angled connector between two diagram blocks, each of which
 * may or may not be attached. configure reads the line and the map of blocks, then stores five
 * things in instance fields: the world start and end points, the edge of its block that each
 * endpoint sits on, and a clearance pad for each endpoint. addRoutingPoints reads that stored
 * state and appends bend points to the caller's deque, choosing one case for each pair of edges.
 * configure must run before addRoutingPoints, and each call to configure replaces the previous
 * line's state.
 */
package com.solmeno.transform.lucidchart.builders.routing;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.lucidchart.builders.JsonUtils;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.JsonPath;

import java.awt.geom.Line2D;
import java.util.Deque;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.math3.util.FastMath;

@Slf4j
public class HeuristicConnectorRouter implements ConnectorRouter {

  private JsonObject lineBlock;
  /**
   * Kept as a field because findLineStartWorldPosition reads it. Endpoint 2 is held only as a
   * local in configure.
   */
  private JsonObject ep1;
  /**
   * The block that each endpoint is attached to, looked up by id in the blocks map. It is null
   * when the endpoint is unattached.
   */
  private JsonObject epBlock1;
  private JsonObject epBlock2;

  /**
   * World positions in pixels, set by configure and read by addRoutingPoints to place every bend.
   */
  private Point startPoint;
  private Point endPoint;

  /**
   * NONE marks an unattached endpoint, or an attached one whose link fraction lies near no edge.
   */
  private EDGE ep1Edge = EDGE.NONE;
  private EDGE ep2Edge = EDGE.NONE;

  /**
   * Pads are used only when both ends sit on the same kind of edge (LEFT-LEFT, RIGHT-RIGHT,
   * TOP-TOP, BOTTOM-BOTTOM). Each pad is 0 for an unattached endpoint.
   */
  private double ep1Pad = 0;
  private double ep2Pad = 0;

  /**
   * Tolerance on a link fraction. For example, 0.2 counts as near 0 and 0.8 as near 1, while 0.5
   * is near neither.
   */
  private static final double LINKTHRESHOLD = .25D;
  /**
   * For edges that face each other, a cross offset of at most 3 px adds no bend. For example, a
   * LEFT-to-RIGHT line from y 100 to y 102 stays straight.
   */
  public static final int STRAIGHTBENDTHRESHOLD = 3;

  /**
   * Both checks are inclusive, so 0.25 counts as near 0. Infinite and NaN values match neither
   * check.
   */
  private static Function<Double, Boolean> ZERO = value -> FastMath.abs(0D - value) <= LINKTHRESHOLD;
  private static Function<Double, Boolean> ONE = value -> FastMath.abs(1D - value) <= LINKTHRESHOLD;

  /**
   * Gives half the absolute gap, which is a distance and not a coordinate. Callers add it to or
   * subtract it from the start or end. For example, 100 and 300 give 100.
   */
  private static BiFunction<Double, Double, Double> MID = (first, second) -> FastMath.abs(first-second)/2D;

  /**
   * True only when the horizontal span strictly exceeds the vertical span. Equal spans, as on an
   * exact diagonal, count as vertical.
   */
  private static BiFunction<Point, Point, Boolean> ISHORIZONTAL = 
      (start, end) -> FastMath.abs(end.getX().getValue() - start.getX().getValue()) > FastMath.abs(end.getY().getValue() - start.getY().getValue());

  @Override
  public void configure(JsonObject block, JsonObject blocks) {
    // Logs the ids of both attached blocks. This parses the block JSON twice, only to produce the
    // log line.
    log.debug("Configure router for line from {} -> {}",
        JsonPath.parse(block.toString()).read("$.Endpoint1.Block"),
        JsonPath.parse(block.toString()).read("$.Endpoint2.Block")
    );
    
    // The line width feeds only the two endpoint pads.
    int lineWidth = block.get("LineWidth").getAsInt();

    ep1 = block.getAsJsonObject("Endpoint1");
    JsonObject ep2 = block.getAsJsonObject("Endpoint2");

    // An endpoint counts as attached when its "Block" value is not JSON null. The key itself must
    // be present, or get returns null here.
    boolean isEP1Connected = !ep1.get("Block").isJsonNull();
    boolean isEP2Connected = !ep2.get("Block").isJsonNull();

    //
    // If they are connected, get the block attached for each
    //
    epBlock1 = isEP1Connected ? blocks.getAsJsonObject(ep1.get("Block").getAsString()) : null;
    epBlock2 = isEP2Connected ? blocks.getAsJsonObject(ep2.get("Block").getAsString()) : null;

    //
    // Generate the two point world locations
    //
    startPoint = findLineStartWorldPosition(block, blocks);
    endPoint = findLineEndWorldPosition(block, blocks);

    //
    // Find link points
    //
    double linkEP1X = Double.NaN;
    double linkEP1Y = Double.NaN;

    //
    // If attached to a block get the LINK points
    //
    if (isEP1Connected) {

      // A missing LinkX is derived from the endpoint's x relative to the block box. For example, x
      // 150 on a block at x 100 with width 200 gives 0.25, which classifies as LEFT.
      if (ep1.get("LinkX").isJsonNull()) {
        double ep1X = ep1.get("x").getAsDouble();
        double bbX = JsonUtils.getGeometryValue(epBlock1, "x");
        double bbW = JsonUtils.getGeometryValue(epBlock1, "w");
        linkEP1X = (ep1X - bbX) / bbW;
      } else {
        linkEP1X = ep1.get("LinkX").getAsDouble();
      }

      // Same derivation vertically. For example, y 290 on a block at y 100 with height 200 gives
      // 0.95, which is near 1 and so BOTTOM, unless X matched first.
      if (ep1.get("LinkY").isJsonNull()) {
        double ep1Y = ep1.get("y").getAsDouble();
        double bbY = JsonUtils.getGeometryValue(epBlock1, "y");
        double bbH = JsonUtils.getGeometryValue(epBlock1, "h");
        linkEP1Y = (ep1Y - bbY) / bbH;
      } else {
        linkEP1Y = ep1.get("LinkY").getAsDouble();
      }
    }

    // Endpoint 2 fractions follow the same rules as endpoint 1.
    double linkEP2X = Double.NaN;
    double linkEP2Y = Double.NaN;

    if (isEP2Connected) {

      if (ep2.get("LinkX").isJsonNull()) {
        double ep2X = ep2.get("x").getAsDouble();
        double bbX = JsonUtils.getGeometryValue(epBlock2, "x");
        double bbW = JsonUtils.getGeometryValue(epBlock2, "w");
        linkEP2X = (ep2X - bbX) / bbW;
      } else {
        linkEP2X = ep2.get("LinkX").getAsDouble();
      }

      if (ep2.get("LinkY").isJsonNull()) {
        double ep2Y = ep2.get("y").getAsDouble();
        double bbY = JsonUtils.getGeometryValue(epBlock2, "y");
        double bbH = JsonUtils.getGeometryValue(epBlock2, "h");
        linkEP2Y = (ep2Y - bbY) / bbH;
      } else {
        linkEP2Y = ep2.get("LinkY").getAsDouble();
      }
    }

    //
    // Find what edge of the block the point is on >>>>>EP1<<<<<
    //
    if (isEP1Connected) {
      // X is tested before Y, so a link near a corner, such as (0.1, 0.1), counts as LEFT. If
      // neither fraction is within 0.25 of 0 or 1, the edge is NONE. A NaN fraction matches
      // nothing.
      ep1Edge = EDGE.NONE;
      if (ZERO.apply(linkEP1X)) {
        ep1Edge = EDGE.LEFT;
      } else if (ONE.apply(linkEP1X)) {
        ep1Edge = EDGE.RIGHT;
      } else if (ZERO.apply(linkEP1Y)) {
        ep1Edge = EDGE.TOP;
      } else if (ONE.apply(linkEP1Y)) {
        ep1Edge = EDGE.BOTTOM;
      }

      // "Style" must be present on an attached endpoint. With line width 2, style "None" gives a
      // pad of 5+4=9; any other style gives 5+6+20=31.
      String style = ep1.get("Style").getAsString();
      if (style.equalsIgnoreCase("None")) {
        ep1Pad = 5 + lineWidth * 2;
      } else {
        ep1Pad = 5 + lineWidth * 3 + 20;
      }

    } else {
      // An unattached endpoint gets no edge and no pad, which sends routing into the NONE cases.
      ep1Edge = EDGE.NONE;
      ep1Pad = 0D;
    }

    //
    // Find what edge of the block the point is on >>>>>EP2<<<<<
    //
    if (isEP2Connected) {
      // Same ordered tests as endpoint 1: X before Y, with 0 checked before 1.
      ep2Edge = EDGE.NONE;
      if (ZERO.apply(linkEP2X)) {
        ep2Edge = EDGE.LEFT;
      } else if (ONE.apply(linkEP2X)) {
        ep2Edge = EDGE.RIGHT;
      } else if (ZERO.apply(linkEP2Y)) {
        ep2Edge = EDGE.TOP;
      } else if (ONE.apply(linkEP2Y)) {
        ep2Edge = EDGE.BOTTOM;
      }

      // Same pad rule as endpoint 1, applied with the shared line width.
      String style = ep2.get("Style").getAsString();
      if (style.equalsIgnoreCase("None")) {
        ep2Pad = 5 + lineWidth * 2;
      } else {
        ep2Pad = 5 + lineWidth * 3 + 20;
      }

    } else {
      ep2Edge = EDGE.NONE;
      ep2Pad = 0D;
    }

    log.debug("Endpoint1 is on '{}', Endpoint2 is on '{}'", ep1Edge, ep2Edge);
  }

  /**
   * Places the start point in world pixels from its block box and link fractions. When the
   * endpoint is unattached, it uses the endpoint's own x and y instead. It reads the fields
   * epBlock1 and ep1, not its parameters.
   */
  private Point findLineStartWorldPosition(JsonObject lineBlock, JsonObject blocks) {
    double worldX = 0D;
    double worldY = 0D;

    // Both LinkX and LinkY must be present. If either is JSON null, the raw endpoint x and y are
    // used even for an attached endpoint.
    if (epBlock1 != null && !ep1.get("LinkX").isJsonNull() && !ep1.get("LinkY").isJsonNull()) {
      int x1 = JsonUtils.getGeometryValue(epBlock1, "x");
      int y1 = JsonUtils.getGeometryValue(epBlock1, "y");
      int w1 = JsonUtils.getGeometryValue(epBlock1, "w");
      int h1 = JsonUtils.getGeometryValue(epBlock1, "h");

      double linkX1 = ep1.get("LinkX").getAsDouble();
      double linkY1 = ep1.get("LinkY").getAsDouble();

      // For example, a block at x 100 with width 200 and LinkX 0.5 gives a world x of 200.
      worldX = x1 + w1 * linkX1;
      worldY = y1 + h1 * linkY1;
    } else {
      worldX = ep1.get("x").getAsDouble();
      worldY = ep1.get("y").getAsDouble();
    }

    return new Point(worldX, worldY, Unit.pixel);
  }

  /**
   * Mirrors findLineStartWorldPosition for the end, but takes Endpoint2 from the line block
   * argument while taking its block from the epBlock2 field.
   */
  private Point findLineEndWorldPosition(JsonObject lineBlock, JsonObject blocks) {
    JsonObject ep2 = lineBlock.getAsJsonObject("Endpoint2");

    double worldX = 0D;
    double worldY = 0D;

    if (epBlock2 != null && !ep2.get("LinkX").isJsonNull() && !ep2.get("LinkY").isJsonNull()) {
      int x2 = JsonUtils.getGeometryValue(epBlock2, "x");
      int y2 = JsonUtils.getGeometryValue(epBlock2, "y");
      int w2 = JsonUtils.getGeometryValue(epBlock2, "w");
      int h2 = JsonUtils.getGeometryValue(epBlock2, "h");

      double linkX2 = ep2.get("LinkX").getAsDouble();
      double linkY2 = ep2.get("LinkY").getAsDouble();

      // For example, a block at y 40 with height 80 and LinkY 1 gives a world y of 120, the bottom
      // edge.
      worldX = x2 + w2 * linkX2;
      worldY = y2 + h2 * linkY2;
    } else {
      worldY = ep2.get("y").getAsDouble();
      worldX = ep2.get("x").getAsDouble();
    }

    return new Point(worldX, worldY, Unit.pixel);
  }

  @Override
  public void addRoutingPoints(Deque<Point> geometryPoints) {

    // Half-gaps, used to put the jog midway between the ends. For example, x 100 and 300 give midX
    // 100.
    double midX = MID.apply(startPoint.getX().getValue(), endPoint.getX().getValue());
    double midY = MID.apply(startPoint.getY().getValue(), endPoint.getY().getValue());

    if (ep1Edge == EDGE.LEFT) {

          /*
            Left to Left
           */
          if (ep2Edge == EDGE.LEFT) {

            // The turn goes one pad outside the leftmost endpoint. For example, start x 100, end x
            // 300 and ep1Pad 9 give turnX 91, and both ends route out to it.
            double turnX = startPoint.getX().getValue() < endPoint.getX().getValue() ? startPoint.getX().getValue() - ep1Pad : endPoint.getX().getValue() - ep2Pad;

            geometryPoints.add(new Point(turnX, startPoint.getY().getValue(), Unit.pixel));
            geometryPoints.add(new Point(turnX, endPoint.getY().getValue(), Unit.pixel));

          /*
            Left to Right
           */
          } else if (ep2Edge == EDGE.RIGHT) {

            // The offset is measured across the facing edges. If it is within the threshold, no
            // points are added and the line stays straight.
            double deltaY = startPoint.getY().getValue() - endPoint.getY().getValue();

            if (FastMath.abs(deltaY) > STRAIGHTBENDTHRESHOLD) {
              // The vertical jog is placed halfway. For example, start x 200 and end x 100 give
              // midX 50 and a jog at x 150.
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, endPoint.getY().getValue(), Unit.pixel));
            }

          /*
           Left to Top
          */
          } else if (ep2Edge == EDGE.TOP) {

            // The 100000-pixel segments stand in for rays leaving each endpoint in the direction
            // its edge faces, with y growing downward, as the TOP and BOTTOM pad cases show.
            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue() - 100000D, startPoint.getY().getValue());
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue(), endPoint.getY().getValue() - 100000D);

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              // When the rays cross, their crossing point (end x, start y) is the single corner of
              // an L-shaped route.
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }

          /*
            Left to Bottom
           */
          } else if (ep2Edge == EDGE.BOTTOM) {

            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue() - 100000D, startPoint.getY().getValue());
            // The end ray points downward here, out of the bottom edge.
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue(), endPoint.getY().getValue() + 100000D);

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }

          /*
            Left to None
           */
          } else if (ep2Edge == EDGE.NONE) {

            // A mostly horizontal line gets a two-bend jog halfway across. A mostly vertical one
            // gets a single corner below or above the start.
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }
          }

        /*
          Right to ...
         */
    } else if (ep1Edge == EDGE.RIGHT) {

          /*
            Right to Left
           */
          if (ep2Edge == EDGE.LEFT) {

            double deltaY = startPoint.getY().getValue() - endPoint.getY().getValue();

            if (FastMath.abs(deltaY) > STRAIGHTBENDTHRESHOLD) {
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, endPoint.getY().getValue(), Unit.pixel));
            }

          /*
            Right to Right
           */
          } else if (ep2Edge == EDGE.RIGHT) {

            // The turn goes one pad outside the rightmost endpoint. For example, start x 300, end
            // x 100 and ep1Pad 31 give turnX 331.
            double turnX = endPoint.getX().getValue() < startPoint.getX().getValue() ? startPoint.getX().getValue() + ep1Pad : endPoint.getX().getValue() + ep2Pad;

            geometryPoints.add(new Point(turnX, startPoint.getY().getValue(), Unit.pixel));
            geometryPoints.add(new Point(turnX, endPoint.getY().getValue(), Unit.pixel));

          /*
           Right to Top
          */
          } else if (ep2Edge == EDGE.TOP) {

            // These are rightward and upward rays. The corner is used only when they meet.
            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue() + 100000D, startPoint.getY().getValue());
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue(), endPoint.getY().getValue() - 100000D);

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }

          /*
            Right to Bottom
           */
          } else if (ep2Edge == EDGE.BOTTOM) {

            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue() + 100000D, startPoint.getY().getValue());
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue(), endPoint.getY().getValue() + 100000D);

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }

          /*
            Right to None
           */
          } else if (ep2Edge == EDGE.NONE) {

            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            }
          }

        /*
          BOTTOM to ...
         */
    } else if (ep1Edge == EDGE.BOTTOM) {

          /*
            BOTTOM to Left
           */
          if (ep2Edge == EDGE.LEFT) {

            // Downward ray from the start and leftward ray from the end. Where they meet, (start
            // x, end y) is the single corner.
            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue(), startPoint.getY().getValue() + 100000D);
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue() - 100000D, endPoint.getY().getValue());

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

          /*
            BOTTOM to Right
           */
          } else if (ep2Edge == EDGE.RIGHT) {

            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue(), startPoint.getY().getValue() + 100000D);
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue() + 100000D, endPoint.getY().getValue());

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

          /*
           BOTTOM to Top
          */
          } else if (ep2Edge == EDGE.TOP) {

            // A horizontal offset within 3 px keeps the vertical line straight. Otherwise the
            // route jogs at half the vertical gap below the start.
            double deltaX = startPoint.getX().getValue() - endPoint.getX().getValue();

            if (FastMath.abs(deltaX) > STRAIGHTBENDTHRESHOLD) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));
            }

          /*
            BOTTOM to Bottom
           */
          } else if (ep2Edge == EDGE.BOTTOM) {

            // Both ends drop to one pad below the lower endpoint. For example, y 100 and 160 with
            // ep2Pad 9 give turnY 169. This case uses only ep2Pad.
            double turnY = Math.max(startPoint.getY().getValue(), endPoint.getY().getValue()) + ep2Pad;

            geometryPoints.add(new Point(startPoint.getX().getValue(), turnY, Unit.pixel));
            geometryPoints.add(new Point(endPoint.getX().getValue(), turnY, Unit.pixel));

          /*
            BOTTOM to None
           */
          } else if (ep2Edge == EDGE.NONE) {

            // Mostly horizontal: one corner under the start at the end's height. Otherwise: two
            // bends at half the vertical gap below the start.
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));
            }
          }

        /*
          TOP to ...
         */
    } else if (ep1Edge == EDGE.TOP) {

          /*
            TOP to Left
           */
          if (ep2Edge == EDGE.LEFT) {

            // Upward ray from the start. The corner is added only when it meets the end's leftward
            // ray.
            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue(), startPoint.getY().getValue() - 100000D);
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue() - 100000D, endPoint.getY().getValue());

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

          /*
            TOP to Right
           */
          } else if (ep2Edge == EDGE.RIGHT) {

            Line2D ep1RefLine = new Line2D.Double(startPoint.getX().getValue(), startPoint.getY().getValue(), startPoint.getX().getValue(), startPoint.getY().getValue() - 100000D);
            Line2D ep2RefLine = new Line2D.Double(endPoint.getX().getValue(), endPoint.getY().getValue(), endPoint.getX().getValue() + 100000D, endPoint.getY().getValue());

            if (ep1RefLine.intersectsLine(ep2RefLine)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

          /*
           TOP to Top
          */
          } else if (ep2Edge == EDGE.TOP) {

            // Both ends rise to one pad above the higher endpoint. For example, y 100 and 160 with
            // ep2Pad 9 give turnY 91. This case uses only ep2Pad.
            double turnY = Math.min(startPoint.getY().getValue(), endPoint.getY().getValue()) - ep2Pad;

            geometryPoints.add(new Point(startPoint.getX().getValue(), turnY, Unit.pixel));
            geometryPoints.add(new Point(endPoint.getX().getValue(), turnY, Unit.pixel));

          /*
            TOP to Bottom
           */
          } else if (ep2Edge == EDGE.BOTTOM) {

            // Mirrors BOTTOM to Top, placing the jog half the vertical gap above the start.
            double deltaX = startPoint.getX().getValue() - endPoint.getX().getValue();

            if (FastMath.abs(deltaX) > STRAIGHTBENDTHRESHOLD) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
            }

          /*
            TOP to None
           */
          } else if (ep2Edge == EDGE.NONE) {

            // Mostly horizontal: a single corner at (start x, end y). Otherwise: two bends half
            // the vertical gap above the start.
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
            }
          }

        /*
          NONE to ...
         */
    } else if (ep1Edge == EDGE.NONE) {

          /*
            NONE to Left
           */
          if (ep2Edge == EDGE.LEFT) {

            // Mostly horizontal: the vertical jog sits half the horizontal gap left of the end.
            // Otherwise: a single corner at (start x, end y).
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(endPoint.getX().getValue() - midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue() - midX, endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

            /*
              NONE to Right
             */
          } else if (ep2Edge == EDGE.RIGHT) {

            // Mostly horizontal: the jog sits half the horizontal gap left of the start.
            // Otherwise: a single corner at (start x, end y).
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, endPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue(), Unit.pixel));
            }

            /*
             NONE to Top
            */
          } else if (ep2Edge == EDGE.TOP) {

            // Mostly horizontal: one corner at (end x, start y). Otherwise: two bends half the
            // vertical gap above the end.
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), endPoint.getY().getValue() - midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), endPoint.getY().getValue() - midY, Unit.pixel));
            }

            /*
              NONE to Bottom
             */
          } else if (ep2Edge == EDGE.BOTTOM) {

            // Mostly horizontal: one corner at (end x, start y). Otherwise: two bends half the
            // vertical gap above the start.
            if (ISHORIZONTAL.apply(startPoint, endPoint)) {
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue(), Unit.pixel));
            } else {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
            }

            /*
              NONE to None
             */
          } else if (ep2Edge == EDGE.NONE) {

            // The y difference is negated because y grows downward. This makes the angle a bearing
            // measured clockwise from straight up: an end directly above gives 0, right gives 90,
            // below gives 180, and left gives -90.
            double angle = FastMath.toDegrees(FastMath.atan2(endPoint.getX().subtract(startPoint.getX()).getValue(), -endPoint.getY().subtract(startPoint.getY()).getValue()));

            // Shifts negative bearings into 0..360, so a leftward end goes from -90 to 270.
            angle = angle < 0 ? angle + 360 : angle;

            // Bearings within about one degree of 0, 90, 180 or 270 match no branch and add no
            // points. For example, dx 100 and dy -100 give 45, which takes this upward jog at half
            // the vertical gap, here 50 px above the start.
            if ((angle > 315 && angle < 359) || (angle > 1D &&  angle <= 45)) {
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() - midY, Unit.pixel));

            } else if ((angle > 45 && angle < 89) || (angle > 91 &&  angle <= 135)) {
              // A mostly rightward end gets a vertical jog at half the horizontal gap right of the
              // start.
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() + midX, endPoint.getY().getValue(), Unit.pixel));

            } else if ((angle > 135 && angle < 179) || (angle > 181 &&  angle <= 225)) {
              // A mostly downward end gets a horizontal jog at half the vertical gap below the
              // start.
              geometryPoints.add(new Point(startPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));
              geometryPoints.add(new Point(endPoint.getX().getValue(), startPoint.getY().getValue() + midY, Unit.pixel));

            } else if ((angle > 225 && angle < 269) || (angle > 271 &&  angle <= 315)) {
              // A mostly leftward end gets a vertical jog at half the horizontal gap left of the
              // start.
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, startPoint.getY().getValue(), Unit.pixel));
              geometryPoints.add(new Point(startPoint.getX().getValue() - midX, endPoint.getY().getValue(), Unit.pixel));
            }
          }
    }
  }

  /**
   * NONE marks an endpoint that is unattached, or one whose link lies near no edge.
   */
  private enum EDGE {
    NONE, LEFT, RIGHT, TOP, BOTTOM
  }
}
