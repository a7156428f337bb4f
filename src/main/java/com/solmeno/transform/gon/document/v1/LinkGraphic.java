package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly, so href and renderIcon become XML attributes under their field names.
 * Renaming a field changes the serialized form.
 */
@XmlType(name="LinkGraphic")
@XmlAccessorType(XmlAccessType.FIELD)
public class LinkGraphic implements Geometry {

    @XmlAttribute
    protected String href;

    /**
     * A null value leaves the attribute out of the XML.
     */
    @XmlAttribute
    protected Boolean renderIcon;

    /**
     * Gets the value of the href property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the value of the href property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setHref(String value) {
        this.href = value;
    }

    /**
     * Gets the value of the renderIcon property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean getRenderIcon() {
        return renderIcon;
    }

    /**
     * Sets the value of the renderIcon property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRenderIcon(Boolean value) {
        this.renderIcon = value;
    }

}
