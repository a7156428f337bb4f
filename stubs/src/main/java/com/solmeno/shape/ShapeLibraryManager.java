// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls (GXML importer, mermaid builders).
package com.solmeno.shape;

/**
 * Looks shapes up through the resolvers registered with it.
 */
public interface ShapeLibraryManager {

    void register(ShapeLibraryResolver resolver);

    /** The shape with the given id (e.g. "a.b.c"), or null if no registered resolver has it. */
    Shape getShape(String shapeResource);
}
