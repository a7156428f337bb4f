/*
 * Builds a tree of mappers from MappingData and, for a graphic's type, looks up the MetaData with
 * the converter path that names it on the converter side. Library names and default metadata pass
 * from each level down to its sub-mappings, and each remapping is stored under its source type. A
 * lookup searches this level, then merged mappers, then sub-mappers, and each level on the way
 * back prepends its converter library name to the path.
 */
package com.solmeno.transform.mapping;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.mapping.data.MappingData;
import com.solmeno.transform.mapping.data.RemappingData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConverterMapper {
	private final List<ConverterMapper> subMappers = new ArrayList<>();
	private final List<ConverterMapper> mergedMappers = new ArrayList<>();
	/**
	 * Maps source type to converter type; the value is null when the remapping names no converter
	 * type.
	 */
	private final Map<String, String> identifierMap = new HashMap<>();
	private final Map<String, MetaData> metaDataMap = new HashMap<>();
	private final String libraryName;
	private final String convertLibraryName;

	public ConverterMapper(MappingData mappingData) {
		this(mappingData, "", null);
	}

	private ConverterMapper(MappingData mappingData, String parentLibraryName, Map<String, Object> parentDefaultMetaData) {
		// Merges the parent's defaults with this level's, so sub-mappings inherit them.
		Map<String, Object> defaultMetaData = TransformUtils.mergeMaps(parentDefaultMetaData, mappingData.getDefaultMetaData());

		if (mappingData.getLibraryName() == null) {
			this.libraryName = parentLibraryName;
		} else {
			this.libraryName = mappingData.getLibraryName();
		}

		if (mappingData.getConverterLibraryName() == null) {
			// A level without its own converter library name uses its library name, which may
			// itself be inherited.
			this.convertLibraryName = libraryName;
		} else {
			this.convertLibraryName = mappingData.getConverterLibraryName();
		}

		for (RemappingData remapping : mappingData.getRemappings()) {
			addMetaData(remapping, defaultMetaData);
		}

		for (MappingData subMappingData : mappingData.getSubMappings()) {
			addSubMapper(new ConverterMapper(subMappingData, libraryName, defaultMetaData));
		}
	}

	public String getLibraryName() {
		return libraryName;
	}

	private void addSubMapper(ConverterMapper mapper) {
		subMappers.add(mapper);
	}

	private void addMetaData(RemappingData remappingData, Map<String, Object> defaultMetaData) {
		MetaData metaData = new MetaData(libraryName, remappingData.getType(), remappingData.getMetaData(), defaultMetaData);
		metaDataMap.put(remappingData.getType(), metaData);
		identifierMap.put(remappingData.getType(), remappingData.getConverterType());
	}

	/**
	 * Sub-mappers are tried in list order and the first hit wins; this level's converter name goes
	 * at the front of the path found below.
	 */
	private MetaData getMetaDataFromSubMapper(Graphic graphic) {
		for (ConverterMapper subMapper : subMappers) {
			MetaData metaData = subMapper.getMetaDataInternal(graphic);
			if (metaData != null) {
				metaData.addParentPath(convertLibraryName);
				return metaData;
			}
		}
		return null;
	}

	/**
	 * Returns the instance stored in the map, so its path is cleared and rebuilt on every lookup
	 * of that type. For example, type box remapped to rect at a level whose converter name is conv
	 * gives the path conv, rect.
	 */
	private MetaData getMetaDataFromCurrent(Graphic graphic) {
		MetaData metaData = metaDataMap.get(graphic.getProperties().getType());
		if (metaData != null) {
			metaData.resetPath();
			String converterType = identifierMap.get(graphic.getProperties().getType());
			if(converterType == null) {
				converterType = graphic.getProperties().getType();
			}
			metaData.addPath(converterType);
			metaData.addParentPath(convertLibraryName);
		}
		return metaData;

	}

	/**
	 * The order matters: this mapper's own entries beat merged mappers, and both beat any
	 * sub-mapper match.
	 */
	private MetaData getMetaDataInternal(Graphic graphic) {
		MetaData metaData = getMetaDataFromCurrent(graphic);

		if (metaData == null) {
			for (ConverterMapper mergedMapper : mergedMappers) {
				metaData = mergedMapper.getMetaDataFromCurrent(graphic);
				if (metaData != null) {
					break;
				}
			}
		}

		if (metaData == null) {
			metaData = getMetaDataFromSubMapper(graphic);
		}

		if (metaData == null) {
			for (ConverterMapper mergedMapper : mergedMappers) {
				metaData = mergedMapper.getMetaDataFromSubMapper(graphic);
				if (metaData != null) {
					break;
				}
			}
		}

		return metaData;
	}

	/**
	 * When no mapping matches, falls back to the graphic's own library and type, with a path of
	 * this mapper's converter name followed by the type. Returns null if the library manager does
	 * not know the graphic.
	 */
	public MetaData getMetaData(Graphic graphic) {
		MetaData metaData = getMetaDataInternal(graphic);
		if (metaData == null) {
			metaData = MetaData.create(graphic);
			if (metaData != null) {
				metaData.addPath(graphic.getProperties().getType());
				metaData.addParentPath(convertLibraryName);
			}
		}
		return metaData;
	}

  	/**
  	 * Requires an equal library name or throws. Merged mappers are consulted in the order they
  	 * were merged, and at each stage only after this mapper's own entries.
  	 */
  	public void merge(ConverterMapper mapper) {
		if(!mapper.libraryName.equals(this.libraryName)) {
			throw new RuntimeException("mappers must have the same identifier: " + this.libraryName + " : " + mapper.libraryName);
		}
		mergedMappers.add(mapper);
    }
}
