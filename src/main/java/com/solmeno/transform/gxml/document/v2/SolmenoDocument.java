package com.solmeno.transform.gxml.document.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root of a GXML document, the stage element. The embedded resource list is never null and is the
 * live list, so callers add to and remove from it directly.
 */
@XmlRootElement(name="stage")
@XmlType(propOrder={"page", "embeddedResources", "log"})
@XmlAccessorType(XmlAccessType.FIELD)
public class SolmenoDocument {

    @XmlAttribute
    protected String version;

    @XmlElement(name="pageObj")
    protected Page page;

    @XmlElementWrapper(name="embeddedResources")
    @XmlElement(name="embeddedResource")
    protected List<EmbeddedResource> embeddedResources = new ArrayList<EmbeddedResource>();

    @XmlElement(name="log")
    protected Log log;

    public void setVersion(String version) {
        this.version = version;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public List<EmbeddedResource> getEmbeddedResources() {
        return embeddedResources;
    }
}
