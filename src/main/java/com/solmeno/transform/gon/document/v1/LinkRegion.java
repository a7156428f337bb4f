package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * A clickable box of a node, in whole pixels relative to the node, with the url it opens.
 */
@XmlType(name = "LinkRegion")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class LinkRegion {

    @XmlAttribute
    private String url;

    @XmlAttribute
    private long minX;

    @XmlAttribute
    private long minY;

    @XmlAttribute
    private long maxX;

    @XmlAttribute
    private long maxY;
}
