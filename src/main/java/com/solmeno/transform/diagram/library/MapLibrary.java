/*
 * Holds one library's graphic types in memory and builds graphics for them. Loading the data sets
 * the name, then adds one StandardGraphicGenerator per entry, keyed by type. A separate map
 * resolves shapes to types, and a list keeps the types in insertion order for index access.
 * Created graphics are stamped with their type and this library's name.
 */
package com.solmeno.transform.diagram.library;

import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.library.data.GraphicGeneratorData;
import com.solmeno.transform.diagram.library.data.LibraryData;
import com.solmeno.transform.jaxb.Marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapLibrary implements Library {
    /**
     * Type to generator; the key set is what hasGraphic and createGraphic accept.
     */
    private final Map<String, GraphicGenerator> typeMap = new HashMap<String, GraphicGenerator>();
    /**
     * Shape to type, so one shape resolves to a single type; the last addType for a shape wins.
     */
    private final Map<String, String> shapeTypeMap = new HashMap<String, String>();
    /**
     * Insertion-ordered types backing getGraphicCount and getTypeAt.
     */
    private final List<String> types = new ArrayList<String>();

    private String name;
    private LibraryManager manager;

    @Override
    public int getGraphicCount() {
        return types.size();
    }

    @Override
    public String getTypeAt(int index) {
        // Follows List.get, so an index outside 0 to getGraphicCount()-1 throws
        // IndexOutOfBoundsException.
        return types.get(index);
    }

    @Override
    public String getType(String shape) {
        return shapeTypeMap.get(shape);
    }

    @Override
    public boolean hasGraphic(String type) {
        return typeMap.containsKey(type);
    }

    @Override
    public Graphic createGraphic(String type) {
        GraphicGenerator generator = typeMap.get(type);
        if (generator != null) {
            Graphic graphic = generator.generate();
            graphic.getProperties().setType(type);
            graphic.getProperties().setLibrary(getName());
            return graphic;
        } else {
            return null;
        }
    }

    public String getName() { return name; }

    /**
     * While registered, the library is removed under its old name and re-added under the new one,
     * so the manager's map stays keyed correctly.
     */
    public void setName(String name) {
        if (manager != null) {
            manager.unregisterLibrary(this);
        }
        this.name = name;
        if (manager != null) {
            manager.registerLibrary(this);
        }
    }

    public void reload() { }

    public void setManager(LibraryManager manager) { this.manager = manager; }

    /**
     * Adding a type twice overwrites both map entries but appends the type to the list again, so
     * getGraphicCount counts it twice.
     */
    public void addType(String type, String shape, GraphicGenerator generator) {
        shapeTypeMap.put(shape, type);
        typeMap.put(type, generator);
        types.add(type);
    }

    /**
     * A class that cannot be found, or is not a Graphic, aborts the load with the types added so
     * far kept.
     */
    public void loadLibraryData(LibraryData data) throws ClassNotFoundException, ClassCastException {
        setName(data.getLibraryName());
        for (GraphicGeneratorData graphicData : data.getGraphicGeneratorDatas()) {
            Class<? extends Graphic> klass = graphicData.getGraphicClass();
            if (klass != null) {
                GraphicGenerator graphicGenerator = new StandardGraphicGenerator(klass, graphicData.getShape());
                addType(graphicData.getType(), graphicData.getShape(), graphicGenerator);
            }
        }
    }

    /**
     * Turns class-resolution failures into IOException; unlike LibraryManager.load, it does not
     * register the library.
     */
    public static Library load(InputStream stream, Marshaller<LibraryData> marshaller) throws Exception {
        MapLibrary library = new MapLibrary();
        LibraryData libraryData = marshaller.unmarshal(stream);
        try {
            library.loadLibraryData(libraryData);
            return library;
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } catch (ClassCastException e) {
            throw new IOException(e);
        }
    }
}
