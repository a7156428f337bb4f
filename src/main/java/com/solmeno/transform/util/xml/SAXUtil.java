package com.solmeno.transform.util.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * SAX counterpart of DOMUtil.getDocumentBuilder(): the same hardening, DOCTYPE still allowed.
 */
public final class SAXUtil {

    private SAXUtil() {
    }

    /**
     * A new reader on every call. A parser configuration problem is reported as SAXException.
     */
    public static XMLReader getXMLReader() throws SAXException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setValidating(false);
            spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            return spf.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
