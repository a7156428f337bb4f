/*
 * Carries the settings of a height constraint as XML-bound fields: whether it is a minimum, a list
 * of ConstraintInfo entries, a minimum height, whether the parent should grow, and padding. Plain
 * getters and setters expose each field.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="HeightConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class HeightConstraint implements Constraint {

    /**
     * Exposed through isMin and setMin, so the bean property is named min, while field access
     * keeps the XML attribute named isMin.
     */
    @XmlAttribute
    protected boolean isMin;
    /**
     * The getter and setter hand over this list reference itself, so changes made by callers show
     * up here; it is null until set.
     */
    @XmlElement
    protected List<ConstraintInfo> heightInfo;
    @XmlAttribute
    protected double minHeight;
    @XmlAttribute
    protected boolean growParent;
    @XmlAttribute
    protected double padding;

    public boolean isMin() {
        return isMin;
    }

    public void setMin(boolean min) {
        isMin = min;
    }

    public List<ConstraintInfo> getHeightInfo() {
        return heightInfo;
    }

    public void setHeightInfo(List<ConstraintInfo> heightInfo) {
        this.heightInfo = heightInfo;
    }

    public double getMinHeight() {
        return minHeight;
    }

    public void setMinHeight(double minHeight) {
        this.minHeight = minHeight;
    }

    public boolean isGrowParent() {
        return growParent;
    }

    public void setGrowParent(boolean growParent) {
        this.growParent = growParent;
    }

    public double getPadding() {
        return padding;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }

}
