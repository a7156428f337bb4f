package com.solmeno.transform.diagram.scene.constraint;

/**
 * Connects the start of a line to the node whose id is nodeId, at the ratio px, py of that node's box.
 * Not a subclass of PositionConstraint: ConstraintType tells the kinds apart with isInstance.
 * The property names match gon.document.v1.StartPositionConstraint, which DeepCopyUtil copies to and from by JSON;
 * the offset accessors are written by hand so that they stay setxOffset/getxOffset.
 */
public class StartPositionConstraint implements Constraint {

    protected String nodeId;
    protected double px;
    protected double py;
    protected double xOffset;
    protected double yOffset;

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public double getPx() {
        return px;
    }

    public void setPx(double px) {
        this.px = px;
    }

    public double getPy() {
        return py;
    }

    public void setPy(double py) {
        this.py = py;
    }

    public double getxOffset() {
        return xOffset;
    }

    public void setxOffset(double xOffset) {
        this.xOffset = xOffset;
    }

    public double getyOffset() {
        return yOffset;
    }

    public void setyOffset(double yOffset) {
        this.yOffset = yOffset;
    }
}
