/*
 * A Geometry variant that holds a shape's styling: a template id, stroke, fill and gradient, dash
 * style, drop shadow with its offsets, a state and an opacity. JAXB reads and writes every field
 * as an XML attribute through field access, and the accessors only get and set the fields. The
 * primitive fields take Java defaults when an attribute is absent, so a missing strokeWidth reads
 * as 0.0 and a missing gradient as false. The boxed fields stay null instead, so callers can tell
 * an unset value from zero.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Shape")
@XmlAccessorType(XmlAccessType.FIELD)
public class Shape implements Geometry {

    @XmlAttribute
    protected String tid;

    @XmlAttribute
    protected double strokeWidth;

    @XmlAttribute
    protected String strokeColor;

    @XmlAttribute
    protected String fillColor;

    @XmlAttribute
    protected boolean gradient;

    @XmlAttribute
    protected String dashStyle;

    @XmlAttribute
    protected boolean dropShadow;

    /**
     * The XML attribute names shadowX and shadowY differ from the field names, so the name strings
     * decide which attributes are read and written, not the Java fields.
     */
    @XmlAttribute(name = "shadowX")
    protected double dropShadowOffsetX;

    @XmlAttribute(name = "shadowY")
    protected double dropShadowOffsetY;

    /**
     * Boxed, so a document without this attribute leaves it null instead of 0.
     */
    @XmlAttribute
    protected Integer state;

    /**
     * Boxed, so a missing opacity stays null and is not read as 0.0, which would be fully
     * transparent.
     */
    @XmlAttribute
    protected Float opacity;

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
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

    public String getDashStyle() {
        return dashStyle;
    }

    public void setDashStyle(String dashStyle) {
        this.dashStyle = dashStyle;
    }

    public boolean isDropShadow() {
        return dropShadow;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    public double getDropShadowOffsetX() {
        return dropShadowOffsetX;
    }

    public void setDropShadowOffsetX(double dropShadowX) {
        this.dropShadowOffsetX = dropShadowX;
    }

    public double getDropShadowOffsetY() {
        return dropShadowOffsetY;
    }

    public void setDropShadowOffsetY(double dropShadowY) {
        this.dropShadowOffsetY = dropShadowY;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Float getOpacity() {
        return this.opacity;
    }

    public void setOpacity(Float opacity) {
        this.opacity = opacity;
    }
}
