// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls (GXML importer, mermaid builders).
package com.solmeno.shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the registered resolvers in registration order; the first shape found is returned.
 */
public class DefaultShapeLibraryManager implements ShapeLibraryManager {

    private final List<ShapeLibraryResolver> resolvers = new ArrayList<>();

    @Override
    public void register(ShapeLibraryResolver resolver) {
        resolvers.add(resolver);
    }

    @Override
    public Shape getShape(String shapeResource) {
        for (ShapeLibraryResolver resolver : resolvers) {
            Shape shape = resolver.resolve(shapeResource);
            if (shape != null) {
                return shape;
            }
        }
        return null;
    }
}
