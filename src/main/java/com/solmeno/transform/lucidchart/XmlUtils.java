/*
 * Parses XML strings into DOM Documents through one DocumentBuilder created when the class loads.
 * The builder comes from a factory set up to reject DOCTYPE declarations, skip external entities
 * and external DTD loading, and not expand entity references.
 */
package com.solmeno.transform.lucidchart;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {

    private static final DocumentBuilderFactory factory;
    private static DocumentBuilder builder;

    static {
        try {
            factory = DocumentBuilderFactory.newInstance();

            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // With DOCTYPE declarations disallowed, any input that contains one fails to parse
            // instead of declaring entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A setting the JAXP implementation rejects surfaces here and fails class
            // initialization, so stringToDocument cannot run with a partly configured builder.
            throw new RuntimeException(e);
        }
    }

    public static Document stringToDocument(String xmlString) throws SAXException, IOException, ParserConfigurationException {
        return builder.parse(new InputSource(new StringReader(xmlString)));
    }

}
