/*
 * Describes a text label in the v1 document as a JAXB-bound bean. Padding, placement along a line,
 * sizing, alignment and HTML content are fields that JAXB reads and writes directly. Lombok's
 * @Data generates the accessors, equals, hashCode and toString. The boxed Integer and Double
 * fields stay null when their attribute is absent, so readers can tell an unset value from zero.
 */
package com.solmeno.transform.gon.document.v1;

import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * Only html and editable map to elements, so the order this list actually fixes in the output is
 * html before editable; attributes carry no order in XML.
 */
@XmlType(name = "Text", propOrder =
{
    "overflow",
    "paddingTop",
    "paddingRight",
    "paddingBottom",
    "paddingLeft",
    "outerPaddingTop",
    "outerPaddingRight",
    "outerPaddingBottom",
    "outerPaddingLeft",
    "type",
    "lineTValue",
    "linePerpValue",
    "cardinalityType",
    "html",
    "rawHtml",
    "tid",
    "calculatedWidth",
    "calculatedHeight",
    "verticalAlignment",
    "verticalPosition",
    "horizontalPosition",
    "editable"
})
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Text implements Geometry
{
    @XmlAttribute(name = "overflow")
    protected HorizontalOverflow overflow;

    @XmlAttribute(name = "paddingTop")
    protected Integer paddingTop;

    @XmlAttribute(name = "paddingRight")
    protected Integer paddingRight;

    @XmlAttribute(name = "paddingBottom")
    protected Integer paddingBottom;

    @XmlAttribute(name = "paddingLeft")
    protected Integer paddingLeft;

    @XmlAttribute(name = "outerPaddingTop")
    protected Integer outerPaddingTop;

    @XmlAttribute(name = "outerPaddingRight")
    protected Integer outerPaddingRight;

    @XmlAttribute(name = "outerPaddingBottom")
    protected Integer outerPaddingBottom;

    @XmlAttribute(name = "outerPaddingLeft")
    protected Integer outerPaddingLeft;

    // Starts as fixed, so a document with no type attribute unmarshals to fixed rather than null;
    // the attribute text must match a constant name, fixed or fluid.
    @XmlAttribute
    protected Text.Type type = Type.fixed;

    @XmlAttribute(required = false)
    protected Double lineTValue;

    @XmlAttribute(required = false)
    protected Double linePerpValue;

    @XmlAttribute(required = false)
    protected String cardinalityType;

    @XmlElement(name = "html")
    protected String html;

    // Primitive, unlike its neighbours: an absent attribute reads as false and the value is always
    // written.
    @XmlAttribute(required = false)
    protected boolean rawHtml;

    @XmlAttribute
    protected String tid;

    @XmlAttribute(required = false)
    protected Double calculatedWidth;

    @XmlAttribute(required = false)
    protected Double calculatedHeight;

    @XmlAttribute(name = "valign")
    protected VerticalAlignment verticalAlignment;

    @XmlAttribute(name = "vposition")
    protected VerticalPosition verticalPosition;

    @XmlAttribute(name = "hposition")
    protected HorizontalPosition horizontalPosition;

    @XmlElement(name = "editable")
    protected Editable editable;

    public enum Type
    {
        fixed,
        fluid
    }
}
