/*
 * Geometry helpers for circles, ellipses, arcs and rounded corners on the project's Point and
 * UnitValue types, converting to pixels, ratios or radians for java.awt.geom AffineTransform work.
 * Most ellipse routines map the unit circle onto the ellipse with a translate-rotate-scale
 * transform, and use its inverse to bring ellipse points back so circle formulas apply.
 * getEllipseCenter and the angle-based getEllipseRadius use a rotate-and-squash variant instead.
 * The getDeltaAngle overloads produce signed sweeps that generatePointsOnUnitCircle turns into
 * point sequences, and fillet combines getRayIntersection and extentSegment to find tangent points
 * and an arc center. Several methods change the points they are given in place.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeUtils
{
    private static final Logger logger = LoggerFactory.getLogger(ShapeUtils.class);
    /**
     * Maps each point through transform in place. transform(p, p) writes into the same Point2D,
     * which fromPoint2d then copies back into the Point.
     */
    public static void transform(final AffineTransform transform, final Point... points)
    {
        for(Point point : points)
        {
            Point2D p = point.toPoint2D();
            point.fromPoint2d(transform.transform(p, p));
        }
    }

    /**
     * A non-invertible transform, such as one with a zero scale, surfaces as a RuntimeException
     * wrapping NoninvertibleTransformException. Points earlier in the array have already been
     * changed by then.
     */
    public static void inverseTransform(final AffineTransform transform, final Point... points)
    {
        for(Point point : points)
        {
            Point2D p = point.toPoint2D();
            try { point.fromPoint2d(transform.inverseTransform(p, p)); }
            catch (NoninvertibleTransformException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Builds the map from circle space to a rotated ellipse: a point is first scaled by 1/xScale
     * in y, then rotated by xAxisAngle. A circle of radius r thus becomes an ellipse with x radius
     * r and y radius r/xScale, and the inverse turns such an ellipse back into a circle.
     */
    private static AffineTransform createEllipseTransform(final UnitValue xAxisAngle, final UnitValue xScale)
    {
        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();
        transform.rotate(xAxisAngle.getValue(Unit.radian));
        transform.scale(1.0, 1.0 / xScale.getValue(Unit.ratio));

        return transform;
    }


    /**
     * Bounds for the clamp before acos. ORIGIN is the zero vector that fillet uses to detect
     * zero-length segments.
     */
    private static UnitValue POS_ONE = new UnitValue(1.0, Unit.pixel);
    private static UnitValue NEG_ONE = new UnitValue(-1.0, Unit.pixel);
    private static Point ORIGIN = new Point(0.0, 0.0, Unit.pixel);

    /**
     * Inverts the same translate-rotate-scale chain that generatePointOnEllipse uses, so an angle
     * returned here and fed back there gives the original point when it lies on the ellipse.
     * Radius comes before center here, the reverse of transformToUnitCircle.
     */
    public static List<UnitValue> getAnglesOnEllipse(final List<Point> points,
                                                     final Point radius,
                                                     final Point center,
                                                     final UnitValue xAxisAngle)
    {
        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();
        transform.translate(center.getX().getValue(Unit.pixel),center.getY().getValue(Unit.pixel));
        transform.rotate(xAxisAngle.getValue(Unit.radian));
        transform.scale(radius.getX().getValue(Unit.pixel), radius.getY().getValue(Unit.pixel));

        List<UnitValue> angles = new ArrayList<UnitValue>(points.size());
        // Each list entry is replaced with a copy before inverting. The caller's Point objects
        // stay untouched, but the caller's list ends up holding the unit-circle coordinates.
        for (int i = 0; i < points.size(); i++)
        {
            points.set(i,new Point(points.get(i)));
        }
        ShapeUtils.inverseTransform(transform, points.toArray(new Point[points.size()]));
        for(Point point : points)
        {
            // Clamping to [-1, 1] keeps rounding error from pushing acos out of its domain.
            point = point.clamp(NEG_ONE, POS_ONE);
            double angle = Math.acos(point.getX().getValue(Unit.pixel));
            // acos covers only 0 to π, so a negative y moves the angle into the lower half, giving
            // a range of [0, 2π). Example: the unit point (0, -1) gives acos 0 = π/2, then 2π -
            // π/2 = 3π/2.
            if(point.getY().getValue() < 0)
            {
                angle = 2 * Math.PI - angle;
            }
            angles.add(new UnitValue(angle, Unit.radian));
        }
        return angles;
    }

    /**
     * Same inverse mapping as getAnglesOnEllipse, but into a new list of copies, leaving the input
     * list as it was.
     */
    public static List<Point> transformToUnitCircle(final List<Point> points,
                                                     final Point center, final Point radius,
                                                     final UnitValue xAxisAngle)
    {
        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();
        transform.translate(center.getX().getValue(Unit.pixel),center.getY().getValue(Unit.pixel));
        transform.rotate(xAxisAngle.getValue(Unit.radian));
        transform.scale(radius.getX().getValue(Unit.pixel), radius.getY().getValue(Unit.pixel));

        List<Point> results = new ArrayList<Point>(points.size());
        for (int i = 0; i < points.size(); i++)
        {
            results.add(new Point(points.get(i)));
        }
        ShapeUtils.inverseTransform(transform, results.toArray(new Point[points.size()]));
        return results;
    }

    /**
     * Finds the ellipse center from three points on it. It undoes the rotation and y squash, takes
     * the center of the circle through the mapped points, and maps that center forward again.
     */
    public static Point getEllipseCenter(final Point p1, final Point p2, final Point p3,
                                         final UnitValue xAxisAngle, final UnitValue xScale)
    {
        AffineTransform transform = createEllipseTransform(xAxisAngle, xScale);

        Point tp1 = new Point(p1);
        Point tp2 = new Point(p2);
        Point tp3 = new Point(p3);

        inverseTransform(transform, tp1, tp2, tp3);
        Point center = getCircleCenter(tp1, tp2, tp3);
        transform(transform, center);

        return center;
    }

    /**
     * Solves x²/rx² + y²/ry² = 1 for both points relative to center, giving the radii of an
     * axis-aligned ellipse. Example: center at the origin, p1 (3, 0) and p2 (0, 2) give rx =
     * sqrt((0·0 − 4·9)/(0 − 4)) = 3 and ry = sqrt((4·9 − 0·0)/(9 − 0)) = 2. Points with equal
     * squared y, or equal squared x, give a zero denominator.
     */
    public static Point getEllipseRadius(final Point center, Point p1, Point p2)
    {
        p1 = p1.subtract(center);
        p2 = p2.subtract(center);

        double x1 = p1.getX().getValue(Unit.pixel);
        double y1 = p1.getY().getValue(Unit.pixel);
        double x2 = p2.getX().getValue(Unit.pixel);
        double y2 = p2.getY().getValue(Unit.pixel);

        x1 *= x1;
        y1 *= y1;
        x2 *= x2;
        y2 *= y2;

        double rx = Math.sqrt(((y1*x2)-(y2*x1))/(y1-y2));
        double ry = Math.sqrt(((y2*x1)-(y1*x2))/(x1-x2));

        return new Point(rx, ry, Unit.pixel);
    }

    /**
     * In circle space, the distance from the center to the point is the x radius. The y radius is
     * the x radius divided by xScale, matching the squash in createEllipseTransform.
     */
    public static Point getEllipseRadius(final Point center, final Point p1,
                                         final UnitValue xAxisAngle, final UnitValue xScale)
    {
        AffineTransform transform = createEllipseTransform(xAxisAngle, xScale);

        Point tp = new Point(p1);
        Point tCenter = new Point(center);

        inverseTransform(transform, tp, tCenter);

        UnitValue xRadius = tp.distance(tCenter);

        return new Point(xRadius, xRadius.divide(xScale));
    }

    /**
     * The center is where the perpendicular bisectors of p1p2 and p1p3 meet. Each bisector line is
     * given by its chord midpoint and the point that perpendicularBisector returns.
     */
    public static Point getCircleCenter(final Point p1, final Point p2, final Point p3)
    {
        UnitValue half = new UnitValue(0.5, Unit.ratio);

        Point pb1 = p1.perpendicularBisector(p2);
        Point pb2 = p1.perpendicularBisector(p3);

        Point mid1 = p1.lerp(p2, half);
        Point mid2 = p1.lerp(p3, half);

        return getRayIntersection(mid1, pb1, mid2, pb2);
    }

    public static UnitValue getCircleRadius(final Point center, final Point p1)
    {
        return center.distance(p1).absoluteValue();
    }

    /**
     * Treats each pair of points as an infinite line y = m·x + b and returns where the two lines
     * cross. Example: (0,0)-(1,1) gives m 1, b 0 and (0,2)-(1,1) gives m −1, b 2, so x = (2 −
     * 0)/(1 − (−1)) = 1 and y = 1.
     */
    public static Point getRayIntersection(final Point start1, final Point end1,
                                            final Point start2, final Point end2)
    {
        // A vertical first line has no slope, so x is fixed at that line's x and y comes from the
        // second line's equation. The next branch does the same with the roles swapped.
        if(start1.getX().equals(end1.getX()))
        {
            Point ray2 = end2.subtract(start2);

            UnitValue slope2 = ray2.getY().divide(ray2.getX());

            UnitValue yIsect2 = start2.getY().subtract(start2.getX().multiply(slope2));

            UnitValue y = start1.getX().multiply(slope2).add(yIsect2);

            return new Point(start1.getX(), y);
        }
        else if(start2.getX().equals(end2.getX()))
        {
            Point ray1 = end1.subtract(start1);

            UnitValue slope1 = ray1.getY().divide(ray1.getX());

            UnitValue yIsect1 = start1.getY().subtract(start1.getX().multiply(slope1));

            UnitValue y = start2.getX().multiply(slope1).add(yIsect1);

            return new Point(start2.getX(), y);
        }

        Point ray1 = end1.subtract(start1);
        Point ray2 = end2.subtract(start2);

        UnitValue slope1 = ray1.getY().divide(ray1.getX());
        UnitValue slope2 = ray2.getY().divide(ray2.getX());

        UnitValue yIsect1 = start1.getY().subtract(start1.getX().multiply(slope1));
        UnitValue yIsect2 = start2.getY().subtract(start2.getX().multiply(slope2));

        UnitValue x = yIsect2.subtract(yIsect1).divide( slope1.subtract(slope2));
        UnitValue y = x.multiply(slope1).add(yIsect1);

        return new Point(x, y);
    }

    public static boolean isAbove(final Point start, final Point end, final Point somePoint)
    {
        // <0 means below
        // >0 means above
        // 0 means on the line
        return end.crossProductMag(start, somePoint) > 0;
    }

    /**
     * The point at angle on a circle of radius r is center + (r·cos, r·sin).
     */
    public static Point generatePointOnCircle(final UnitValue r, final UnitValue angle, final Point center)
    {
        UnitValue cosT = new UnitValue(Math.cos(angle.getValue(Unit.radian)),Unit.ratio);
        UnitValue sinT = new UnitValue(Math.sin(angle.getValue(Unit.radian)),Unit.ratio);
        Point result = new Point(r.multiply(cosT), r.multiply(sinT));
        return result.add(center);
    }

    /**
     * Overload for an ellipse whose axes are not rotated.
     */
    public static Point generatePointOnEllipse(final Point r, final UnitValue angle, final Point center)
    {
        return generatePointOnEllipse(r, angle, center, new UnitValue(0.0, Unit.radian));
    }

    /**
     * Maps the unit-circle point (cos, sin) through translate(center), rotate(xAxisAngle) and
     * scale(r). AffineTransform applies these in reverse order, so the point is stretched by the
     * radii first, then rotated, then moved.
     */
    public static Point generatePointOnEllipse(final Point r, final UnitValue angle, final Point center,
                                                final UnitValue xAxisAngle)
    {
        Point result = new Point(Unit.pixel);

        double cosT = Math.cos(angle.getValue(Unit.radian));
        double sinT = Math.sin(angle.getValue(Unit.radian));

        Point2D p = new Point2D.Double(cosT, sinT);

        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();

        transform.translate(center.getX().getValue(Unit.pixel),center.getY().getValue(Unit.pixel));
        transform.rotate(xAxisAngle.getValue(Unit.radian));
        transform.scale(r.getX().getValue(Unit.pixel), r.getY().getValue(Unit.pixel));

        result.fromPoint2d(transform.transform(p, p));

        return result;
    }

    /**
     * Moves the points in place. Scale is read as a ratio, while translation is read in pixels.
     */
    public static void transform(final List<Point> points, final Point translate,
                                  final UnitValue rotate, final Point scale)
    {
        AffineTransform transform = new AffineTransform();
        transform.setToIdentity();
        transform.translate(translate.getX().getValue(Unit.pixel),translate.getY().getValue(Unit.pixel));
        transform.rotate(rotate.getValue(Unit.radian));
        transform.scale(scale.getX().getValue(Unit.ratio), scale.getY().getValue(Unit.ratio));
        for(Point point : points)
        {
            Point2D p = point.toPoint2D();
            point.fromPoint2d(transform.transform(p, p));
        }
    }

    /**
     * Returns count points from startAngle to endAngle inclusive, stepping by (end − start)/(count
     * − 1). With invert, the step runs the other way over the remaining 2π − (end − start).
     * Example: start 0, end π/2, count 3 and invert give a step of −3π/4 and angles 0, −3π/4 and
     * −3π/2, the last equal to π/2. Unit points are scaled by radius per axis, then placed by a
     * Transform holding center and rotation.
     */
    public static List<Point> generatePointsOnEllipse(final Point radius, final Point center,
                                                           final UnitValue xAxisRotation,
                                                           final UnitValue startAngle, final UnitValue endAngle,
                                                           final int count, final boolean invert)
    {
        List<Point> points = new ArrayList<Point>(count);

        Transform transform = new Transform();
        transform.setPosition(center);
        transform.setRotation(xAxisRotation);

        UnitValue step;
        if(invert)
        {
            step = new UnitValue(Math.PI * 2.0, Unit.radian).subtract(endAngle.subtract(startAngle)).divide(new UnitValue(count - 1, Unit.ratio));
            step.multiply(new UnitValue(-1.0, Unit.ratio), step);
        }
        else
        {
            step = endAngle.subtract(startAngle).divide(new UnitValue(count - 1, Unit.ratio));
        }

        UnitValue angle = new UnitValue(startAngle);
        for(int i = 0; i < count; ++i)
        {
            UnitValue cosT = new UnitValue(Math.cos(angle.getValue(Unit.radian)),Unit.ratio);
            UnitValue sinT = new UnitValue(Math.sin(angle.getValue(Unit.radian)),Unit.ratio);
            Point point = new Point(cosT, sinT);
            points.add(point.multiply(radius));

            // Adds step into angle itself, which carries the running angle through the loop.
            angle.add(step, angle);
        }

        transform.transform(points);

        return points;
    }

    /**
     * One full turn, 2π radians, used to wrap angles.
     */
    private static UnitValue FULL_ROTATION = new UnitValue(Math.PI * 2.0, Unit.radian);

    /**
     * Returns the counterclockwise sweep from start to end; an end below start is lifted by a full
     * turn. Example: start 3π/2 and end π/2 give π/2 + 2π − 3π/2 = π. For inputs in [0, 2π), the
     * result lies in [0, 2π).
     */
    public static UnitValue getDeltaAngle(final UnitValue startAngle, final UnitValue endAngle)
    {
        UnitValue deltaAngle;
        if(endAngle.compareTo(startAngle) < 0)
        {
            deltaAngle = endAngle.add(FULL_ROTATION).subtract(startAngle);
        }
        else
        {
            deltaAngle = endAngle.subtract(startAngle);
        }
        return deltaAngle;
    }

    /**
     * With invert, the sweep goes the other way and is returned as a negative value. Example: a
     * sweep of π/2 becomes −3π/2.
     */
    public static UnitValue getDeltaAngle(final UnitValue startAngle, final UnitValue endAngle,
                                          final boolean invert)
    {
        UnitValue deltaAngle = getDeltaAngle(startAngle, endAngle);
        if(invert)
        {
            deltaAngle.subtract(FULL_ROTATION, deltaAngle);
        }

        return deltaAngle;
    }

    /**
     * Chooses the direction whose arc passes through betweenAngle. The between angle is first
     * lifted above start. If it then lies past start + delta, the counterclockwise arc misses it,
     * so the negative sweep is returned. Example: start 0, end π/2 and between π give −3π/2.
     */
    public static UnitValue getDeltaAngle(final UnitValue startAngle, UnitValue betweenAngle,
                                          final UnitValue endAngle)
    {
        UnitValue deltaAngle = getDeltaAngle(startAngle, endAngle);

        if(betweenAngle.compareTo(startAngle) < 0)
        {
            betweenAngle = betweenAngle.add(FULL_ROTATION);
        }

        if(betweenAngle.compareTo(deltaAngle.add(startAngle)) > 0)
        {
            deltaAngle.subtract(FULL_ROTATION, deltaAngle);
        }

        return deltaAngle;
    }

    /**
     * Returns count unit-circle points from startAngle to startAngle + deltaAngle inclusive. A
     * negative delta walks clockwise, matching the signed results of getDeltaAngle.
     */
    public static List<Point> generatePointsOnUnitCircle(final UnitValue startAngle,
                                                          final UnitValue deltaAngle,
                                                          final int count)
    {
        List<Point> points = new ArrayList<Point>(count);

        UnitValue step = deltaAngle.divide(new UnitValue(count - 1, Unit.ratio));

        UnitValue angle = new UnitValue(startAngle);
        for(int i = 0; i < count; ++i)
        {
            UnitValue cosT = new UnitValue(Math.cos(angle.getValue(Unit.radian)),Unit.ratio);
            UnitValue sinT = new UnitValue(Math.sin(angle.getValue(Unit.radian)),Unit.ratio);
            Point point = new Point(cosT, sinT);
            points.add(point);

            angle.add(step, angle);
        }

        return points;
    }

    /**
     * Result of fillet: the tangent point on the first segment, the tangent point on the second
     * segment and the arc center. Only fillet can build one.
     */
    public static class Fillet
    {
        public final Point endSegment1;
        public final Point startSegment2;
        public final Point arcCenter;

        private Fillet(final Point endSegment1, final Point startSegment2, final Point arcCenter)
        {
            this.endSegment1 = endSegment1;
            this.startSegment2 = startSegment2;
            this.arcCenter = arcCenter;
        }
    }

    /**
     * Rounds the corner between startSegment1→corner and corner→endSegment2 with an arc of the
     * given radius. Returns null for a zero-length segment, for an angle of 0 or 180 degrees, or
     * when any computed point fails isValid.
     */
    public static Fillet fillet(final Point startSegment1, final Point corner, final Point endSegment2,
                                final UnitValue radius)
    {
        Point segment1 = startSegment1.subtract(corner);
        Point segment2 = endSegment2.subtract(corner);
        if (segment1.absoluteValue().equals(ORIGIN) || segment2.absoluteValue().equals(ORIGIN))
        {
            return null;
        }

        // Find the desired angle and complementary angle,
        // then the length needed on the tangent extended tangents to
        // hit the center of the arc.
        UnitValue angle = startSegment1.angle(corner, endSegment2);

        if (angle.equals(new UnitValue(0.0, Unit.degree)) ||
            angle.absoluteValue().equals(new UnitValue(180.0, Unit.degree)))
        {
            return null;
        }

        // Halves the corner angle in place, because the tangent points lie radius/tan(angle/2)
        // from the corner. Example: a 90 degree corner with radius 10 gives tan 45° = 1, so each
        // tangent point sits 10 pixels back from the corner.
        angle = angle.multiply(new UnitValue(0.5, Unit.ratio), angle);
        UnitValue extendLength = radius.divide(new UnitValue(Math.tan(angle.getValue(Unit.radian)), Unit.ratio)).negate();

        // How to extend the length of a vector:
        // N = Normalize(B - A)          | Normal of A to B vector
        // NewPoint = B + (N * Length)   | New point = Normal vector extended to the span required
        Point endSegment1 = extentSegment(startSegment1, corner, extendLength);
        // For a positive half angle, the negative length pulls each point back from the corner
        // toward its segment's far end. The perpendiculars through these two points then meet at
        // the arc center.
        Point startSegment2 = extentSegment(endSegment2, corner, extendLength);

        // Compute the center of the circle
        Point arcCenter = getRayIntersection(
                endSegment1, endSegment1.add(segment1.perpendicular()),
                startSegment2, startSegment2.add(segment2.perpendicular()));

        if(endSegment1.isValid() && startSegment2.isValid() && arcCenter.isValid())
        {
            return new Fillet(endSegment1, startSegment2, arcCenter);
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns end moved along the start→end direction by extendLength. A positive length goes
     * beyond end and a negative one goes back toward start.
     */
    public static Point extentSegment(final Point start, final Point end, final UnitValue extendLength)
    {
        Point normal = end.subtract(start).normal();
        return end.add(new Point(extendLength.multiply(normal.getX()), extendLength.multiply(normal.getY())));
    }
}
