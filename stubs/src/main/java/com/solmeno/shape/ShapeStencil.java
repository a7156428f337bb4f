// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls. The GXML importer uses this class
// only as an anchor for ShapeStencil.class.getResourceAsStream("/a/b/c.json").
package com.solmeno.shape;

public class ShapeStencil {
}
