// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls (GXML importer, mermaid builders).
package com.solmeno.shape;

/**
 * Finds a library shape by its id; returns null when it does not know the id.
 */
public interface ShapeLibraryResolver {

    Shape resolve(String id);
}
