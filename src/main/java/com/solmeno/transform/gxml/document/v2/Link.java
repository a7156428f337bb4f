/*
 * JAXB mapping of a link element's three attributes; shape starts as "rect", so a link without
 * that attribute still reads as a rectangle.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A link area of an object or symbol: coords are "x1,y1,x2,y2" relative to the object.
 */
@XmlType(name="link")
@XmlAccessorType(XmlAccessType.FIELD)
public class Link {

    @XmlAttribute
    protected String shape = "rect";

    /**
     * The Java field is named coordinates, but the XML attribute stays "coords".
     */
    @XmlAttribute(name="coords")
    protected String coordinates;

    @XmlAttribute
    protected String href;

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
