/*
 * Places a diagram element in pixel space through a position, a rotation, a per-axis scale and an
 * origin offset, which toAffineTransform combines into one AWT affine map that the transform,
 * inverse, dot and coordinate-change methods all go through. The four components are final objects
 * created once. Setters copy values into them, while getters hand out the live objects, so a
 * change made through a getter changes this transform. Per-axis lock state lives on the component
 * values themselves; the transform-wide lock and the aspect-ratio lock are plain fields here.
 */
package com.solmeno.transform.diagram;

import com.solmeno.transform.TransformUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.List;

public class Transform {

    /**
     * The squared length of a (1,1) scale, which is 2. inverse() accepts only scales whose
     * components are close to 1 or -1, such as (1,1) or (-1,1).
     */
    private final double SCALE_DISTANCE = new Point(1, 1, Unit.pixel).distanceSquared();
    private final UnitValue HALF_ARC = new UnitValue(Math.PI, Unit.radian);

    private final Point position;
    private final Point scale;
    private final UnitValue rotation;

    private final Point originOffset;

    private boolean locked = false;
    private boolean aspectRatioLocked;

    public static final Transform IDENTITY = new Transform();

    /**
     * Starts as the identity: zero position and origin offset in pixels, scale (1,1) as ratios and
     * zero rotation in degrees.
     */
    public Transform() {
        position = new Point(Unit.pixel);
        scale = new Point(1, 1, Unit.ratio);
        rotation = new UnitValue(Unit.degree);
        originOffset = new Point(Unit.pixel);
        aspectRatioLocked = false;
    }

    public Point getOriginOffset() {
        return originOffset;
    }

    public void setOriginOffset(Point point) {
        originOffset.setXY(point);
    }

    public Point getPosition() {
        return position;
    }

    public void makeIdentity() {
        position.setXY(new Point(Unit.pixel));
        scale.setXY(new Point(1, 1, Unit.ratio));
        rotation.setValue(0, Unit.degree);
        originOffset.setXY(new Point(Unit.pixel));
    }

    /**
     * The origin offset is given the position unit because both are translations that
     * toAffineTransform reads in pixels.
     */
    public void setUnits(Unit position, Unit rotation, Unit scale) {
        this.position.setUnit(position);
        this.rotation.setUnit(rotation);
        this.scale.setUnit(scale);
        originOffset.setUnit(position);
    }

    public void changeUnits(Unit position, Unit rotation, Unit scale) {
        this.position.changeUnit(position);
        this.rotation.changeUnit(rotation);
        this.scale.changeUnit(scale);
        originOffset.changeUnit(position);
    }

    /**
     * Clears only the transform-wide lock flag, not the component locks; the source's per-axis,
     * rotation and aspect-ratio locks are copied after the values.
     */
    public void set(Transform transform) {
        setLocked(false);
        position.setXY(transform.position);
        rotation.setValue(transform.rotation);
        scale.setXY(transform.scale);
        originOffset.setXY(transform.originOffset);
        setXPositionLocked(transform.isXPositionLocked());
        setYPositionLocked(transform.isYPositionLocked());
        setXScaleLocked(transform.isXScaleLocked());
        setYScaleLocked(transform.isYScaleLocked());
        setRotationLocked(transform.isRotationLocked());
        setAspectRatioLocked(transform.isAspectRatioLocked());
    }

    public void setPosition(Point position) {
        this.position.setXY(position);
    }

    public Point getScale() {
        return scale;
    }

    public void setScale(Point scale) {
        this.scale.setXY(scale);
    }

    public UnitValue getRotation() {
        return rotation;
    }

