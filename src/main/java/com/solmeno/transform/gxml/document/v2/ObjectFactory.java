package com.solmeno.transform.gxml.document.v2;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry that gives the context a factory for the root SolmenoDocument.
 */
@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {

    }

    public SolmenoDocument createSolmenoDocument() {

        return new SolmenoDocument();
    }


}
