/*
 * JAXB-bound mapping configuration tree whose root XML element is "library": two name attributes,
 * a default metadata map, a list of remappings and nested MappingData children of the same shape.
 * FIELD access makes JAXB read and write the fields directly, so the getters and setters play no
 * part in XML binding.
 */
package com.solmeno.transform.mapping.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "library")
@XmlAccessorType(XmlAccessType.FIELD)
public class MappingData {

    @XmlAttribute
    protected String libraryName;

    @XmlAttribute
    protected String converterLibraryName;

    @XmlElement
    HashMap<String, Object> defaultMetaData;
    /**
     * Nested entries reuse this class, so a mapping document can nest to any depth.
     */
    @XmlElement
    protected List<RemappingData> remappings;

    @XmlElement
    protected List<MappingData> subMappings;

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String value) {
        this.libraryName = value;
    }

    public String getConverterLibraryName() {
        return converterLibraryName;
    }

    public void setConverterLibraryName(String converterLibraryName) {
        this.converterLibraryName = converterLibraryName;
    }

    public List<RemappingData> getRemappings() {
        // Created on first access so callers can add to the returned list directly, even when the
        // XML had no such elements.
        if(remappings==null) remappings=new ArrayList<RemappingData>();
        return remappings;
    }

    public List<MappingData> getSubMappings() {
        if(subMappings==null) subMappings=new ArrayList<MappingData>();
        return subMappings;
    }

    public HashMap<String, Object> getDefaultMetaData() {
        // Unlike the two lists, this is not created lazily and stays null when never set or read
        // from XML.
        return defaultMetaData;
    }

    public void setDefaultMetaData(HashMap<String, Object> defaultMetadata) {
        defaultMetaData = defaultMetadata;
    }

}
