/*
 * Maps one layer element of a symbol description to fields through JAXB, each read from an XML
 * attribute of the same name. Geometry is kept as unparsed strings. The x, y, width and height
 * getters return '0' when the attribute was absent, so callers always get a parseable value.
 */
package com.solmeno.transform.svg.symbol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB set the fields directly, so the setters and the '0' defaults in the
 * getters are bypassed while unmarshalling.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Layer {

    /**
     * A primitive boolean, so an absent attribute leaves false.
     */
    @XmlAttribute
    private boolean colorizable;
    @XmlAttribute
    private String colortype;

    // SVG id of the group the actual svg is contained in
    @XmlAttribute
    private String svgLayerId;
    @XmlAttribute
    private String file;
    @XmlAttribute
    private String stretches;

    @XmlAttribute
    private String x;
    @XmlAttribute
    private String y;
    @XmlAttribute
    private String width;
    @XmlAttribute
    private String height;

    /**
     * A primitive int, so an absent attribute leaves 0.
     */
    @XmlAttribute
    private int state;


    public boolean isColorizable() {
        return colorizable;
    }

    public void setColorizable(boolean colorizable) {
        this.colorizable = colorizable;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    /**
     * Only null is replaced; an empty string is returned as is.
     */
    public String getHeight() {
        if (this.height == null)
            return "0";
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getStretches() {
        return stretches;
    }

    public void setStretches(String stretches) {
        this.stretches = stretches;
    }

    public String getSvgLayerId() {
        return svgLayerId;
    }

    public void setSvgLayerId(String svgLayerId) {
        this.svgLayerId = svgLayerId;
    }

    public String getWidth() {
        if (this.width == null)
            return "0";
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getX() {
        if (this.x == null)
            return "0";
        return x;
    }

    public void setX(String x) {
        this.x = x;
    }

    public String getY() {
        if (this.y == null)
            return "0";
        return y;
    }

    public void setY(String y) {
        this.y = y;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getColortype() {
        return colortype;
    }

    public void setColortype(String colortype) {
        this.colortype = colortype;
    }

}
