/*
 * JAXB registry that lets a binding context create MappingData instances.
 */
package com.solmeno.transform.mapping.data;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public ObjectFactory() {
    }

    public MappingData createMapperData() {
        return new MappingData();
    }
}
