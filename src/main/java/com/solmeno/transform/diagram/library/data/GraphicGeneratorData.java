/*
 * Describes one graphic entry in library data: a type name, a class name to instantiate and a
 * shape. The class name is resolved at load time and checked against Graphic.
 */
package com.solmeno.transform.diagram.library.data;

import com.solmeno.transform.diagram.graphic.Graphic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="graphicData")
@XmlAccessorType(XmlAccessType.FIELD)
public class GraphicGeneratorData {
    /**
     * Field access means these fields bind directly to attributes, with no use of the accessors.
     */
    @XmlAttribute
    protected String type;
    @XmlAttribute
    protected String className;
    @XmlAttribute
    protected String shape;

    public GraphicGeneratorData() { }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }

    public void setShape(String shape) { this.shape = shape; }
    public String getShape() { return shape; }

    /**
     * Throws ClassNotFoundException for an unknown name, or ClassCastException when the class is
     * not a Graphic subtype, so a non-null class is always returned.
     */
    public Class<? extends Graphic> getGraphicClass() throws ClassNotFoundException, ClassCastException {
        Class<?> klass = Class.forName(className);
        if (Graphic.class.isAssignableFrom(klass)) {
            return (Class<? extends Graphic>)klass;
        } else {
            throw new ClassCastException("Could not cast from the class " + klass.getCanonicalName() + " to the class " + Graphic.class.getCanonicalName());
        }
    }
}
