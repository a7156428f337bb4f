package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The page's default styles. Each style is created on first access and kept, so the getters never
 * return null and the exporter can fill them in place.
 */
@XmlType(name="styles", propOrder={"shapeStyle", "lineStyle", "textStyle"})
@XmlAccessorType(XmlAccessType.FIELD)
public class Styles {

    @XmlElement
    protected ShapeStyle shapeStyle;

    @XmlElement
    protected LineStyle lineStyle;

    @XmlElement
    protected TextStyle textStyle;

    public ShapeStyle getShapeStyle() {
        if (shapeStyle == null) shapeStyle = new ShapeStyle();
        return shapeStyle;
    }

    public LineStyle getLineStyle() {
        if (lineStyle == null) lineStyle = new LineStyle();
        return lineStyle;
    }

    public TextStyle getTextStyle() {
        if (textStyle == null) textStyle = new TextStyle();
        return textStyle;
    }
}
