/*
 * Holds at most one layout constraint at a time, in one of nine fields, each named after its
 * class. The type field records which field is in use, so getObject can read it back by
 * reflection. setObject stores a constraint from this package as given. It rebuilds a gon v1
 * object of the same simple name by creating an empty instance and copying each declared field by
 * name. Each call first clears the field type named before, so repeated calls keep only the latest
 * object.
 */
package com.solmeno.transform.diagram.scene.constraint;

import com.solmeno.transform.diagram.scene.GraphicNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A special container class that can hold any number of 'known classes' as properties.  Only one set should be populated
 * 
 *
 */
public class PolymorphicContainer {
    
    /**
     * Simple class name of the held object, which is also the name of the field holding it; null
     * means empty. Fields are found by this string, so renaming a field or a constraint class
     * breaks the lookup.
     */
    protected String type;
    
    /**
     * Each field name equals its type's simple name, which is what lets getDeclaredField(type)
     * find it.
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
     * in height and width constraints are resolved via referenceMap, and in position constraints
     * they become GraphicNodes. A null object empties the container. Failures are rethrown as
     * RuntimeException.
     */
    public void setObject(Object object, Map<Integer, GraphicNode> referenceMap) {
        // Clearing first matters: after a switch to another constraint type, the old object would
        // otherwise stay set, and getObject, which follows only type, could no longer reach it.
        if(type != null) {
            try {
                Field field = this.getClass().getDeclaredField(type);
                field.set(this, null);
            } catch(Exception e) {
                throw new RuntimeException(e);
            }
        }
        if(object != null) {
            // type changes before the field lookup, so if no field has this name, the
            // RuntimeException below is thrown with type already updated.
            type = object.getClass().getSimpleName();
            try {
                Field field = this.getClass().getDeclaredField(type);
                
                // The package decides the path: an object of this model is stored directly, while
                // a gon v1 object is rebuilt as its namesake here.
                String packageName = object.getClass().getPackage().getName();
                if(packageName.equals("com.solmeno.transform.diagram.scene.constraint")) {
                    field.set(this, object);
                } else if(packageName.equals("com.solmeno.transform.gon.document.v1")) {
                    // Every gon v1 class passed in needs a same-named class here with a field for
                    // each of its declared fields, or ClassNotFoundException or
                    // NoSuchFieldException ends the call.
                    Class<?> clazz = Class.forName("com.solmeno.transform.diagram.scene.constraint." + type);
                    Object instance = instanceOf(clazz);

                    // getDeclaredFields returns only fields declared on the source class itself,
                    // so inherited fields are not copied.
                    Field[] fields = object.getClass().getDeclaredFields();
                    for (Field property : fields) {
                        // setAccessible lets the source field be read whatever its modifier.
                        property.setAccessible(true);
                        Object value = property.get(object);
                        
                        // Each entry becomes a ConstraintInfo with the mapped node's id and the
                        // same magnitude. For example, {id: 7, magnitude: 2} becomes {id: id of the
                        // node for 7, magnitude: 2.0}. An id missing from referenceMap throws.
                        if(instance instanceof HeightConstraint && property.getName().equals("heightInfo")) {
                            // The list is iterated directly, so a null heightInfo ends in a
                            // NullPointerException, rethrown as a RuntimeException naming the
                            // type.
                            List<Map<String, Integer>> toConvert = (List<Map<String, Integer>>)value;
                            List<ConstraintInfo> convertedValue = new ArrayList<ConstraintInfo>();
                            for(Map<String, Integer> item : toConvert) {
                                convertedValue.add(new ConstraintInfo(referenceMap.get(item.get("id")), item.get("magnitude")));
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof WidthConstraint && property.getName().equals("widthInfo")) {
                            List<Map<String, Integer>> toConvert = (List<Map<String, Integer>>)value;
                            List<ConstraintInfo> convertedValue = new ArrayList<ConstraintInfo>();
                            for(Map<String, Integer> item : toConvert) {
                                convertedValue.add(new ConstraintInfo(referenceMap.get(item.get("id")), item.get("magnitude")));
                            }
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, convertedValue);
                        } else if(instance instanceof PositionConstraint && property.getName().equals("nodeId")) {
                            Integer toConvert = (Integer)value;
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, referenceMap.get(toConvert));
                        } else {
                            // Other fields get the same value object, not a copy, so mutable
                            // values are shared between the gon v1 object and the new constraint.
                            Field targetField = clazz.getDeclaredField(property.getName());
                            targetField.set(instance, value);
                        }
                    }
                    
                    // Stored only after every field has been copied, so a failure part way never
                    // leaves a half-built instance in the container.
                    field.set(this, instance);
                }
            } catch(Exception e) {
                // Every failure, checked or not, is rethrown unchecked with the type name in the
                // message.
                throw new RuntimeException("Type:" + type, e);
            }
        } else {
            type = null;
        }
    }
    
    /**
     * Same steps as the two-argument form, but every field of a gon v1 object is copied as-is, so
     * heightInfo, widthInfo and nodeId keep their gon v1 values.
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
     * Returns null when type is null; otherwise the field named by type, which callers must cast.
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
     * Class.newInstance needs an accessible no-argument constructor and passes any exception from
     * that constructor through unchanged, even a checked one.
     */
    public static <T> T instanceOf(Class<T> clazz) throws Exception {
        return clazz.newInstance();
    }
}
