package com.solmeno.transform.tools;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.exceptions.DeepCopyException;

/**
 * Copies an object into another class of the same JSON shape with a plain Jackson mapper (Jackson
 * annotations apply, not JAXB ones). Properties the target lacks are dropped.
 */
public final class DeepCopyUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DeepCopyUtil() {
    }

    /**
     * @return the copy, or null for a null source.
     * @throws DeepCopyException if the source cannot be written or read back as the target class.
     */
    public static <T> T deepCopy(Object source, Class<T> targetClass) {
        if (source == null) {
            return null;
        }
        try {
            return MAPPER.readValue(MAPPER.writeValueAsBytes(source), targetClass);
        } catch (Exception e) {
            throw new DeepCopyException(e);
        }
    }
}
