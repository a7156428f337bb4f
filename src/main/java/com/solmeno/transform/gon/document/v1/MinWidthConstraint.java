/*
 * Holds one integer width for a minimum-width constraint, bound as an XML attribute; it stays 0
 * when never set.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="MinWidthConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class MinWidthConstraint implements Constraint {

    @XmlAttribute
    protected int width;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
