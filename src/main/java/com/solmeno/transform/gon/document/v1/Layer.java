package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * A layer of the stage; nodes name it by guid in their layerId.
 */
@XmlType(name = "Layer")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Layer {

    @XmlAttribute
    private String guid;

    @XmlAttribute
    private String name;

    @XmlAttribute
    private boolean visible;

    @XmlAttribute
    private int order;

    @XmlAttribute
    private int nodeIndex;
}
