package com.solmeno.transform.diagram;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.geom.Point2D;
import java.util.List;

/**
 * A 2D coordinate pair whose x and y are UnitValues that may carry different units. Operations
 * taking an out point write into it and return it; those without one write into a new copy of
 * this, so this is left unchanged.
 */
public class Point implements Comparable {

    /**
     * Final, so setters write into these instances, and references handed out by getX/getY stay
     * attached to this point.
     */
    private final UnitValue x;
    private final UnitValue y;

    /**
     * toPoint2D, fromPoint2d and every distance and closest-point method work in pixels, whatever
     * units the coordinates hold.
     */
    private static final Unit POINT2D_UNIT = Unit.pixel;

    public Point(Unit unit) {
        x = new UnitValue(unit);
        y = new UnitValue(unit);
    }

    public Point(UnitValue value) {
        this(value, value);
    }

    public Point(UnitValue x, UnitValue y) {
        this.x = new UnitValue(x);
        this.y = new UnitValue(y);
    }

    public Point(double x, double y, Unit unit) {
        this.x = new UnitValue(x, unit);
        this.y = new UnitValue(y, unit);
    }

    public Point(Point point) {
        this(point.getX(), point.getY());
    }

    public boolean isValid() {
        return x.isValidValue() && y.isValidValue();
    }

    public UnitValue getX() {
        return x;
    }

    public UnitValue getY() {
        return y;
    }

    /**
     * Jackson binds the XY property through this overload only; the UnitValue overload below is
     * hidden so the two setters don't conflict.
     */
    @JsonProperty
    public void setXY(Point point) {
        setX(point.x);
        setY(point.y);
    }

    @JsonIgnore
    public void setXY(UnitValue value) {
        setX(value);
        setY(value);
    }

    public void setUnit(Unit unit) {
        x.setUnit(unit);
        y.setUnit(unit);
    }

    public void changeUnit(Unit unit) {
        x.changeUnit(unit);
        y.changeUnit(unit);
    }

    public void setX(UnitValue x) {
        this.x.setValue(x);
    }

    public void setY(UnitValue y) {
        this.y.setValue(y);
    }

    /**
     * Assume this and endPoint are straight line coordinates, find the slope
     * ratio the line passing through these two coordinates
     *
     * @param endPoint the end end point with respect to this starting point
     * @return the slope, represented as a ratio
     */
    public double slope(Point endPoint) {
        // dy divided by dx of the segment, read as a ratio. For example, (0,0) to (2,4) gives 2.
        Point segment = endPoint.subtract(this);
        return segment.getY().divide(segment.getX()).getValue(Unit.ratio);
    }

    public Point subtract(Point point, Point out) {
        x.subtract(point.x, out.x);
        y.subtract(point.y, out.y);
        return out;
    }

    public Point subtract(Point point) {
        // out starts as a copy of this, so the result keeps this point's units.
        return subtract(point, new Point(this));
    }

    public Point add(Point point, Point out) {
        x.add(point.x, out.x);
        y.add(point.y, out.y);
        return out;
    }

    public Point add(Point point) {
        return add(point, new Point(this));
    }

    public Point multiply(Point point, Point out) {
        x.multiply(point.x, out.x);
        y.multiply(point.y, out.y);
        return out;
    }

    public Point multiply(Point point) {
        return new Point(x.multiply(point.x), y.multiply(point.y));
    }

    public Point scale(UnitValue value) {
        Point point = new Point(this);
        return point.scale(value, point);
    }

    public Point scale(UnitValue value, Point out) {
        // Only scalar units may scale a point; anything else is rejected, with ratio named as the
        // expected unit.
        if (!value.getUnit().isScalar()) {
            throw new InvalidUnitException(value.getUnit(), Unit.ratio);
        }
        x.multiply(value, out.x);
        y.multiply(value, out.y);
        return out;
    }

    public Point divide(Point point, Point out) {
        x.divide(point.x, out.x);
        y.divide(point.y, out.y);
        return out;
    }

    public Point divide(Point point) {
        return new Point(x.divide(point.x), y.divide(point.y));
    }

    public Point clamp(UnitValue min, UnitValue max) {
        return clamp(min, max, new Point(this));
    }

    public Point clamp(UnitValue min, UnitValue max, Point out) {
        x.clamp(min, max, out.x);
        y.clamp(min, max, out.y);
        return out;
    }

    public Point clamp(double min, double max, Unit unit, Point out) {
        return clamp(new UnitValue(min, unit), new UnitValue(max, unit), out);
    }

    public Point clamp(double min, double max, Unit unit) {
        return clamp(new UnitValue(min, unit), new UnitValue(max, unit));
    }

    public Point clamp(Point min, Point max) {
        // out starts at (0,0) in the unit of this point's x.
        return clamp(min, max, new Point(0, 0, getX().getUnit()));
    }

