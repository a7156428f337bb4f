package com.solmeno.transform.svg.symbol;

/**
 * Holds a metadata string together with its library and sub-library ids. It has no XML binding,
 * and every field starts as null.
 */
public class SymbolMetaData {

    private String metaData;

    private String libraryId;

    private String subLibraryId;

    /**
     * @return the metaData
     */
    public String getMetaData() {
        return metaData;
    }

    /**
     * @param metaData the metaData to set
     */
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * @return the libraryId
     */
    public String getLibraryId() {
        return libraryId;
    }

    /**
     * @param meta the libraryId to set
     */
    public void setLibraryId(String meta) {
        this.libraryId = meta;
    }

    /**
     * @return the subLibraryId
     */
    public String getSubLibraryId() {
        return subLibraryId;
    }

    /**
     * @param meta the subLibraryId to set
     */
    public void setSubLibraryId(String meta) {
        this.subLibraryId = meta;
    }

}
