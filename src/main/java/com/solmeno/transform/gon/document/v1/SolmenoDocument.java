/*
 * Top-level object of the document tree, bound to the XML element Document. A new instance already
 * carries a content type from MimeType.SOLMENO_JSON, version 1.3, and empty stage, metadata and
 * embedded resources, so callers fill these in rather than create them. Errors and
 * batchConvertedGON start null and are left out of JSON output while null. Content type, version,
 * stage and metadata have getters but no setters, so they change only through the returned
 * objects.
 */
package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.solmeno.transform.util.mime.MimeType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a Solmeno document.
 *
 */
@XmlRootElement(name="Document")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
        "contentType",
        "version",
        "batchConvertedGON",
        "stage",
        "metadata",
        "embeddedResources",
        "errors",
})
public class SolmenoDocument {

    @XmlAttribute
    protected String contentType = MimeType.SOLMENO_JSON.getContentType();
    @XmlAttribute
    protected String version = "1.3";
    @XmlElement(name="stage")
    protected Stage stage = new Stage();
    // Open-ended map; the getter returns this instance, so callers add entries to it directly.
    @XmlElement(name="metadata")
    protected Map<String, Object> metadata = new HashMap<>();
    @XmlElement(name="embeddedResources")
    protected EmbeddedResources embeddedResources = new EmbeddedResources();
    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected List<Error> errors;
    // Boxed so that it can stay null and be omitted; isBatchConvertedGON returns the Boolean as
    // is, possibly null.
    @XmlAttribute
    @JsonInclude(JsonInclude.Include.NON_NULL)
    protected Boolean batchConvertedGON;

    public EmbeddedResources getEmbeddedResources() {
        return embeddedResources;
    }

    public void setEmbeddedResources(EmbeddedResources embeddedResources) {
        this.embeddedResources = embeddedResources;
    }

    public String getContentType() {
        return contentType;
    }

    public String getVersion() {
        return version;
    }

    public Stage getStage() {
        return stage;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public Boolean isBatchConvertedGON() {
        return batchConvertedGON;
    }

    public void setBatchConvertedGON(Boolean batchConvertedGON) {
        this.batchConvertedGON = batchConvertedGON;
    }
}
