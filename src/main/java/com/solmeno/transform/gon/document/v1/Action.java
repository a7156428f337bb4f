/*
 * JAXB-mapped path command whose action kind is bound as an attribute and whose parameters are
 * bound as repeated elements. The parameter type T is left to the caller, and FIELD access binds
 * the fields directly rather than the accessors.
 */
package com.solmeno.transform.gon.document.v1;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A single path drawing command.
 */
@XmlType(name="Action")
@XmlAccessorType(XmlAccessType.FIELD)
public class Action<T> {
    public static enum Type { moveTo, lineTo, quadradicCurveTo, bezierCurveTo, arcTo, connectPath, parentWidth }

    @XmlAttribute protected Type action;
    /**
     * Null until set, and the setter keeps the caller's list reference rather than a copy.
     */
    @XmlElement   protected List<T> parameters;

    public Type getAction() {
        return action;
    }

    public void setAction(final Type action) {
        this.action = action;
    }

    public List<T> getParameters() {
        return parameters;
    }

    public void setParameters(final List<T> parameters) {
        this.parameters = parameters;
    }
    
}
