/*
 * Constraint holding a fixed integer height, bound as an XML attribute straight from the field; an
 * unset height reads as 0.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="ConstHeightConstraint")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConstHeightConstraint implements Constraint {

    @XmlAttribute protected int height;

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