    public Point clamp(Point min, Point max, Point out) {
        x.clamp(min.getX(), max.getX(), out.x);
        y.clamp(min.getY(), max.getY(), out.y);
        return out;
    }

    public Point absoluteValue() {
        return absoluteValue(new Point(this));
    }

    public Point absoluteValue(Point out) {
        x.absoluteValue(out.x);
        y.absoluteValue(out.y);
        return out;
    }

    public Point2D toPoint2D() {
        return new Point2D.Double(x.getValue(POINT2D_UNIT), y.getValue(POINT2D_UNIT));
    }

    public void fromPoint2d(Point2D point) {
        x.setValue(point.getX(), POINT2D_UNIT);
        y.setValue(point.getY(), POINT2D_UNIT);
    }

    public void setLocked(boolean locked) {
        x.setLocked(locked);
        y.setLocked(locked);
    }

    /**
     * Assume this point is a displacement vector from the origin, and find the vector's normal
     *
     * @return the normalized vector
     */
    public Point normal() {
        // out starts in ratio units, so the result is a direction with no length unit.
        return normal(new Point(Unit.ratio));
    }

    public Point normal(Point out) {
        // Divides both coordinates by the vector's pixel length. For example, (3,4)px has length 5
        // and gives (0.6,0.8).
        UnitValue dist = distance();
        return divide(new Point(dist, dist), out);
    }

    // returns the point along the line joining this point and endPoint that satisfies the input ratios
    public Point lerp(Point endPoint, Point ratios, Point out) {
        x.lerp(endPoint.x, ratios.x, out.x);
        y.lerp(endPoint.y, ratios.y, out.y);
        return out;
    }

    // See lerp above
    public Point lerp(Point endPoint, Point ratios) {
        return lerp(endPoint, ratios, new Point(this));
    }

    // returns the point along the line joining this point and endPoint that satisfies the input ratios
    public Point lerp(Point endPoint, UnitValue ratio, Point out) {
        x.lerp(endPoint.x, ratio, out.x);
        y.lerp(endPoint.y, ratio, out.y);
        return out;
    }

    // See lerp above
    public Point lerp(Point endPoint, UnitValue ratio) {
        return lerp(endPoint, ratio, new Point(this));
    }

    /** Returns this coordinate rotated by pi/2 */
    public Point perpendicular() {
        return perpendicular(new Point(this));
    }

    /** @see Point#perpendicular() */
    public Point perpendicular(Point out) {
        // Both source values are read before anything is written, so out may be this point. Each
        // value is converted to the unit of the out coordinate it lands in. (x,y) becomes (y,-x),
        // so (3,4) gives (4,-3).
        double xValue = -x.getValue(out.y.getUnit());
        double yValue = y.getValue(out.x.getUnit());
        out.x.setValue(yValue);
        out.y.setValue(xValue);
        return out;
    }

    public Point negate() {
        return negate(new Point(this));
    }

    public Point negate(Point out) {
        x.negate(out.getX());
        y.negate(out.getY());
        return out;
    }

    public Point ceil() {
        return ceil(new Point(this));
    }

    public Point ceil(Point out) {
        x.ceil(out.getX());
        y.ceil(out.getY());
        return out;
    }

    public Point floor() {
        return floor(new Point(this));
    }

    public Point floor(Point out) {
        x.floor(out.getX());
        y.floor(out.getY());
        return out;
    }

    public Point closestPoint(Point... points) {
        Point closest = null;
        // Returns null for no points. On equal distances the first point wins, and a NaN distance
        // never wins.
        double minimumDistance = Double.MAX_VALUE;

        for (Point point : points) {
            double distance = distanceSquared(point);

            if (distance < minimumDistance) {
                closest = point;
                minimumDistance = distance;
            }
        }
        return closest;
    }

    public int closestPointIndex(Point[] points) {
        // An empty array gives 0, which is not a valid index.
        int closest = 0;
        double minimumDistance = Double.MAX_VALUE;

        for (int i = 0; i < points.length; i++) {
            double distance = distanceSquared(points[i]);

            if (distance < minimumDistance) {
                closest = i;
                minimumDistance = distance;
            }
        }

        return closest;
    }

    public Point closestPoint(List<Point> points) {
        // Null for an empty list. Ties keep the earlier point.
        Point closest = null;
        double minimumDistance = Double.MAX_VALUE;

        for (Point point : points) {
            double distance = distanceSquared(point);

            if (distance < minimumDistance) {
                closest = point;
                minimumDistance = distance;
            }
        }

        return closest;
    }

    /**
     * Assume this point is a displacement vector from the origin, and find its length.
     *
     * @return the length of the vector
     */
    public UnitValue distance() {
        // For example, (3,4)px gives 5px.
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = toPoint2D();
        return new UnitValue(p1.distance(p2), POINT2D_UNIT);
    }

