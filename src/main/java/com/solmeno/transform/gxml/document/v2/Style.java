/*
 * Maps the border attributes of the style child element that Shape holds, bound directly to fields
 * through JAXB with plain accessors.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "style")
@XmlAccessorType(XmlAccessType.FIELD)
public class Style {

    /**
     * borderLine is primitive, so a missing attribute reads as false. The field borderInnerColor
     * reads the XML name borderedInnerColor.
     */
    @XmlAttribute
    protected boolean borderLine;

    @XmlAttribute(name="borderedInnerColor")
    protected String borderInnerColor;

    public boolean isBorderLine() {
        return borderLine;
    }

    public void setBorderLine(boolean borderLine) {
        this.borderLine = borderLine;
    }

    public String getBorderInnerColor() {
        return borderInnerColor;
    }

    public void setBorderInnerColor(String borderInnerColor) {
        this.borderInnerColor = borderInnerColor;
    }
}
