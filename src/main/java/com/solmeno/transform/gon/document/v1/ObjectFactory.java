package com.solmeno.transform.gon.document.v1;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package. Its only factory builds the v2 SolmenoDocument from the gxml
 * package, not a type from this one.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * This method is a factory method to properly create a new instance of the SolmenoDocument
     *
     * @return a new SolmenoDocument instance
     */
    public com.solmeno.transform.gxml.document.v2.SolmenoDocument createSolmenoDocument() {
        return new com.solmeno.transform.gxml.document.v2.SolmenoDocument();
    }
}
