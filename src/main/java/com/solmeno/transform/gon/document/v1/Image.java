package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * Geometry for an image, referenced by url. The shadow offsets use the same wire names as Shape
 * and Svg.
 */
@XmlType(name = "Image")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Image implements Geometry {

    @XmlAttribute
    protected String fileName;

    @XmlAttribute
    protected String url;

    @XmlAttribute
    protected double strokeWidth;

    @XmlAttribute
    protected String strokeColor;

    @XmlAttribute
    protected boolean dropShadow;

    @XmlAttribute(name = "shadowX")
    protected double dropShadowOffsetX;

    @XmlAttribute(name = "shadowY")
    protected double dropShadowOffsetY;
}
