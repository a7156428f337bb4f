/*
 * JAXB mapping of a connline element that ties a connection point number to a line id and a type.
 * All three are XML attributes bound directly on the fields.
 */
package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="connline")
@XmlAccessorType(XmlAccessType.FIELD)
public class LineConnection {

    /**
     * The field is a primitive int, so a missing cpnum attribute unmarshals as 0.
     */
    @XmlAttribute(name="cpnum")
    protected int connectionPointId;

    @XmlAttribute(name="ln_id")
    protected String lineId;

    @XmlAttribute
    protected String type;

    public int getConnectionPointId() {
        return connectionPointId;
    }

    public void setConnectionPointId(int connectionPointId) {
        this.connectionPointId = connectionPointId;
    }

    /**
     * The literal "undefined" is reported as no line, so this returns null. The field keeps the
     * raw value, so marshalling still writes "undefined".
     */
    public String getLineId() {

        if (lineId == null || !lineId.equals("undefined")) {
            return lineId;
        }
        else {
            return null;
        }

    }

    public void setLineId(String lineId) {
        this.lineId = lineId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
