/*
 * Holds the resolved mapping for one graphic: its library and type, a map of extra values, and a
 * converter path the mappers build from both ends. Values are read with type checks that fall back
 * to a default or to null. Nested maps, or lists of maps, become further MetaData with the same
 * library and type.
 */
package com.solmeno.transform.mapping;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.library.LibraryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaData {
	private final String type;
	private final String libraryName;

	public static MetaData getBlankMetaData() {
		return new MetaData(null, null);
	}

	/**
	 * Returns null when the library manager has no graphic with that library and type.
	 */
	static MetaData create(Graphic graphic) {
		String libraryName = graphic.getProperties().getLibrary();
		String type = graphic.getProperties().getType();

		if (LibraryManager.getInstance().hasGraphic(libraryName, type)) {
			return new MetaData(libraryName, type);
		} else {
			return null;
		}
	}

	/**
	 * The mappers build this with addPath at the end and addParentPath at the front;
	 * getConverterPath returns this same list.
	 */
	private final List<String> converterPath = new ArrayList<>();
	private final Map<String, Object> values;

	void resetPath() {
		converterPath.clear();
	}

	void addParentPath(String part) {
		converterPath.add(0, part);
	}

	void addPath(String part) {
		converterPath.add(part);
	}

	void setConverterPath(List<String> converterPath) {
		this.converterPath.clear();
		this.converterPath.addAll(converterPath);
	}

	public MetaData(String libraryName, String type) {
		this(libraryName, type, null);
	}

	/**
	 * The values are the defaults merged with the specific metadata.
	 */
	public MetaData(String libraryName, String type, Map<String, Object> metaData, Map<String, Object> defaultMetaData) {
		this.type = type;
		this.libraryName = libraryName;
		this.values = TransformUtils.mergeMaps(defaultMetaData, metaData);
	}

	public MetaData(String libraryName, String type, Map<String, Object> metaData) {
		this.type = type;
		this.libraryName = libraryName;

		if (metaData != null) {
			this.values = metaData;
		} else {
			this.values = new HashMap<>();
		}
	}

	public String getType() {
		return type;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public List<String> getConverterPath() {
		return converterPath;
	}

	/**
	 * defaultValue must be non-null, and its runtime class decides the check. A stored Integer 5
	 * with default 0 gives 5, while a stored string "5" gives 0.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String key, T defaultValue) {
		Object value = values.get(key);

		if (defaultValue.getClass().isInstance(value)) {
			return (T) defaultValue.getClass().cast(value);
		}

		return defaultValue;
	}

	public <T> T getValueAs(String key, Class<? extends T> klass) {
		Object value = values.get(key);

		if (klass.isInstance(value)) {
			return klass.cast(value);
		}

		return null;
	}

	/**
	 * An index outside the list throws. A missing list or an element that is not a map yields a
	 * MetaData with empty values.
	 */
	public MetaData getSubMetaData(String key, int index) {
		List<Object> subMapArray = getValueAs(key, List.class);
		if (subMapArray != null) {
			Object object = subMapArray.get(index);
			if (object instanceof Map) {
				return new MetaData(libraryName, type, (Map<String, Object>) object);
			}
		}
		return new MetaData(libraryName, type);
	}

	/**
	 * A missing value, or one that is not a map, gives a MetaData with empty values.
	 */
	public MetaData getSubMetaData(String key) {
		Map<String, Object> subMap = getValueAs(key, Map.class);
		return new MetaData(libraryName, type, subMap);
	}

	public boolean hasValue(String key) {
		return values.containsKey(key);
	}
}
