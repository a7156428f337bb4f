/*
 * Carries a layer-switch map and an optional icon flag for a view action, bound to XML by field.
 * The setter stores the given map itself, so later changes by the caller show through.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ViewAction")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViewAction implements Geometry
{
    /**
     * Starts empty rather than null, so callers can add entries without a null check.
     */
    @XmlElement(name = "layerSwitch")
    protected Map<String, Object> layerSwitch = new HashMap<String, Object>();

    @XmlAttribute
    protected Boolean renderIcon;

    public Map<String, Object> getLayerSwitch()
    {
        return layerSwitch;
    }

    public void setLayerSwitch(Map<String, Object> layers)
    {
        this.layerSwitch = layers;
    }

    public Boolean getRenderIcon()
    {
        return renderIcon;
    }

    public void setRenderIcon(Boolean renderIcon)
    {
        this.renderIcon = renderIcon;
    }
}
