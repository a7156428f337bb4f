/*
 * JAXB wrapper for a connlines element that keeps its connline children, in document order, in a
 * list.
 */
package com.solmeno.transform.gxml.document.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="connlines")
@XmlAccessorType(XmlAccessType.FIELD)
public class LineConnections {

    /**
     * The list starts empty, not null, so callers can add connections without first calling the
     * setter.
     */
    @XmlElement(name="connline")
    protected List<LineConnection> lineConnections = new ArrayList<LineConnection>();

    public List<LineConnection> getLineConnections() {
        return lineConnections;
    }

    public void setLineConnections(List<LineConnection> lineConnections) {
        this.lineConnections = lineConnections;
    }


}
