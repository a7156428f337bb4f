package com.solmeno.transform.mapping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;
import com.solmeno.transform.jaxb.Marshaller;
import com.solmeno.transform.mapping.data.MappingData;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps between the diagram libraries and a converter's own library ids, from mapping files (one
 * MappingData JSON each). The import side looks up a converter path ([library or null, sub-library...,
 * class, svg/symbol id]) with one GraphicMapper per converter library; the export side looks up a
 * graphic with one ConverterMapper per diagram library.
 */
public class MappingManager {
    private static final Logger logger = LoggerFactory.getLogger(MappingManager.class);

    private final ClassLoader classLoader;
    private final Marshaller<MappingData> jsonMarshal = new JaxbJsonMarshaller<>(MappingData.class);

    private final Map<String, GraphicMapper> graphicMappers = new LinkedHashMap<>();
    private final Map<String, ConverterMapper> converterMappers = new LinkedHashMap<>();

    /**
     * @param classLoader the loader the mapping files are read with; null means this class's loader.
     */
    public MappingManager(ClassLoader classLoader) {
        this.classLoader = (classLoader != null) ? classLoader : MappingManager.class.getClassLoader();
    }

    /**
     * Loads every mapping file named in the list, a JSON array of classpath paths. A list or file
     * that cannot be read is logged and skipped.
     */
    public void loadResources(String listResourcePath) {
        List<String> resourcePaths;
        try (InputStream stream = getResource(listResourcePath)) {
            resourcePaths = (List<String>) new ObjectMapper().readValue(stream, List.class);
        } catch (Exception e) {
            logger.error("Could not load the mapping list: " + listResourcePath, e);
            return;
        }
        for (String resourcePath : resourcePaths) {
            try (InputStream stream = getResource(resourcePath)) {
                register(jsonMarshal.unmarshal(stream));
            } catch (Exception e) {
                logger.error("Could not load the mapping: " + resourcePath, e);
            }
        }
    }

    private InputStream getResource(String path) throws FileNotFoundException {
        InputStream stream = classLoader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        if (stream == null) {
            throw new FileNotFoundException(path);
        }
        return stream;
    }

    private void register(MappingData mappingData) {
        GraphicMapper graphicMapper = new GraphicMapper(mappingData);
        GraphicMapper knownGraphicMapper = graphicMappers.get(graphicMapper.getConverterLibraryName());
        if (knownGraphicMapper != null) {
            knownGraphicMapper.merge(graphicMapper);
        } else {
            graphicMappers.put(graphicMapper.getConverterLibraryName(), graphicMapper);
        }

        ConverterMapper converterMapper = new ConverterMapper(mappingData);
        ConverterMapper knownConverterMapper = converterMappers.get(converterMapper.getLibraryName());
        if (knownConverterMapper != null) {
            knownConverterMapper.merge(converterMapper);
        } else {
            converterMappers.put(converterMapper.getLibraryName(), converterMapper);
        }
    }

    /**
     * A new graphic for the converter path. A null first entry (no library) tries every library,
     * and the first that has the path wins.
     */
    public Graphic createGraphic(List<String> path) throws PathNotFoundException {
        String libraryId = path.get(0);
        MetaData metaData = null;
        if (libraryId == null) {
            for (GraphicMapper mapper : graphicMappers.values()) {
                try {
                    metaData = mapper.getMetaData(path, 1);
                    break;
                } catch (PathNotFoundException e) {
                    // keep searching
                }
            }
            if (metaData == null) {
                throw new PathNotFoundException(path, path.size() - 1);
            }
        } else {
            GraphicMapper mapper = graphicMappers.get(libraryId);
            if (mapper == null) {
                throw new PathNotFoundException(path, 0);
            }
            metaData = mapper.getMetaData(path, 1);
        }
        return LibraryManager.getInstance().createGraphic(metaData.getLibraryName(), metaData.getType());
    }

    /**
     * The metadata of the graphic; its converter path starts with the converter library id. A custom
     * graphic gets blank metadata.
     */
    public MetaData getMetaData(Graphic graphic) throws PathNotFoundException {
        if (graphic.getProperties().isCustomGraphic()) {
            return MetaData.getBlankMetaData();
        }
        String library = graphic.getProperties().getLibrary();
        String type = graphic.getProperties().getType();
        ConverterMapper mapper = converterMappers.get(library);
        if (mapper == null) {
            throw new PathNotFoundException(library, type, 0);
        }
        MetaData metaData = mapper.getMetaData(graphic);
        if (metaData == null) {
            throw new PathNotFoundException(library, type, 1);
        }
        return metaData;
    }
}
