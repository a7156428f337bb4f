package com.solmeno.transform.diagram.scene.constraint;

/**
 * Same shape as ConstHeightConstraint; only the class name tells them apart.
 */
public class MinHeightConstraint implements Constraint {

    protected int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
