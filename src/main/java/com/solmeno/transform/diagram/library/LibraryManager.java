/*
 * Keeps a process-wide registry of graphic libraries keyed by library name and routes lookups and
 * graphic creation to them. The single instance is built when the class initialises. It reads a
 * JSON list of resource paths and unmarshals each resource into a MapLibrary through the JSON
 * marshaller. Each library is then registered so the two-level path of library name then type or
 * shape can be resolved. Failed lookups are reported as a PathNotFoundException whose missing
 * index shows which level was absent.
 */
package com.solmeno.transform.diagram.library;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.library.data.LibraryData;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;
import com.solmeno.transform.jaxb.Marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryManager {
    private static final Logger logger = LoggerFactory.getLogger(LibraryManager.class);

    /**
     * Built eagerly, so every library in the list is loaded during class initialisation, before
     * getInstance first returns.
     */
    private static final LibraryManager libraryManager = new LibraryManager();
    public static LibraryManager getInstance() { return libraryManager; }

    private final Marshaller<LibraryData> jsonMarshal = new JaxbJsonMarshaller(LibraryData.class);

    /**
     * A relative resource name, so getResourceAsStream resolves it against this class's package.
     */
    private static final String LIBRARY_LIST = "libraries.json";

    /**
     * Keyed by Library.getName; registering a second library with the same name replaces the first
     * in the map.
     */
    private final Map<String, Library> libraries = new HashMap<String, Library>();

    private LibraryManager() {
        loadResources(getResourcePaths());
    }

    /**
     * A read failure is logged and yields an empty list, so construction still succeeds with no
     * libraries loaded.
     */
    private List<String> getResourcePaths() {
        InputStream stream = getClass().getResourceAsStream(LIBRARY_LIST);
        ObjectMapper mapper = new ObjectMapper();
        try {
            return (List<String>)mapper.readValue(stream, List.class);
        } catch (IOException e) {
            logger.error("Could not load the library list.", e);
            return new ArrayList<String>();
        }
    }

    /**
     * Each path is loaded on its own; one that fails is logged and skipped, and the remaining
     * paths are still tried.
     */
    public void loadResources(List<String> resourcePaths) {
        for( String resourcePath : resourcePaths ) {
            try {
                loadResource(resourcePath);
            } catch (Exception e) {
                logger.error("Could not load the resource library: " + resourcePath, e);
            }
        }
    }

    public void loadResource(String resourcePath) throws Exception {
        // The try-with-resources closes the stream whether or not unmarshalling succeeds, and the
        // exception is passed on to the caller.
        try (InputStream stream = getClass().getResourceAsStream(resourcePath)) {
            load(stream, jsonMarshal);
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * The library takes its name from the unmarshalled data before it is registered, so it is
     * stored under that name.
     */
    public void load(InputStream stream, Marshaller<LibraryData> marshaller) throws Exception {
        MapLibrary library = new MapLibrary();
        library.loadLibraryData(marshaller.unmarshal(stream));
        registerLibrary(library);
    }


    /**
     * Missing index 0 means no library has this name; 1 means the library exists but has no type
     * for this shape. For example, ("basic", "circle") with no library "basic" throws index 0.
     */
    public String getShapeType(String libraryName, String shape) throws PathNotFoundException {
        Library library = libraries.get(libraryName);

        if (library != null) {
            String type = library.getType(shape);
            if (type != null) {
                return type;
            } else {
                throw new PathNotFoundException(libraryName, shape, 1);
            }
        } else {
            throw new PathNotFoundException(libraryName, shape, 0);
        }
    }

    /**
     * Uses the same index scheme as getShapeType, with the type in the second path position.
     */
    public Graphic createGraphic(String libraryName, String type) throws PathNotFoundException {
        Library library = libraries.get(libraryName);

        if (library != null) {
            Graphic graphic = library.createGraphic(type);

            if (graphic != null) {
                return graphic;
            } else {
                throw new PathNotFoundException(libraryName, type, 1);
            }

        } else {
            throw new PathNotFoundException(libraryName, type, 0);
        }
    }

    /**
     * Returns false instead of throwing when the library is absent.
     */
    public boolean hasGraphic(String libraryName, String type) {
        Library library = libraries.get(libraryName);
        return (library == null) ? false : library.hasGraphic(type);
    }

    /**
     * Setting the manager lets the library re-key itself here if its name later changes.
     */
    public void registerLibrary(Library library) {
        libraries.put(library.getName(), library);
        library.setManager(this);
    }

    /**
     * Removal is by current name, so it must run before the library's name changes.
     */
    public void unregisterLibrary(Library library) {
        libraries.remove(library.getName());
        library.setManager(null);
    }

    /**
     * Builds one new graphic from each registered library that knows the type; the order follows
     * HashMap iteration, so it is unspecified.
     */
    public List<Graphic> findGraphicsByType(String type) {
        List<Graphic> graphics = new ArrayList<Graphic>();
        for (Library library : libraries.values()) {
            Graphic graphic = library.createGraphic(type);
            if (graphic != null) {
                graphics.add(graphic);
            }
        }
        return graphics;
    }
}
