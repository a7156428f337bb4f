/*
 * Supplies two preset shape mappings: a default one and a rounded one.
 */
package com.solmeno.transform.drawio.mapping.shapes;

public interface IShapeMappings {
    IShapeMapping getDefault();
    IShapeMapping getRounded();
}
