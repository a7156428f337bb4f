package com.solmeno.transform.diagram;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

/** 
 * A simple bounding box is just a size and origin, however created here as a seperate object
 * it allows us to perform more interesting actions.  Including growing, calculating transforms based 
 * on other boxes and providing handy functionality.
 */
public class BoundingBox {

    /**
     * A minimum XY point of the bounding box.
     */
    private final Point min;
    /**
     * A maximum XY point of the bounding box.
     */
    private final Point max;

    /**
     * Create an empty bounding box with an origin point of (0,0)
     */
    public BoundingBox() {
        min = new Point(Unit.pixel);
        max = new Point(Unit.pixel);
    }

    /**
     * Create a bounding box with the provided min and max points
     * min: The top-left point of the bounding box.
     * max: The bottom-right point of the bounding box.
     */
    public BoundingBox(final Point min, final Point max) {
        this.min = new Point(min);
        this.max = new Point(max);
    }

    /**
     * Create an bounding box with an origin of (0,0) and the provided dimensions
     * dimensions: The width and height of the bounding box.
     */
    public BoundingBox(final Point dimensions) {
        // setDimensions centres the box on the origin, so dimensions (100,40) give min (-50,-20)
        // and max (50,20).
        this();
        setDimensions(dimensions);
    }
    
    /**
     * Create a copy of the provided bounding box object.
     * boundingBox: The bounding box from which to copy values.
     */
    public BoundingBox(final BoundingBox boundingBox) {
        this(boundingBox.getMin(), boundingBox.getMax());
    }

    /**
     * Calculate the center of this bounding box.
     *
     * @return The resultant center point.
     */
    public Point getCenter() {
        // Half the size is added to min. For example, min (10,20) and max (30,60) give the centre
        // (20,40).
        return max.subtract(min).scale(new UnitValue(0.5, Unit.ratio)).add(min);
    }
    
    /**
     * Return the minimum corner of the bounding box.
     *
     * @return The minimum corner of the bounding box.
     */
    public Point getMin() {
        // Returns the live corner, so changing it moves this box.
        return min;
    }

    /**
     * Return the maximum corner of the bounding box.
     *
     * @return The maximum corner of the bounding box.
     */
    public Point getMax() {
        return max;
    }

    @JsonIgnore
    public void setMinMax(final BoundingBox boundingBox) {
        setMin(boundingBox.getMin());
        setMax(boundingBox.getMax());
    }

    /**
     * Set the min and max points of this bounding box.
     * @param min The minimum corner of the bounding box.
     * @param max The maximum corner of the bounding box.
     */
    @JsonProperty
    public void setMinMax(final Point min, final Point max) {
        setMin(min);
        setMax(max);
    }

    /**
     * Set the min and max to be centered around the origin.
     * @param dimension The dimension of the bounding box to set.
     */
    @JsonIgnore
    public void setMinMax(Point dimension) {
        // Taking the absolute value keeps min at or below max even for negative input. For
        // example, (-100,40) gives min (-50,-20) and max (50,20).
        dimension = dimension.absoluteValue();
        setMin(dimension.scale(new UnitValue(-0.5, Unit.ratio)));
        setMax(dimension.scale(new UnitValue(0.5, Unit.ratio)));
    }
    
    /**
     * Set the minimum corner of the bounding box.
     *
     * @param min The minimum corner to set.
     */
    public void setMin(final Point min) {
        // Coordinates are copied into the existing point, because min is final and getMin hands
        // out this same object.
        this.min.setXY(min);
    }

    /**
     * Set the maximum corner of the bounding box.
     *
     * @param max The maximum corner to set.
     */
    public void setMax(final Point max) {
        this.max.setXY(max);
    }

    /**
     * Returns a point representing the size of this bounding box.
     *
     * @return The dimensions of this bounding box {width,height}
     */
    public Point getDimensions() {
        // Width and height are max minus min, so an axis is negative where min exceeds max.
        return max.subtract(min);
    }
    
    /**
     * Convert the provided point into a ratio relative to the size of the bounding box.
     *
     * @param point A point on which to calculate the ratios.
     * @return A modified point relative to the size of the bounding box.
     * The canonical point should be inside the bounding box as a ratio.
     */
    public Point convertToRatio(Point point) {
        // A box from (0,0) to (200,100) maps the point (50,75) to (0.25,0.75). Points outside the
        // box give values below 0 or above 1.
        point = point.subtract(min);
        final Point dimensions = getDimensions();
        point = point.divide(getDimensions());
        // On an axis with zero size the ratio is set to 0 instead of using the division result.
        if (dimensions.getX().equals(new UnitValue(0.0, Unit.pixel))) {
            point.getX().setValue(0.0);
        }
        if (dimensions.getY().equals(new UnitValue(0.0, Unit.pixel))) {
            point.getY().setValue(0.0);
        }
        return point;
    }

    /**
     * Sets the size of the bounding box keeping the origin about the center.
     *
     * @param dimensions The size of the bounding box.
     */
    public void setDimensions(final Point dimensions) {
        // Writes the halves straight into min and max. Unlike setMinMax(Point), no absolute value
        // is taken, so negative dimensions leave min above max.
        dimensions.scale(new UnitValue(-0.5, Unit.ratio), min);
        dimensions.scale(new UnitValue(0.5, Unit.ratio), max);
    }
    
