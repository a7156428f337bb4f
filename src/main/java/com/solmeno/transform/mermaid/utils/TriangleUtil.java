package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.diagram.Point;

public class TriangleUtil {


    /**
     * this used to find the precise point on the triangle edges
     *
     * @param trianglePoints it contains all the 3 points of the triangle
     * @param randomPoint point where to calculate
     * @return required Point where close to specified one
     */
    public static Point findClosestPointOnTriangle(Point[] trianglePoints, Point randomPoint) {
        Point pointA = trianglePoints[0];
        Point pointB = trianglePoints[1];
        Point pointC = trianglePoints[2];

        double dAB = distanceToEdge(randomPoint, pointA, pointB);
        double dBC = distanceToEdge(randomPoint, pointB, pointC);
        double dCA = distanceToEdge(randomPoint, pointC, pointA);

        // Determine the closest edge
        Point[] closestEdge;

        if (dAB <= dBC && dAB <= dCA) {
            closestEdge = new Point[]{pointA, pointB};
        } else if (dBC <= dAB && dBC <= dCA) {
            closestEdge = new Point[]{pointB, pointC};
        } else {
            closestEdge = new Point[]{pointA, pointC};
        }

        return RelativeConnectionPoint.getClosestPointOnEdge(randomPoint, closestEdge[0], closestEdge[1]);
    }

    public static double distanceToEdge(Point P, Point V1, Point V2) {
        // Calculate the distance from point P to the segment V1-V2 using the formula for the distance
        // from a point to a line when P projects inside the segment, else the distance to the nearer endpoint

        double x1 = V1.getX().getValue();
        double y1 = V1.getY().getValue();
        double x2 = V2.getX().getValue();
        double y2 = V2.getY().getValue();

        double x0 = P.getX().getValue();
        double y0 = P.getY().getValue();

        double numerator = Math.abs((y2 - y1) * x0 - (x2 - x1) * y0 + x2 * y1 - y2 * x1);
        double denominator = Math.sqrt(Math.pow(y2 - y1, 2) + Math.pow(x2 - x1, 2));

        double t = ((x0 - x1) * (x2 - x1) + (y0 - y1) * (y2 - y1)) / Math.pow(denominator, 2);
        if (t < 0) {
            return Math.hypot(x0 - x1, y0 - y1);
        }
        if (t > 1) {
            return Math.hypot(x0 - x2, y0 - y2);
        }

        return numerator / denominator;
    }
}
