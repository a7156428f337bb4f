/*
 * Maps one text element of a symbol to and from XML through JAXB field access. The element's
 * character content becomes value, and the formatting attributes use short XML names (bgcolor,
 * tvp, tw, th, pos) that differ from the Java field names. Every field is a reference type, so any
 * attribute missing on input stays null and is left out again on output; the accessors only get
 * and set, with no defaults or checks.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlType(name = "text")
@XmlAccessorType(XmlAccessType.FIELD)
public class Text {
 
  @XmlAttribute(name = "bgcolor")
  protected String backGroundColor;
  @XmlAttribute(name = "tvp")
  protected String textVerticalPosition;
  /**
   * Nullable Double, so a box without a tw attribute reads back as null here, not 0.0.
   */
  @XmlAttribute(name = "tw")
  protected Double textBoxWidth;
  @XmlAttribute(name = "th")
  protected Double textBoxHeight;
  @XmlAttribute(name = "pos")
  protected String textPosition;
  @XmlAttribute
  protected String linkMap;
  
  /**
   * Holds the element's text content, not an attribute.
   */
  @XmlValue
  protected String value;

  public String getTextVerticalPosition() {
    return textVerticalPosition;
  }

  public void setTextVerticalPosition(String textVerticalPosition) {
    this.textVerticalPosition = textVerticalPosition;
  }

  public Double getTextBoxWidth() {
    return textBoxWidth;
  }

  public void setTextBoxWidth(Double textBoxWidth) {
    this.textBoxWidth = textBoxWidth;
  }

  public Double getTextBoxHeight() {
    return textBoxHeight;
  }

  public void setTextBoxHeight(Double textBoxHeight) {
    this.textBoxHeight = textBoxHeight;
  }

  public String getTextPosition() {
    return textPosition;
  }

  public void setTextPosition(String textPosition) {
    this.textPosition = textPosition;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getLinkMap() {
    return linkMap;
  }

  public void setLinkMap(String linkMap) {
    this.linkMap = linkMap;
  }

  public String getBackGroundColor() {
    return backGroundColor;
  }

  public void setBackGroundColor(String backGroundColor) {
    this.backGroundColor = backGroundColor;
  }

}
