package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * One embedded resource: its data (SVG text or base64) with its mime type and box. source holds a
 * String for a mermaid resource and a DataLinkingSourceObject for a csv resource.
 */
@XmlType(name = "EmbeddedResource")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class EmbeddedResource {

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String mimeType;

    @XmlElement
    private String data;

    @XmlAttribute
    private double x;

    @XmlAttribute
    private double y;

    @XmlAttribute
    private double width;

    @XmlAttribute
    private double height;

    @XmlAttribute
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String stencil;

    @XmlAttribute
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ResourceSourceType sourceType;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Object source;
}
