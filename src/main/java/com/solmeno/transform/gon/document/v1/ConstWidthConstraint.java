/*
 * Constraint holding a fixed integer width, bound as an XML attribute straight from the field; an
 * unset width reads as 0.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ConstWidthConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConstWidthConstraint implements Constraint {

    @XmlAttribute
    protected int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
