/*
 * Builds a tree of mappers from MappingData for the reverse lookup, from a path of converter
 * library names ending in a converter type to the MetaData of the original graphic. Each level
 * stores remappings under their converter type and sub-mappers under their converter library name.
 * Each level also inherits its library name and default metadata from its parent. Mappers with the
 * same converter library name can be merged, combining their entries level by level.
 */
package com.solmeno.transform.mapping;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.mapping.data.MappingData;
import com.solmeno.transform.mapping.data.RemappingData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphicMapper {

	private final Map<String, GraphicMapper> subMappers = new HashMap<>();
	private final Map<String, MetaData> metaDataMap = new HashMap<>();
	private final String converterLibraryName;
	private final String libraryName;

	public GraphicMapper(MappingData mappingData) {
		this(mappingData, "", null);
	}

	private GraphicMapper(MappingData mappingData, String parentLibraryName, Map<String, Object> parentDefaultMetaData) {
		Map<String, Object> defaultMetaData = TransformUtils.mergeMaps(parentDefaultMetaData, mappingData.getDefaultMetaData());

		if (mappingData.getLibraryName() == null) {
			this.libraryName = parentLibraryName;
		} else {
			this.libraryName = mappingData.getLibraryName();
		}

		if (mappingData.getConverterLibraryName() == null) {
			this.converterLibraryName = libraryName;
		} else {
			this.converterLibraryName = mappingData.getConverterLibraryName();
		}

		for (RemappingData remapping : mappingData.getRemappings()) {
			addMetaData(remapping, libraryName, defaultMetaData);
		}

		for (MappingData subMappingData : mappingData.getSubMappings()) {
			addSubMapper(new GraphicMapper(subMappingData, libraryName, defaultMetaData));
		}
	}

	public String getConverterLibraryName() {
		return converterLibraryName;
	}

	private void addSubMapper(GraphicMapper mapper) {
		// A later sub-mapping with the same converter library name replaces an earlier one.
		subMappers.put(mapper.converterLibraryName, mapper);
	}

	private void addMetaData(RemappingData remappingData, String libraryName, Map<String, Object> defaultMetaData) {
		MetaData metaData = new MetaData(libraryName, remappingData.getType(), remappingData.getMetaData(), defaultMetaData);

		// A remapping without a converter type is stored under its own type.
		String key = remappingData.getConverterType() != null ? remappingData.getConverterType() : remappingData.getType();

		metaDataMap.put(key, metaData);
	}

	/**
	 * A stored identifier returns the stored instance with its path reset to just that identifier.
	 * An unknown identifier gets a new MetaData only if the library manager has that graphic in
	 * this level's library; otherwise the result is null.
	 */
	public MetaData getMetaData(String pathIdentifier) {
		MetaData metaData = metaDataMap.get(pathIdentifier);
		if (metaData != null) {
			metaData.resetPath();
			metaData.addPath(pathIdentifier);
		} else {
			if (LibraryManager.getInstance().hasGraphic(libraryName, pathIdentifier)) {
				metaData = new MetaData(libraryName, pathIdentifier);
				metaData.addPath(pathIdentifier);
			}
		}
		return metaData;
	}

	/**
	 * Walks path from index, going down one sub-mapper per element, and treats the last element as
	 * the identifier. For example, the path shapes, box from index 0 finds the sub-mapper keyed
	 * shapes and then looks up box in it. A null element matches any sub-mapper.
	 */
	public MetaData getMetaData(List<String> path, int index) throws PathNotFoundException {
		if (index >= path.size()) {
			// Reached only when path is empty or index starts past its end; the error then points
			// at the previous position.
			throw new PathNotFoundException(path, index - 1);
		}

		if (index == path.size() - 1) {
			MetaData metaData = getMetaData(path.get(index));
			if (metaData == null) {
				throw new PathNotFoundException(path, index);
			}
			return metaData;
		} else {
			String dir = path.get(index);
			if (dir == null) {
				// Sub-mappers are tried in HashMap order, so when several could match, which one
				// wins is not fixed. A branch that fails is skipped.
				for (GraphicMapper subMapper : subMappers.values()) {
					try {
						return subMapper.getMetaData(path, index + 1);
					} catch (PathNotFoundException e) {
						/** No big deal, keep searching */
					}
				}
				throw new PathNotFoundException(path, path.size() - 1);
			} else {
				GraphicMapper subMapper = getSubMapper(dir);
				if (subMapper == null) {
					throw new PathNotFoundException(path, index);
				}
				return subMapper.getMetaData(path, index + 1);
			}
		}
	}

	GraphicMapper getSubMapper(String pathIdentifier) {
		return subMappers.get(pathIdentifier);
	}

	/**
	 * Incoming entries overwrite local ones with the same key. Sub-mappers with matching keys are
	 * merged recursively, and the rest are added as the incoming objects themselves.
	 */
	public void merge(GraphicMapper mapper) {

		if(!mapper.converterLibraryName.equals(this.converterLibraryName)) {
			throw new RuntimeException("mappers must have the same identifier: " + this.converterLibraryName + " : " + mapper.converterLibraryName);
		}

		metaDataMap.putAll(mapper.metaDataMap);

    	for(Map.Entry<String, GraphicMapper> entry : mapper.subMappers.entrySet()) {
			GraphicMapper subMapper = subMappers.get(entry.getKey());
    		if (subMapper != null) {
				subMapper.merge(entry.getValue());
    		} else {
				subMappers.put(entry.getKey(), entry.getValue());
    		}
    	}
    }
}
