/*
 * Holds one gon v1 geometry or constraint object and binds it to XML through JAXB, with the type
 * attribute naming which element field is in use. setObject stores a gon v1 object directly. It
 * rebuilds a scene constraint as its gon v1 namesake, copying declared fields by name. The
 * two-argument form also turns scene Node references into the ids of the matching gon v1 Nodes.
 * Clearing the previous field on each call leaves one element populated for marshalling.
 */
package com.solmeno.transform.gon.document.v1;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A special container class that can hold any number of 'known classes' as properties.  Only one set should be populated
 * 
 *
 */
@XmlType(name = "PolymorphicContainer")
@XmlAccessorType(XmlAccessType.FIELD)
public class PolymorphicContainer {
    
    /**
     * Written as an attribute and read back on unmarshalling. getObject trusts it: a name whose
     * field is empty returns null, and an unknown name throws.
     */
    @XmlAttribute
    protected String type;
    
    /**
     * With FIELD access each non-null field becomes an element named after it, and null fields are
     * left out, so only the held object appears in the XML.
     */
    @XmlElement
    protected Shape Shape;
    @XmlElement
    protected Mindmap Mindmap;
    @XmlElement
    protected PopupNote PopupNote;
    /**
     * The only field whose name differs from its type's simple name, so setObject maps LinkGraphic
     * to "Link" to reach it.
     */
    @XmlElement
    protected LinkGraphic Link;
    @XmlElement
    protected Line Line;
    @XmlElement
    protected Image Image;
    @XmlElement
    protected Text Text;
    @XmlElement
    protected Svg Svg;
    
    
    @XmlElement
    protected StartPositionConstraint StartPositionConstraint;
    @XmlElement
    protected EndPositionConstraint EndPositionConstraint;
    @XmlElement
    protected HeightConstraint HeightConstraint;
    @XmlElement
    protected MinHeightConstraint MinHeightConstraint;
    @XmlElement
    protected MinWidthConstraint MinWidthConstraint;
    @XmlElement
    protected PositionConstraint PositionConstraint;
    @XmlElement
    protected WidthConstraint WidthConstraint;
    @XmlElement
    protected ConstWidthConstraint ConstWidthConstraint;
    @XmlElement
    protected ConstHeightConstraint ConstHeightConstraint;

