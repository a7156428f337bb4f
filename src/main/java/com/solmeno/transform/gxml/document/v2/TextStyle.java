/*
 * JAXB bean for a textStyle element: four attributes read and written through plain getters and
 * setters, with no checks or conversion.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The page's default text style. color is "0x" hex; style is a comma separated subset of
 * "bold=true,underline=true,italic=true".
 */
@XmlType(name="textStyle")
@XmlAccessorType(XmlAccessType.FIELD)
public class TextStyle {

    @XmlAttribute
    protected String color;

    @XmlAttribute
    protected String fontFace;

    /**
     * A primitive int, so a missing fontSize attribute reads as 0, and the value is always written
     * out, never omitted.
     */
    @XmlAttribute
    protected int fontSize;

    /**
     * Kept as the raw comma separated text; this class does not split it into flags.
     */
    @XmlAttribute
    protected String style;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getFontFace() {
        return fontFace;
    }

    public void setFontFace(String fontFace) {
        this.fontFace = fontFace;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }
}
