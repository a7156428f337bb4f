package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Places a node relative to the node named by nodeId: px and py are ratios of that node's box,
 * xOffset and yOffset a further shift in pixels.
 * The property names match diagram.scene.constraint.PositionConstraint, which DeepCopyUtil copies to and from
 * by JSON; the offset accessors are written by hand so that they stay setxOffset/getxOffset.
 */
@XmlType(name = "PositionConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class PositionConstraint implements Constraint {

    @XmlAttribute
    protected String nodeId;

    @XmlAttribute
    protected double px;

    @XmlAttribute
    protected double py;

    @XmlAttribute
    protected double xOffset;

    @XmlAttribute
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
