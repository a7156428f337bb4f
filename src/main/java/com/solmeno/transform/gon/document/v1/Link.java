/*
 * Holds a hyperlink geometry: its target href and an optional renderIcon flag, which stays null
 * rather than false when never set.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="Link")
@XmlAccessorType(XmlAccessType.FIELD)
public class Link implements Geometry {

    @XmlAttribute
    protected String href;
    /**
     * Boxed so that an absent attribute can be told apart from an explicit false.
     */
    @XmlAttribute
    protected Boolean renderIcon;

    public String getHref() {
        return href;
    }

    public void setHref(String text) {
        this.href = text;
    }

    public Boolean getRenderIcon() { return renderIcon; }

    public void setRenderIcon(Boolean renderIcon) { this.renderIcon = renderIcon; }
}
