/*
 * Holds one flag bound to the XML attribute isEditable.
 */
package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlAttribute;

import lombok.Data;

@Data
public class Editable {

    @XmlAttribute(name = "isEditable")
    private boolean isEditable;
}
