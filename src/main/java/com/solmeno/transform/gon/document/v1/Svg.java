/*
 * Holds the JAXB-bound attributes of an embedded SVG shape in the v1 document: a resource id plus
 * stroke and drop-shadow settings. Field access means JAXB reads and writes each field directly,
 * and the getters and setters only store and return values for code that builds or reads the
 * model. No method checks or relates the values.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Objects")
@XmlAccessorType(XmlAccessType.FIELD)
public class Svg implements Geometry
{
    @XmlAttribute
    protected String embeddedResourceId;

    /**
     * Primitive, so a missing attribute reads as 0.0 and a value is always written out on
     * marshalling.
     */
    @XmlAttribute
    protected double strokeWidth;

    @XmlAttribute
    protected String strokeColor;

    @XmlAttribute
    protected boolean dropShadow;

    /**
     * The XML attribute is named shadowX, not after the field, so renaming the field keeps the
     * document format, while changing this name stops existing documents from binding.
     */
    @XmlAttribute(name = "shadowX")
    protected double dropShadowOffsetX;

    @XmlAttribute(name = "shadowY")
    protected double dropShadowOffsetY;

    public String getEmbeddedResourceId()
    {
        return embeddedResourceId;
    }

    public void setEmbeddedResourceId(String embeddedResourceId)
    {
        this.embeddedResourceId = embeddedResourceId;
    }

    public double getStrokeWidth()
    {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth)
    {
        this.strokeWidth = strokeWidth;
    }

    public String getStrokeColor()
    {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor)
    {
        this.strokeColor = strokeColor;
    }

    public boolean isDropShadow()
    {
        return dropShadow;
    }

    public void setDropShadow(boolean dropShadow)
    {
        this.dropShadow = dropShadow;
    }

    public double getDropShadowOffsetX()
    {
        return dropShadowOffsetX;
    }

    public void setDropShadowOffsetX(double dropShadowOffsetX)
    {
        this.dropShadowOffsetX = dropShadowOffsetX;
    }

    public double getDropShadowOffsetY()
    {
        return dropShadowOffsetY;
    }

    public void setDropShadowOffsetY(double dropShadowOffsetY)
    {
        this.dropShadowOffsetY = dropShadowOffsetY;
    }
}
