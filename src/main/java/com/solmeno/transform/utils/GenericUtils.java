/*
 * Returns the object cast to the given class, or null when it is null or not an instance.
 */
package com.solmeno.transform.utils;

public class GenericUtils {
    public static <T> T getCorrectInstanceOrNull(Object object, Class<T> geometryClass) {
        return geometryClass.isInstance(object) ? geometryClass.cast(object) : null;
    }
}
