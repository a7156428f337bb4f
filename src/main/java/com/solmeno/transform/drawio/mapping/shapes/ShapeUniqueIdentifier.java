/*
 * A value key that pairs a shape name with its map of identifier attribute names and values, for
 * use in hash maps. equals and hashCode cover both parts, so keys with the same name and equal map
 * contents match. The constructor keeps the given map itself, and hashCode reads it.
 */
package com.solmeno.transform.drawio.mapping.shapes;

import java.util.Map;
import java.util.Objects;

public class ShapeUniqueIdentifier {

    private String shapeId;
    private Map<String, String> uniqueIdentifier;

    public ShapeUniqueIdentifier (String shapeId, Map<String, String> uniqueIdentifier) {
        this.shapeId = shapeId;
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public String getShapeId() {
        return shapeId;
    }

    public Map<String, String> getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        // Comparing getClass() makes an instance never equal to an instance of a subclass. Map
        // equality compares entries, not insertion order.
        if (object == null || getClass() != object.getClass()) return false;
        ShapeUniqueIdentifier shapeUniqueIdentifier = (ShapeUniqueIdentifier) object;
        boolean result = Objects.equals(shapeId, shapeUniqueIdentifier.shapeId)
                && Objects.equals(uniqueIdentifier, shapeUniqueIdentifier.uniqueIdentifier);
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(shapeId, uniqueIdentifier);
    }

    @Override
    public String toString() {
        return "ShapeUniqueIdentifier{" +
                "id=" + shapeId +
                ", uniqueIdentifier=" + uniqueIdentifier +
                '}';
    }

}
