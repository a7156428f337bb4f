/*
 * A Geometry variant for a popup note, whose only data is the note's text; JAXB writes that text
 * as an XML attribute through field access.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PopupNote")
@XmlAccessorType(XmlAccessType.FIELD)
public class PopupNote implements Geometry {

    @XmlAttribute
    protected String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
