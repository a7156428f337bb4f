package com.solmeno.transform.diagram.scene.constraint;

import com.solmeno.transform.diagram.scene.GraphicNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A special container class that can hold any number of 'known classes' as properties.  Only one set should be populated
 * 
 *
 */
public class PolymorphicContainer {
    
    /**
     * Holds the simple class name of the stored object, which is also the name of the field that
     * holds it. Every reflective lookup in this class goes through this value.
     */
    protected String type;
    
    /**
     * Each field name must equal its type's simple class name, because fields are found by
     * getSimpleName(). Renaming either side makes setObject and getObject throw.
     */
    protected StartPositionConstraint StartPositionConstraint;
    protected EndPositionConstraint EndPositionConstraint;
    protected HeightConstraint HeightConstraint;
    protected MinHeightConstraint MinHeightConstraint;
    protected MinWidthConstraint MinWidthConstraint;
    protected PositionConstraint PositionConstraint;
    protected WidthConstraint WidthConstraint;
    protected ConstWidthConstraint ConstWidthConstraint;
    protected ConstHeightConstraint ConstHeightConstraint;

    /**
     * Replaces the held object with one converted from the gon v1 class of the same name. Node ids
     * in height, width and position constraints become GraphicNodes via referenceMap. A null
     * object empties the container. Failures are rethrown as RuntimeException.
     */
    public void setObject(Object object, Map<Integer, GraphicNode> referenceMap) {
        if(type != null) {
            try {
                // Clearing the previous field keeps only one field set when the type changes.
                Field field = this.getClass().getDeclaredField(type);
                field.set(this, null);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        if(object != null) {
            // An object whose simple name matches no field here makes getDeclaredField throw. The
            // error message includes this name.
            type = object.getClass().getSimpleName();
            try {
                Field field = this.getClass().getDeclaredField(type);
                
                String packageName = object.getClass().getPackage().getName();
                if(packageName.equals("com.solmeno.transform.diagram.scene.constraint")) {
                    field.set(this, object);
                } else if(packageName.equals("com.solmeno.transform.gon.document.v1")) {
                    // The target is the class with the same simple name in this package.
                    Class<?> clazz = Class.forName("com.solmeno.transform.diagram.scene.constraint." + type);
                    Object instance = instanceOf(clazz);

                    // Every declared field of the source must exist under the same name in the
                    // target, or the copy throws. Target fields are set without setAccessible, so
                    // they must not be private.
                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field property : fields) {
                        property.setAccessible(true);
                        Object value = property.get(object);
                        
                        // Each entry keeps its magnitude while its integer id becomes the mapped
                        // node. For example, {id: 7, magnitude: 2} becomes {id: node for 7,
                        // magnitude: 2}. An id missing from referenceMap gives a null node.
                        if(instance instanceof HeightConstraint && property.getName().equals("heightInfo")) {
                            List<Map<String, Integer>> toConvert = (List<Map<String, Integer>>)value;
                            List<Map<String, Object>> convertedValue = new ArrayList<Map<String, Object>>();
                            for(Map<String, Integer> item : toConvert) {
                                Map<String, Object> heightItem = new HashMap<String, Object>();
                                heightItem.put("id", referenceMap.get(item.get("id")));
                                heightItem.put("magnitude", item.get("magnitude"));
                                convertedValue.add(heightItem);
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof WidthConstraint && property.getName().equals("widthInfo")) {
                            List<Map<String, Integer>> toConvert = (List<Map<String, Integer>>)value;
                            List<Map<String, Object>> convertedValue = new ArrayList<Map<String, Object>>();
                            for(Map<String, Integer> item : toConvert) {
                                Map<String, Object> widthItem = new HashMap<String, Object>();
                                widthItem.put("id", referenceMap.get(item.get("id")));
                                widthItem.put("magnitude", item.get("magnitude"));
                                convertedValue.add(widthItem);
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof PositionConstraint && property.getName().equals("nodeId")) {
                            // The field keeps the name nodeId but receives the GraphicNode, or
                            // null if the id is not mapped.
                            Integer toConvert = (Integer)value;
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, referenceMap.get(toConvert));
                        } else {
                            // Any other field gets the same reference as the source.
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, value);
                        }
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
     * Same as the two-argument form, but all fields are copied as they are, so node ids are not
     * resolved.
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
            try {
                Field field = this.getClass().getDeclaredField(type);
                
                String packageName = object.getClass().getPackage().getName();
                if(packageName.equals("com.solmeno.transform.diagram.scene.constraint")) {
                    field.set(this, object);
                } else if(packageName.equals("com.solmeno.transform.gon.document.v1")) {
                    Class<?> clazz = Class.forName("com.solmeno.transform.diagram.scene.constraint." + type);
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
     * Returns the field named by type, or null when nothing is stored.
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
     * Needs an accessible no-argument constructor.
     */
    public static <T> T instanceOf(Class<T> clazz) throws Exception {
        return clazz.newInstance();
    }
}
