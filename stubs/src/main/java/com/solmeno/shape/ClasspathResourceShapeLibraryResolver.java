// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls (GXML importer, mermaid builders).
package com.solmeno.shape;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads the shape with id "a.b.c" with Jackson from the classpath resource "&lt;base&gt;a/b/c.json".
 */
public class ClasspathResourceShapeLibraryResolver implements ShapeLibraryResolver {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String basePath;

    public ClasspathResourceShapeLibraryResolver(String basePath) {
        this.basePath = basePath == null ? "" : basePath;
    }

    @Override
    public Shape resolve(String id) {
        if (id == null) {
            return null;
        }
        String path = basePath + id.replace('.', '/') + ".json";
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathResourceShapeLibraryResolver.class.getClassLoader();
        }
        try (InputStream stream = loader.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            return MAPPER.readValue(stream, Shape.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read shape " + id + " from " + path, e);
        }
    }
}
