/*
 * Holds one integer height for a minimum-height constraint, bound as an XML attribute; an absent
 * attribute leaves it at 0.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="MinHeightConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class MinHeightConstraint implements Constraint {

    @XmlAttribute
    protected int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
