/*
 * JAXB mapping of a lineStyle element whose fields are all XML attributes. They cover begin and
 * end, colour, pattern, width, connection type, rounded corners and a bordered line with its inner
 * colour. Absent attributes leave the primitive fields at 0 or false.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="lineStyle")
@XmlAccessorType(XmlAccessType.FIELD)
public class LineStyle {

    @XmlAttribute
    protected int begin;

    /**
     * This is the one boxed field. It stays null until it is set or read, so JAXB omits the
     * attribute, and isBorderLine reports false for that case.
     */
    @XmlAttribute
    protected Boolean borderLine;

    @XmlAttribute
    protected String color;

    /**
     * In XML this attribute is named connType.
     */
    @XmlAttribute(name = "connType")
    protected String connectionType;

    @XmlAttribute
    protected int end;

    @XmlAttribute
    protected String pattern;

    /**
     * In XML this is roundCorners. As a primitive it is always written, even when false.
     */
    @XmlAttribute(name = "roundCorners")
    protected boolean roundedCorners;

    @XmlAttribute
    protected int width;

    @XmlAttribute
    protected String borderedInnerColor;

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public boolean isBorderLine() {
        return (borderLine != null ? borderLine : false);
    }

    public void setBorderLine(boolean borderLine) {
        this.borderLine = borderLine;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public boolean isRoundedCorners() {
        return roundedCorners;
    }

    public void setRoundedCorners(boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getBorderedInnerColor() {
        return borderedInnerColor;
    }

    public void setBorderedInnerColor(String borderedInnerColor) {
        this.borderedInnerColor = borderedInnerColor;
    }

}
