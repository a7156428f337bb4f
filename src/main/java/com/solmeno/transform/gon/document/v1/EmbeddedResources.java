/*
 * Lombok generates the accessors, and JAXB maps the fields directly to XML: index as an attribute,
 * each resource as an element.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * The document's embedded resources. index is the next free numeric resource id.
 */
@XmlType(name = "EmbeddedResources")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EmbeddedResources {

    /**
     * A new instance starts at 0. Being a boxed Integer, it can still be set to null.
     */
    @XmlAttribute
    private Integer index = 0;

    /**
     * Starts as an empty list, not null, so a new instance can be appended to at once.
     */
    @XmlElement
    private List<EmbeddedResource> resources = new ArrayList<>();
}
