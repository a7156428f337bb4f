/*
 * JAXB registry that creates the LibraryData root object.
 */
package com.solmeno.transform.diagram.library.data;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
    public LibraryData createLibraryData() {
        return new LibraryData();
    }
}
