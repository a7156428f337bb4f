/*
 * Describes a width rule: a min flag, per-node ConstraintInfo entries, a minimum width, a
 * grow-parent flag and padding. It uses plain hand-written accessors in place of Lombok.
 */
package com.solmeno.transform.diagram.scene.constraint;

import java.util.List;

public class WidthConstraint implements Constraint {

    protected boolean isMin;
    /**
     * Unlike heightInfo in HeightConstraint, this list is not initialized. It stays null until
     * setWidthInfo is called.
     */
    protected List<ConstraintInfo> widthInfo;
    protected double minWidth;
    protected boolean growParent;
    protected double padding;

    /**
     * The accessor pair isMin and setMin makes the bean property name "min", not "isMin".
     */
    public boolean isMin() {
        return isMin;
    }

    public void setMin(boolean min) {
        isMin = min;
    }

    public List<ConstraintInfo> getWidthInfo() {
        return widthInfo;
    }

    public void setWidthInfo(List<ConstraintInfo> widthInfo) {
        this.widthInfo = widthInfo;
    }

    public boolean isGrowParent() {
        return growParent;
    }

    public void setGrowParent(boolean growParent) {
        this.growParent = growParent;
    }

    public double getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(double minWidth) {
        this.minWidth = minWidth;
    }

    public double getPadding() {
        return padding;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }
}