    /**
     * Grow bounding box to include the provided bounding-box.
     * @param boundingBox Box to grow to include.
     */
    public void grow(final BoundingBox boundingBox) {
        // Growing by both corners covers the whole of the other box.
        grow(boundingBox.getMin());
        grow(boundingBox.getMax());
    }

    /**
     * Grow bounding box to include the provided point.
     *
     * @param point Point to grow to include.
     */
    public void grow(final Point point) {
        // Each bound only moves outward, one axis at a time. A point already inside the box
        // changes nothing.
        if (point.getX().compareTo(min.getX()) < 0) {
            min.getX().setValue(point.getX());
        }
        if (point.getX().compareTo(max.getX()) > 0) {
            max.getX().setValue(point.getX());
        }
        if (point.getY().compareTo(min.getY()) < 0) {
            min.getY().setValue(point.getY());
        }
        if (point.getY().compareTo(max.getY()) > 0) {
            max.getY().setValue(point.getY());
        }
    }

    /**
     * Grow bounding box to include the provided list of points.
     * @param points The list of points to grow to include.
     */
    public void grow(final List<Point> points) {
        for (final Point point : points) {
            grow(point);
        }
    }

    /**
     * Shrink bounding box to fit the provided points. Implying: (max = -inf, min = +inf)
     * @param points The list of points to grow to include.
     */
    public void fit(final Point ... points) {
        fit(Arrays.asList(points));
    }

    public void fit(final List<Point> points) {
        // An empty list leaves the box as it was.
        if (points.size() > 0) {
            // Seeding from the first point discards the old extent. For example, fitting (5,5) and
            // (1,9) gives min (1,5) and max (5,9).
            min.setXY(points.get(0));
            max.setXY(points.get(0));
            grow(points.subList(1, points.size()));
        }
    }    

    /**
     * Generate the transform required to map this bounding box to the provided one.  Such
     * that after we apply this transform to all shape's their position will be relative to the
     * provided bounding-box's reference-frame.
     *
     * @param boundingBox The canvas size to transform to.
     * @return The transform to take points from this bounding box to the provided one.
     */
    public Transform generateRemapTransform(final BoundingBox boundingBox) {
        // Position is this centre minus the other centre, and scale is this size divided by the
        // other size. For example, this box (0,0)-(200,100) against (0,0)-(100,100) gives position
        // (50,0) and scale (2,1).
        final Transform transform = new Transform();

        // First determine the offset of the centers.
        final Point position = getCenter().subtract(boundingBox.getCenter());

        // Now calculate the scale.
        final Point dimensions = getDimensions();
        final Point fromDimensions = boundingBox.getDimensions();

        final UnitValue xScale;
        // If either size on an axis equals UnitValue(Unit.pixel), that axis scale stays at 1, so
        // such a value is never used as a divisor. The y axis below follows the same rule.
        if (dimensions.getX().equals(new UnitValue(Unit.pixel)) || fromDimensions.getX().equals(new UnitValue(Unit.pixel))) {
            xScale = new UnitValue(1.0, Unit.ratio);
        } else {
            xScale = dimensions.getX().divide(fromDimensions.getX());
        }

        final UnitValue yScale;
        if (dimensions.getY().equals(new UnitValue(Unit.pixel)) || fromDimensions.getY().equals(new UnitValue(Unit.pixel))) {
            yScale = new UnitValue(1.0, Unit.ratio);
        } else {
            yScale = dimensions.getY().divide(fromDimensions.getY());
        }
        final Point scale = new Point(xScale, yScale);

        // Build the tranform!
        transform.setPosition(position);
        transform.setScale(scale);

        return transform;
    }

    /**
     * Transform this bounding box applying the provided transform.  In doing so
     * we transform all the corner points and then fit this bounding box to
     * them.
     *
     * @param transform The transformation to apply to this bounding-box.
     */
    public void applyTransform(final Transform transform) {
        // All four corners are computed before fit overwrites min and max in place. Any corner may
        // end up outermost after the transform, so the result is the axis-aligned box around all
        // four.
        final Point point1 = transform.transform(min); // Upper Left
        final Point point2 = transform.transform(max); // Lower Right
        final Point point3 = transform.transform(new Point(min.getX(), max.getY())); // Lower Left
        final Point point4 = transform.transform(new Point(max.getX(), min.getY())); // Upper Right
        fit(point1, point2, point3, point4);
    }

    /**
     * Transform this bounding box applying the provided transform.  In doing so
     * we transform all the corner points and then fit this bounding box to
     * them.
     *
     * @param transform The transformation to apply to this bounding-box.
     */
    public void applyTransform2x2(final Transform transform) {
        // Same corner handling as applyTransform, but through transform2x2.
        final Point point1 = transform.transform2x2(min); // Upper Left
        final Point point2 = transform.transform2x2(max); // Lower Right
        final Point point3 = transform.transform2x2(new Point(min.getX(), max.getY())); // Lower Left
        final Point point4 = transform.transform2x2(new Point(max.getX(), min.getY())); // Upper Right
        fit(point1, point2, point3, point4);
    }
    
    @Override
    public String toString() {
        return "BoundingBox { min:" + getMin().toString() + ", max:" + getMax().toString() + " }";
    }
    
    @Override
    public boolean equals(final Object object) {
        // Equality is by corner values only.
        if (object instanceof BoundingBox) {
            final BoundingBox boundingBox = (BoundingBox)object;
            return boundingBox.min.equals(min) && boundingBox.max.equals(max);
        } else {
            return false;
        }
    }
}
