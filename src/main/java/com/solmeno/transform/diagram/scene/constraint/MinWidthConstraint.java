/*
 * Holds a single integer minimum width, which ConstraintType exposes under its MinWidthConstraint
 * JSON key.
 */
package com.solmeno.transform.diagram.scene.constraint;

public class MinWidthConstraint implements Constraint {

    protected int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