    public void setRotation(UnitValue rotation) {
        this.rotation.setValue(rotation);
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isXScaleLocked() {
        return scale.getX().isLocked();
    }

    public void setXScaleLocked(boolean xScaleLocked) {
        scale.getX().setLocked(xScaleLocked);
    }

    public boolean isYScaleLocked() {
        return scale.getY().isLocked();
    }

    public void setYScaleLocked(boolean yScaleLocked) {
        scale.getY().setLocked(yScaleLocked);
    }

    public boolean isRotationLocked() {
        return rotation.isLocked();
    }

    public void setRotationLocked(boolean rotationLocked) {
        rotation.setLocked(rotationLocked);
    }

    public boolean isXPositionLocked() {
        return position.getX().isLocked();
    }

    public void setXPositionLocked(boolean xPositionLocked) {
        position.getX().setLocked(xPositionLocked);
    }

    public boolean isYPositionLocked() {
        return position.getY().isLocked();
    }

    public void setYPositionLocked(boolean yPositionLocked) {
        position.getY().setLocked(yPositionLocked);
    }

    public boolean isAspectRatioLocked() {
        return aspectRatioLocked;
    }

    public void setAspectRatioLocked(boolean aspectRatioLocked) {
        this.aspectRatioLocked = aspectRatioLocked;
    }

    public Point transform2x2(Point point) {
        return transform2x2(point, new Point(point));
    }

    /**
     * The point is read into a Point2D before out is written, so out may be the same object as
     * point, which the array and list overloads rely on.
     */
    public Point transform2x2(Point point, Point out) {
        Point2D point2D = point.toPoint2D();
        out.fromPoint2d(toAffineTransform2x2().transform(point2D, null));
        return out;
    }

    /**
     * Overwrites each element in place and returns the same array rather than a copy.
     */
    public Point[] transform2x2(Point[] points) {
        for (Point point : points) {
            transform2x2(point, point);
        }
        return points;
    }

    public List<Point> transform2x2(List<Point> points) {
        for (Point point : points) {
            transform2x2(point, point);
        }
        return points;
    }

    public Point transform(Point point) {
        return transform(point, new Point(point));
    }

    public Point transform(Point point, Point out) {
        Point2D point2D = point.toPoint2D();
        out.fromPoint2d(toAffineTransform().transform(point2D, null));
        return out;
    }

    public Point[] transform(Point[] points) {
        for (Point point : points) {
            transform(point, point);
        }
        return points;
    }

    public List<Point> transform(List<Point> points) {
        for (Point point : points) {
            transform(point, point);
        }
        return points;
    }

    public Transform inverse() {
        return inverse(new Transform());
    }

    /**
     * Only transforms whose scale is (±1, ±1) pass the check, so the scale can be reused unchanged
     * as its own inverse. The position comes from the inverted AWT matrix, and the origin offset
     * is folded into that translation and reset to zero.
     */
    public Transform inverse(Transform out) {
        if (!TransformUtils.similar(getScale().distanceSquared(), SCALE_DISTANCE)
                || !TransformUtils.similar(Math.abs(scale.getX().getValue(Unit.ratio)), 1.0)
                || !TransformUtils.similar(Math.abs(scale.getY().getValue(Unit.ratio)), 1.0)) {
            throw new RuntimeException("This transform cannot be inverted.");
        }

        AffineTransform at = toAffineTransform();

        try {
            at.invert();
        }
        catch (NoninvertibleTransformException e) {
            throw new RuntimeException(e);
        }

        out.setPosition(new Point(at.getTranslateX(), at.getTranslateY(), Unit.pixel));
        out.setOriginOffset(new Point(Unit.pixel));

        // With scale (1,1) or (-1,-1) the inverse undoes the rotation, so 30° becomes -30°. With
        // one axis flipped, the product is -1 and rotation θ followed by the reflection is its own
        // inverse, so 30° with scale (-1,1) stays 30°.
        if (scale.getX().getValue() * scale.getY().getValue() == 1.0) {
            out.setScale(scale);
            out.setRotation(rotation.multiply(new UnitValue(-1, Unit.ratio)));
        }
        else {
            out.setScale(scale);
            out.setRotation(rotation);
        }

        return out;
    }

    /**
     * Returns the location of a point, given in the previousSpace coordinate system, with respect to this coordinate system
     *
     * @param previousSpace a transform representing the coordinate system the point is currently expressed in.
     * @param point the input point expressed in the previousSpace coordinate system
     * @return self.inverse() * previousSpace * point, expressed in the new coordinate system
     */
    public Point changeCoordinateSystem(Transform previousSpace, Point point) {
        Point newPoint = new Point(point);
        return changeCoordinateSystem(previousSpace, newPoint, newPoint);
    }

    /**
     * Maps the point from previousSpace into the shared pixel space, then back through this
     * transform's inverse. It throws unless this transform's scale is ±1 on both axes, and it
     * builds a fresh inverse on every call.
     */
    public Point changeCoordinateSystem(Transform previousSpace, Point point, Point out) {
        previousSpace.transform(point, out);
        return inverse().transform(out, out);
    }

    /**
     * Composes this transform with t into out: t's position is mapped through this full affine
     * map, including this origin offset, the scales multiply per axis, the rotations add, and out
     * takes t's origin offset.
     */
    public Transform dot(Transform t, Transform out) {
        AffineTransform at = toAffineTransform();
        Point2D pos = t.position.toPoint2D();
        out.position.fromPoint2d(at.transform(pos, pos));
        getScale().multiply(t.getScale(), out.scale);

        UnitValue rotation = t.getRotation();
        // A mirrored scale reverses the rotation direction, so t's rotation is negated first. For
        // example, this rotation 90° with scale (-1,1) and t rotation 30° give 90 - 30 = 60°.
        if (getScale().getY().getValue() * getScale().getX().getValue() < 0) {
            rotation = rotation.negate();
        }
        this.rotation.add(rotation, out.rotation);
        out.originOffset.setXY(t.getOriginOffset());
        return out;
    }

    /**
     * @param transform the transform to multiply with
     * @return a new transform holding the product this * transform
     */
    public Transform dot(Transform transform) {
        return dot(transform, new Transform());
    }

    /**
     * AWT applies the last concatenated step first, so a point gets the origin offset, then the
     * scale, then the rotation, then the position. For example, offset (-10,0), scale (2,1), 90°
     * and position (100,0) take (10,5) to (0,5), then (0,5), then (-5,0), then (95,0).
     */
    private AffineTransform toAffineTransform() {
        AffineTransform at = new AffineTransform();
        at.setToIdentity();
        at.translate(position.getX().getValue(Unit.pixel), position.getY().getValue(Unit.pixel));
        at.rotate(rotation.getValue(Unit.radian));
        at.scale(scale.getX().getValue(Unit.ratio), scale.getY().getValue(Unit.ratio));
        at.translate(originOffset.getX().getValue(Unit.pixel), originOffset.getY().getValue(Unit.pixel));
        return at;
    }

    // Like toAffineTransform, but without the position translation
    private AffineTransform toAffineTransform2x2() {
        AffineTransform at = new AffineTransform();
        at.setToIdentity();
        at.rotate(rotation.getValue(Unit.radian));
        at.scale(scale.getX().getValue(Unit.ratio), scale.getY().getValue(Unit.ratio));
        at.translate(originOffset.getX().getValue(Unit.pixel), originOffset.getY().getValue(Unit.pixel));
        return at;
    }

    @Override
    public String toString() {
        return "P:" + position.toString() + " S:" + scale.toString() + " R:" + rotation.toString();
    }

    /**
     * Compares the four component values and the aspect-ratio flag. The transform-wide locked flag
     * is not compared.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Transform) {
            Transform transform = (Transform)object;
            return position.equals(transform.position) && scale.equals(transform.scale) && rotation.equals(transform.rotation) &&
                originOffset.equals(transform.originOffset) && aspectRatioLocked == transform.aspectRatioLocked;
        }
        return false;
    }
}
