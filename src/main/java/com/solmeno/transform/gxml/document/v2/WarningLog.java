/*
 * Write-only JAXB bean for one log warning: nodeId, message and details map to attributes and
 * exception to a nested element, and any field left null is left out of the output.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One warning of the document log; exception holds the cause's message and stack trace.
 */
@XmlType(name="warning")
@XmlAccessorType(XmlAccessType.FIELD)
public class WarningLog {

    @XmlAttribute
    protected String nodeId;

    @XmlAttribute
    protected String message;

    @XmlAttribute
    protected String details;

    /**
     * Mapped as element content rather than an attribute, unlike the other three fields.
     */
    @XmlElement
    protected String exception;

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setException(String exception) {
        this.exception = exception;
    }
}
