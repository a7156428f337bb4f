package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

/**
 * A warning raised during export, written into the document. nodeId is null for a warning that
 * concerns no node.
 */
@XmlType(name = "Error")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Error {

    public enum Level {
        warning,
        exception
    }

    @XmlAttribute
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String nodeId;

    @XmlAttribute
    private Level level;

    @XmlElement
    private String message;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String details;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String exception;
}
