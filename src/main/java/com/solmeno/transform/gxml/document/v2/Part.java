/*
 * JAXB root element part with optional width and height as boxed doubles, a text-vertical-pos
 * attribute and a nested text element.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="part")
@XmlAccessorType(XmlAccessType.FIELD)
public class Part {

    @XmlAttribute
    protected Double width;

    @XmlAttribute
    protected Double height;

    @XmlAttribute(name="text-vertical-pos")
    protected String textVerticalPostion;

    @XmlElement
    protected Text text;

    /**
     * Width and height return null when their attribute was absent, so unboxing them needs a check
     * first. setHeight takes a primitive and cannot clear the value, while setWidth accepts null.
     */
    public Double getHeight() {

        return height;
    }

    public void setHeight(double height) {

        this.height = height;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double aWidth) {
        this.width = aWidth;
    }

    public String getTextVerticalPostion() {

        return textVerticalPostion;
    }

    public void setTextVerticalPostion(String textVerticalPostion) {
        this.textVerticalPostion = textVerticalPostion;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text text) {
        this.text = text;
    }

}
