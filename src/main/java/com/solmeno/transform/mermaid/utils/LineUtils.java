package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;

import java.util.List;
import java.util.Objects;

/**
 * Util class for lines.
 *
 */
public class LineUtils {
    /**
     * Detects if the passed points are on a straight line.
     *
     * @param points a list of points
     * @return a boolean whether the points are on a straight line
     */
    public static boolean arePointsOnStraightLine(List<MermaidPointDTO> points) {
        // Zero or one point counts as straight, so an empty list returns true.
        if (points.size() < 2) {
            return true;
        }

        MermaidPointDTO p1 = points.get(0);
        MermaidPointDTO p2 = points.get(1);
        // Each later segment is compared with the first slope. For (0,0),(1,2),(2,4) both slopes
        // are 2. The comparison is exact, so a rounding difference counts as a bend.
        double initialSlope = calculateSlope(p1, p2);

        for (int i = 2; i < points.size(); i++) {
            MermaidPointDTO p3 = points.get(i);
            double currentSlope = calculateSlope(p2, p3);
            if (Double.compare(initialSlope, currentSlope) != 0) {
                return false;
            }
            // The walk goes segment by segment, so a path that doubles back along the same line,
            // such as (0,0),(2,2),(1,1), still counts as straight.
            p2 = p3;
        }

        return true;
    }

    /**
     * Calculates the slope of a line (between two points).
     *
     * @param p1 the first point
     * @param p2 the second point
     * @return a double describing the slope
     */
    public static double calculateSlope(MermaidPointDTO p1, MermaidPointDTO p2) {
        // Equal x gives positive infinity whatever the y direction, so upward and downward
        // vertical segments compare equal. Two identical points also land here instead of dividing
        // 0 by 0.
        if (Objects.equals(p1.getX(), p2.getX())) {
            // a vertical line
            return Double.POSITIVE_INFINITY;
        }
        return (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
    }

    /**
     * Detects if a polyline has a curvature on the X axis (meaning its points has different y values).
     * @param points a list of points that build a polyline
     * @return a boolean whether the points describe a polyine with curvature
     */
    public static boolean hasCurvatureOnXAxis(List<MermaidPointDTO> points) {
        if (points.isEmpty()) {
            return false;
        }
        double firstPointY = points.get(0).getY();
        for (MermaidPointDTO point : points) {
            if (firstPointY != point.getY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects if a polyline has a curvature on the Y axis (meaning its points has different x values).
     * @param points a list of points that build a polyline
     * @return a boolean whether the points describe a polyine with curvature
     */
    public static boolean hasCurvatureOnYAxis(List<MermaidPointDTO> points) {
        if (points.isEmpty()) {
            return false;
        }
        double firstPointX = points.get(0).getX();
        for (MermaidPointDTO point : points) {
            if (firstPointX != point.getX()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calculates a point on a line given two points and a desired distance from the first point.
     * @param p1 the first point,
     * @param p2 the second point,
     * @param distanceFromFirstPoint the distance from p1 of the desired new point
     * @return a Point that its the desired point
     */
    public static Point findPointOnLine(Point p1, Point p2, double distanceFromFirstPoint) {
        // Flooring treats x values in the same whole pixel, such as 3.2 and 3.9, as vertical. In
        // that case the distance is applied along y, toward p2.
        if (Math.floor(p2.getX().getValue()) == Math.floor(p1.getX().getValue())) {
            // vertical line
            double stepY = p1.getY().getValue() > p2.getY().getValue() ? -distanceFromFirstPoint : distanceFromFirstPoint;
            return new Point(p1.getX().getValue(), p1.getY().getValue() + stepY, Unit.pixel);
        }
        double slope = (p2.getY().getValue() - p1.getY().getValue()) /
                (p2.getX().getValue() - p1.getX().getValue());
        // The distance is applied along x, and y follows the slope. For p1 (0,0), p2 (10,10) and
        // distance 5 the result is (5,5).
        double newX = p1.getX().getValue() + distanceFromFirstPoint;
        // When p2 lies to the left, x steps backwards so the point moves toward p2.
        if (p1.getX().getValue() > p2.getX().getValue()) {
            newX = p1.getX().getValue() - distanceFromFirstPoint;
        }

        double newY = p1.getY().getValue() + slope * (newX - p1.getX().getValue());
        return new Point(newX, newY, Unit.pixel);
    }
}
