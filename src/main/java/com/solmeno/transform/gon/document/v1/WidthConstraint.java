/*
 * Holds a width constraint's settings as XML attributes and elements bound by field: a minimum
 * width, padding, a parent-growth flag and a list of constraint entries. Its getters and setters
 * only store and return values.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "WidthConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class WidthConstraint implements Constraint
{
    /**
     * Because binding is by field, the attribute is named isMin even though the accessors are
     * isMin and setMin.
     */
    @XmlAttribute
    protected boolean isMin;

    /**
     * Not initialised, so it stays null until set; the getter returns the stored list itself.
     */
    @XmlElement
    protected List<ConstraintInfo> widthInfo;

    @XmlAttribute
    protected double minWidth;

    @XmlAttribute
    protected boolean growParent;

    @XmlAttribute
    protected double padding;

    public boolean isMin()
    {
        return isMin;
    }

    public void setMin(boolean min)
    {
        isMin = min;
    }

    public List<ConstraintInfo> getWidthInfo()
    {
        return widthInfo;
    }

    public void setWidthInfo(List<ConstraintInfo> widthInfo)
    {
        this.widthInfo = widthInfo;
    }

    public boolean isGrowParent()
    {
        return growParent;
    }

    public void setGrowParent(boolean growParent)
    {
        this.growParent = growParent;
    }

    public double getMinWidth()
    {
        return minWidth;
    }

    public void setMinWidth(double minWidth)
    {
        this.minWidth = minWidth;
    }

    public double getPadding()
    {
        return padding;
    }

    public void setPadding(double padding)
    {
        this.padding = padding;
    }
}
