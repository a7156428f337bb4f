package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * Geometry for a chart. The chart fields are copied as they are to and from ChartGraphic and its
 * ChartStyle, so their types match those classes.
 */
@XmlType(name = "Chart")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Chart implements Geometry {

    @XmlAttribute
    protected double strokeWidth;

    @XmlAttribute
    protected String strokeColor;

    /**
     * Defaults to fully opaque, since the import reads it without a null check.
     */
    @XmlAttribute
    protected Float opacity = 1f;

    @XmlAttribute
    protected Double fontSize;

    @XmlAttribute
    protected String fontStyle;

    @XmlAttribute
    protected String fontFamily;

    @XmlAttribute
    protected String fontColor;

    @XmlAttribute
    protected String title;

    @XmlAttribute
    protected Boolean labelVisible;

    @XmlAttribute
    protected Boolean legendVisible;

    @XmlElement
    protected String chartData;
}
