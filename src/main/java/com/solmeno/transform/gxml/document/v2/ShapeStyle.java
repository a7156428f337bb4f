/*
 * Holds five style attributes of a JAXB-mapped shapeStyle type. They are bound directly to fields,
 * with plain getters and setters and no conversion.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "shapeStyle")
@XmlAccessorType(XmlAccessType.FIELD)
public class ShapeStyle {

    /**
     * The primitive booleans and lineWidth default to false and 0 when their attributes are
     * absent, while fillColor and lineColor stay null. The XML names dropShadowOn and gradientOn
     * differ from the field names.
     */
    @XmlAttribute(name="dropShadowOn")
    protected boolean dropShadow;

    @XmlAttribute
    protected String fillColor;

    @XmlAttribute(name="gradientOn")
    protected boolean gradient;

    @XmlAttribute
    protected String lineColor;

    @XmlAttribute
    protected int lineWidth;

    public boolean isDropShadow() {
        return dropShadow;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isGradient() {
        return gradient;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
    }

    public String getLineColor() {
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }
}
