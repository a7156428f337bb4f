package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An embeddedResource element. data holds base64 SVG text for custom shapes; imageData holds a data
 * URL (a PNG rendering, or the image itself for image shapes).
 */
@XmlType(name="embeddedResource")
@XmlAccessorType(XmlAccessType.FIELD)
public class EmbeddedResource {

    @XmlAttribute
    protected String id;

    @XmlAttribute
    protected String mimeType;

    @XmlAttribute
    protected String data;

    @XmlAttribute
    protected String imageData;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }
}
