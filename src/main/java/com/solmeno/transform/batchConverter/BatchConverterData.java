/*
 * Mutable holder for the content type name, diagram name, content type and space name of a batch
 * conversion, plus a batch flag. The string fields stay null until their setters are called.
 */
package com.solmeno.transform.batchConverter;

public class BatchConverterData {
    private String contentTypeName;
    private String diagramName;
    private String contentType;
    /**
     * Starts false, so a fresh instance reports no batch conversion until setBatchConversion(true)
     * is called.
     */
    private boolean isBatchConversion = false;
    private String spaceName;

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(final String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public String getDiagramName() {
        return diagramName;
    }

    public void setDiagramName(final String diagramName) {
        this.diagramName = diagramName;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(final String contentType) {
        this.contentType = contentType;
    }

    public boolean isBatchConversion() {
        return isBatchConversion;
    }

    public void setBatchConversion(final boolean batchConversion) {
        isBatchConversion = batchConversion;
    }

    public String getSpaceName() { return spaceName; }

    public void setSpaceName(final String spaceName) { this.spaceName = spaceName; }
}
