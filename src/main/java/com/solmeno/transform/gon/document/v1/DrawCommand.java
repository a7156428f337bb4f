/*
 * JAXB-bound drawing command, written as the XML type Line. Its command letter goes to the name
 * attribute, and its arguments stay as one unparsed string in the args attribute.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Line")
@XmlAccessorType(XmlAccessType.FIELD)
public class DrawCommand {
    public static enum Type { M, L, Q }

    @XmlAttribute(name = "name") protected Type type;
    @XmlAttribute(name = "args") protected String arguments;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }
}