    /**
     * Replaces the held object. Height, width and position entries that refer to scene Nodes are
     * rewritten to the ids of the gon v1 Nodes that referenceMap pairs them with. A null object
     * empties the container.
     */
    public void setObject(Object object, Map<com.solmeno.transform.diagram.scene.Node, Node> referenceMap) {
        // Clearing the old field keeps the earlier object from being marshalled alongside the new
        // one.
        if(type != null) {
            try {
                Field field = this.getClass().getDeclaredField(type);
                field.set(this, null);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        if(object != null) {
            type = object.getClass().getSimpleName();
            // The simple name alone would fail the field lookup for LinkGraphic.
            if(object instanceof LinkGraphic) type = "Link";
            try {
                Field field = this.getClass().getDeclaredField(type);
                
                String packageName = object.getClass().getPackage().getName();
                // gon v1 objects are stored as given. Scene constraint objects are rebuilt as the
                // gon v1 class of the same name, which needs a field for each declared source
                // field.
                if(packageName.equals("com.solmeno.transform.gon.document.v1")) {
                    field.set(this, object);
                } else if(packageName.equals("com.solmeno.transform.diagram.scene.constraint")) {
                    Class<?> clazz = Class.forName("com.solmeno.transform.gon.document.v1." + type);
                    Object instance = instanceOf(clazz);

                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field property : fields) {
                        // setAccessible lets the source field be read whatever its modifier.
                        // getDeclaredFields skips inherited fields.
                        property.setAccessible(true);
                        Object value = property.get(object);
                        
                        if(instance instanceof HeightConstraint && property.getName().equals("heightInfo")) {
                            // Each entry's "id" is used as a scene Node key and replaced by
                            // getId() of the mapped gon v1 Node. For example, a Node mapped to a
                            // gon v1 Node with id 12 and magnitude 3 gives {id: 12, magnitude: 3}.
                            // A key with no entry ends in a NullPointerException, and a
                            // non-Integer magnitude in a ClassCastException.
                            List<Map<String, Object>> toConvert = (List<Map<String, Object>>)value;
                            List<Map<String, Integer>> convertedValue = new ArrayList<Map<String, Integer>>();
                            for(Map<String, Object> item : toConvert) {
                                Map<String, Integer> heightItem = new HashMap<String, Integer>();
                                heightItem.put("id", referenceMap.get(item.get("id")).getId());
                                heightItem.put("magnitude", (Integer)item.get("magnitude"));
                                convertedValue.add(heightItem);
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof WidthConstraint && property.getName().equals("widthInfo")) {
                            List<Map<String, Object>> toConvert = (List<Map<String, Object>>)value;
                            List<Map<String, Integer>> convertedValue = new ArrayList<Map<String, Integer>>();
                            for(Map<String, Object> item : toConvert) {
                                Map<String, Integer> widthItem = new HashMap<String, Integer>();
                                widthItem.put("id", referenceMap.get(item.get("id")).getId());
                                widthItem.put("magnitude", (Integer)item.get("magnitude"));
                                convertedValue.add(widthItem);
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof PositionConstraint && property.getName().equals("nodeId")) {
                            // The scene Node is replaced by its gon v1 counterpart's id. An
                            // unmapped Node ends in a NullPointerException from getId.
                            com.solmeno.transform.diagram.scene.Node toConvert = (com.solmeno.transform.diagram.scene.Node)value;
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, referenceMap.get(toConvert).getId());
                        } else {
                            // Other fields get the same value object, so mutable values are shared
                            // with the source.
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, value);
                        }
                    }
                    
                    // Stored only after all fields are copied, so a failure never leaves a
                    // half-built object in the container.
                    field.set(this, instance);
                }
            } catch(Exception e) {
                throw new RuntimeException("Type:" + type, e);
            }
        } else {
            type = null;
        }
    }
    
    /**
     * Copies every field unchanged, so nodeId keeps a scene Node rather than the id the
     * two-argument form writes.
     */
    public void setObject(Object object) {
        if(type != null) {
            try {
                Field field = this.getClass().getDeclaredField(type);
                field.set(this, null);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        if(object != null) {
            type = object.getClass().getSimpleName();
            if(object instanceof LinkGraphic) type = "Link";
            try {
                Field field = this.getClass().getDeclaredField(type);
                
                String packageName = object.getClass().getPackage().getName();
                if(packageName.equals("com.solmeno.transform.gon.document.v1")) {
                    field.set(this, object);
                } else if(packageName.equals("com.solmeno.transform.diagram.scene.constraint")) {
                    Class<?> clazz = Class.forName("com.solmeno.transform.gon.document.v1." + type);
                    Object instance = instanceOf(clazz);

                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field property : fields) {
                        property.setAccessible(true);
                        Object value = property.get(object);
                        
                        Field targetField = clazz.getDeclaredField(property.getName());
                        targetField.set(instance, value);
                    }
                    
                    field.set(this, instance);
                }
            } catch(Exception e) {
                throw new RuntimeException("Type:" + type, e);
            }
        } else {
            type = null;
        }
    }
    
    /**
     * JAXB uses field access here, so this getter is not bound to XML.
     */
    public Object getObject() {
        if(type != null) {
            try {
                Field field = this.getClass().getDeclaredField(type);
                return field.get(this);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
    
    /**
     * Needs an accessible no-argument constructor. Class.newInstance passes any constructor
     * exception through unchanged.
     */
    public static <T> T instanceOf(Class<T> clazz) throws Exception {
        return clazz.newInstance();
    }
}
