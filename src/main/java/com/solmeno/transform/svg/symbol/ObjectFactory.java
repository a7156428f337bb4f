/*
 * Registry that JAXB uses to create empty Layer and Symbol instances when unmarshalling.
 */
package com.solmeno.transform.svg.symbol;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public Layer createLayer() {
        return new Layer();
    }

    public Symbol createSymbol() {
        return new Symbol();
    }
}