    /**
     * Find the straight-line (Cartesian) displacement from this point to the given point
     */
    public UnitValue distance(Point point) {
        Point2D p1 = toPoint2D();
        Point2D p2 = point.toPoint2D();
        return new UnitValue(p1.distance(p2), POINT2D_UNIT);
    }

    /**
     * Squared pixel length, with no square root. Enough for comparing distances, as closestPoint
     * does.
     */
    public double distanceSquared() {
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = toPoint2D();
        return p1.distanceSq(p2);
    }

    public double distanceSquared(Point point) {
        Point2D p1 = toPoint2D();
        Point2D p2 = point.toPoint2D();
        return p1.distanceSq(p2);
    }

    /**
     * Assume this point is a displacement vector from the origin, and find the angle with respect to
     * the cartesian X-axis.
     */
    public UnitValue angle() {
        Point origin = new Point(Unit.pixel);
        return origin.angle(this);
    }

    /**
     * Assume this and endPoint are straight line coordinates, find the angle with respect to a horizontal line
     * passing through this coordinate
     */
    public UnitValue angle(Point end) {
        Point segment = end.subtract(this);

        Point2D p = segment.toPoint2D();
        double distance = p.distance(0, 0);
        double radians;

        // Uses acos of x/length when the segment is mostly horizontal and asin of y/length
        // otherwise. For example, (1,1) takes the asin branch and gives pi/4. A zero-length
        // segment gives 0/0, which is NaN.
        if (Math.abs(p.getX()) > Math.abs(p.getY())) {
            double arc = p.getX() / distance;
            radians = p.getY() < 0 ? -Math.acos(arc) : Math.acos(arc);
        }
        else {
            double arc = p.getY() / distance;
            radians = p.getX() < 0 ? Math.copySign(Math.PI, arc) - Math.asin(arc) : Math.asin(arc);
        }
        return new UnitValue(radians, Unit.radian);
    }

    /**
     * z component of the cross product of (this - mid) and (end - mid), in pixels. It is zero when
     * the three points are collinear, and its sign gives the turn direction. For example,
     * this=(1,0), mid=(0,0), end=(0,1) gives 1.
     */
    public double crossProductMag(Point mid, Point end) {
        Point segment1 = subtract(mid);
        Point segment2 = end.subtract(mid);

        double x1 = segment1.getX().getValue(Unit.pixel);
        double y1 = segment1.getY().getValue(Unit.pixel);
        double x2 = segment2.getX().getValue(Unit.pixel);
        double y2 = segment2.getY().getValue(Unit.pixel);
        return x1 * y2 - y1 * x2;
    }

    /**
     * Determines the angle between the segment formed by the current point to
     * the mid point, and the segment formed by the end point to the mid point.
     * The start point is the current point
     *
     * @param mid - The mid point of the angle where the vertex is
     * @param end - The end point of the angle
     * @return the angle in radians
     */
    public UnitValue angle(Point mid, Point end) {

        //segment 1 is the segment being rotated, and segment 2 is the target segment
        Point segment1 = subtract(mid);
        Point segment2 = end.subtract(mid);

        double x1 = segment1.getX().getValue(Unit.pixel);
        double y1 = segment1.getY().getValue(Unit.pixel);
        double x2 = segment2.getX().getValue(Unit.pixel);
        double y2 = segment2.getY().getValue(Unit.pixel);

        double dot = (x1 * x2 + y1 * y2);      // dot product between [x1, y1] and [x2, y2]
        double mag2 = segment1.distance().getValue(Unit.pixel) * segment2.distance().getValue(Unit.pixel);

        // acos returns 0..pi, so the angle has no sign; crossProductMag gives the direction. If
        // either segment has zero length, the division is by zero.
        double radians = Math.acos(dot / mag2);
        return new UnitValue(radians, Unit.radian);
    }

    public Point perpendicularBisector(Point end) {
        return perpendicularBisector(end, new Point(this));
    }

    public Point perpendicularBisector(Point end, Point out) {
        // The midpoint is taken before out is overwritten, so out may be this.
        Point midPoint = lerp(end, new UnitValue(0.5, Unit.ratio));
        end.subtract(this, out);
        // Rotates the segment in place, then normalizes it. For example, this=(0,0) and end=(2,0)
        // give segment (2,0), perpendicular (0,-2) and normal (0,-1).
        Point normal = out.perpendicular(out).normal();
        // Resets out to (1,1) in its existing unit. The result is the midpoint plus the unit
        // normal, so the example above gives (1,-1).
        out.getX().setValue(1);
        out.getY().setValue(1);
        return out.multiply(normal, out).add(midPoint, out);
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof Point) {
            Point p = (Point) o;
            int result = x.compareTo(p.x);
            return result != 0 ? result : y.compareTo(p.y);
        }
        return 0;
    }

    @Override
    public String toString() {
        return "( " + x.toString() + " , " + y.toString() + " )";
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Point) {
            Point point = (Point)object;
            return x.equals(point.x) && y.equals(point.y);
        }
        return false;
    }
}
