/*
 * Parses XML text into a DOM Document through one DocumentBuilder, which is built once when the
 * class loads from a factory set up with secure processing, no entity-reference expansion,
 * external general and parameter entities turned off, no external DTD loading and DOCTYPE
 * declarations rejected. Every call to stringToDocument reuses that one builder. If the factory
 * cannot be configured, the error is written to the batch report and class loading fails.
 */
package com.solmeno.transform.drawio;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;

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

    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    static {
        try {
            factory = DocumentBuilderFactory.newInstance();
            //Secure Processing
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            //disable external entity expansion
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            //disable DTDs for external fetching
            factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            //disallow entity declaration in prologue
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            // The builder is created once and shared by every call, so the settings above apply to
            // each parse.
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            batchConverterLogHandler.addReportMessage("Exception occurred while parsing configuration " + e);
            throw new RuntimeException(e);
        }
    }

    public static Document stringToDocument(String xmlString)
            throws SAXException, IOException, ParserConfigurationException {
        // Malformed XML or a DOCTYPE in the input ends in a SAXException from parse.
        return builder.parse(new InputSource(new StringReader(xmlString)));
    }
}
