package com.solmeno.transform.diagram.scene.constraint;

/**
 * Holds one whole-number height, with no per-node info, unlike HeightConstraint.
 */
public class ConstHeightConstraint implements Constraint {

    protected int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
