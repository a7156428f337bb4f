/*
 * Holds a single integer width as a Constraint, which ConstraintType exposes under its
 * ConstWidthConstraint JSON key.
 */
package com.solmeno.transform.diagram.scene.constraint;

public class ConstWidthConstraint implements Constraint {

    protected int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
