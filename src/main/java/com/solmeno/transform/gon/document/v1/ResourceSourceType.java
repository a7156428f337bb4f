/*
 * Source kinds, written in XML as the lowercase values mermaid and csv under the schema type
 * SourceType.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SourceType")
@XmlEnum()
public enum ResourceSourceType {
    @XmlEnumValue("mermaid")
    MERMAID,
    @XmlEnumValue("csv")
    CSV
}
