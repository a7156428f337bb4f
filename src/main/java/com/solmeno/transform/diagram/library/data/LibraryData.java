/*
 * JAXB maps the library element's name attribute to libraryName and each graphicData child to one
 * list entry, reading and writing the fields directly.
 */
package com.solmeno.transform.diagram.library.data;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB binding for one library file: its name and its entries. As JSON:
 * {"name":"...","graphicData":[{"type":"...","className":"...","shape":"..."}]}.
 */
@XmlRootElement(name="library")
@XmlAccessorType(XmlAccessType.FIELD)
public class LibraryData {
    @XmlAttribute(name="name")
    protected String libraryName;

    /**
     * Starts empty, so a file with no graphicData elements leaves an empty list. The getter
     * returns this same list.
     */
    @XmlElement(name="graphicData")
    protected List<GraphicGeneratorData> graphicGeneratorDatas = new ArrayList<>();

    public LibraryData() { }

    public String getLibraryName() { return libraryName; }

    public List<GraphicGeneratorData> getGraphicGeneratorDatas() { return graphicGeneratorDatas; }
}
