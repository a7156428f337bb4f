package com.solmeno.transform.mapping.data;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One entry of a mapping library: a diagram type, the converter's name for it (null means the
 * same as type) and its extra metadata (may be null).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RemappingData {

    @XmlAttribute
    protected String type;

    @XmlAttribute
    protected String converterType;

    @XmlElement
    protected HashMap<String, Object> metaData;

    public RemappingData() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConverterType() {
        return converterType;
    }

    public void setConverterType(String converterType) {
        this.converterType = converterType;
    }

    public HashMap<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(HashMap<String, Object> metaData) {
        this.metaData = metaData;
    }
}
