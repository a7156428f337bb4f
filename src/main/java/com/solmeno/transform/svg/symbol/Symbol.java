/*
 * Maps a symbol description to fields through JAXB. The id, description, size, stretch setting,
 * state count, default line colour and SVG file come from attributes. Its layer children fill a
 * list of Layer objects. Library and sub-library ids are kept beside this data with their own
 * accessors.
 */
package com.solmeno.transform.svg.symbol;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Symbol {

    /**
     * Has no annotation, but FIELD access still binds it as a child element named libraryId; the
     * same holds for subLibraryId.
     */
    private String libraryId;

    private String subLibraryId;

    @XmlAttribute
    private String defaultLineColor;

    @XmlAttribute
    private String id;

    @XmlAttribute
    private String desc;

    /**
     * Width and height are ints, so absent attributes leave 0.
     */
    @XmlAttribute
    private int width;

    @XmlAttribute
    private int height;

    @XmlAttribute
    private String stretches;

    /**
     * Read from the attribute named svg, not from one named after the field.
     */
    @XmlAttribute(name = "svg")
    private String svgFile;
    /**
     * Each repeated layer child element becomes one Layer entry, kept in document order.
     */
    @XmlElement(name = "layer")
    private List<Layer> layers;
    @XmlAttribute
    private int states;

    /**
     * @return the library id
     */
    public String getLibraryId() {
        return libraryId;
    }

    /**
     * @param id the library id to set
     */
    public void setLibraryId(String id) {
        this.libraryId = id;
    }

    /**
     * @return the sub library id
     */
    public String getSubLibraryId() {
        return subLibraryId;
    }

    /**
     * @param subLibraryId the sub library id to set
     */
    public void setSubLibraryId(String subLibraryId) {
        this.subLibraryId = subLibraryId;
    }


    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStretches() {
        return stretches;
    }

    public void setStretches(String stretches) {
        this.stretches = stretches;
    }

    public String getSvgFile() {
        return svgFile;
    }

    public void setSvgFile(String svgFile) {
        this.svgFile = svgFile;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the stored list itself as a raw List, so callers need casts to reach Layer objects,
     * and changes made through it alter this symbol.
     */
    public List getLayers() {
        return layers;
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }


    public int getStates() {
        return states;
    }

    public void setStates(int states) {
        this.states = states;
    }


    public String getDefaultLineColor() {
        return this.defaultLineColor;
    }

    public void setDefaultLineColor(String defaultLineColor) {
        this.defaultLineColor = defaultLineColor;
    }

}
