package com.solmeno.transform.util.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DOMUtil {
    private static final Logger logger = LoggerFactory.getLogger(DOMUtil.class);

    /**
     * Because builders are namespace-aware, an unprefixed name in this path matches only object
     * elements that have no namespace.
     */
    public static final String XPATH_IMAGE_NODES = "//object[@class='SolmenoImageShape']";

    public static Document createDocument() {
        DocumentBuilder db = getDocumentBuilder();
        return db.newDocument();
    }

    public static String toString(Node node, boolean omitXmlDeclaration) {
        StringWriter sw = new StringWriter();
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // With indenting off, existing whitespace text nodes are written as they are.
            t.setOutputProperty(OutputKeys.INDENT, "no");
            if(omitXmlDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.transform(new DOMSource(node), new StreamResult(sw));
        }
        catch (TransformerException te) {
            throw new XmlException(te);
        }
        return sw.toString();
    }

    /**
     * Writes to the caller's stream and leaves it open; closing it is the caller's job.
     */
    public static void toOutput(Node node, OutputStream os, boolean omitXmlDeclaration) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "no");
            if(omitXmlDeclaration) {
                t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            }
            t.transform(new DOMSource(node), new StreamResult(os));
        }
        catch (TransformerException te) {
            throw new XmlException(te);
        }
    }

    /**
     * Closes the stream in the finally block whether or not parsing succeeds, so callers must not
     * reuse it; an IOException from close is also wrapped in XmlException.
     */
    public static Document toDocument(InputStream is) {
        try {
            try {
                DocumentBuilder db = getDocumentBuilder();
                logger.debug("Parsing...");
                Document doc = db.parse(is);
                logger.debug("Done parsing");
                // normalize merges adjacent text nodes and drops empty ones below the root, so
                // XPath and text reads see one text node per run.
                doc.getDocumentElement().normalize();
                return doc;
            } finally {
                if(is!=null) {
                    is.close();
                }
            }
        } catch (IOException | SAXException e) {
            throw new XmlException(e);
        }
    }

    public static Document toDocument(String xml) {
        logger.debug("Removing control characters");
        // Tab, CR and LF are legal XML whitespace, so they are kept.
        String cleanedXml = xml.replaceAll("[\\p{Cntrl}&&[^\\t\\n\\r]]", "");

        try {
            // The text is passed as UTF-8 bytes, the XML default, so a declaration naming another
            // encoding would not match the bytes.
            return toDocument(new ByteArrayInputStream(cleanedXml.getBytes("UTF-8")));
        }
        catch(UnsupportedEncodingException e) {
            throw new XmlException(e);
        }
    }

    public static Object executeXPath(Node node, String xPath, QName returnType) {
        // Without a namespace context, prefixed names in the expression cannot be resolved.
        return executeXPath(node, xPath, returnType, null);
    }

    public static Object executeXPath(Node node, String xPath, QName returnType, NamespaceContext ns) {
        XPathFactory factory = XPathFactory.newInstance();
        return executeXPath(factory, node, xPath, returnType, ns);
    }

    private static Object executeXPath(XPathFactory factory, Node node, String xPath, QName returnType, NamespaceContext ns) {
        try {
            XPath xpath = factory.newXPath();
            if(ns!=null) {
                xpath.setNamespaceContext(ns);
            }
            XPathExpression expr = xpath.compile(xPath);
            // returnType is one of the XPathConstants names such as NODESET or STRING, and the
            // caller casts the Object to match; the expression is compiled afresh on every call.
            return expr.evaluate(node, returnType);
        }
        catch(XPathExpressionException e) {
            throw new XmlException("Your xpath expression is wrong!", e);
        }
    }

    public static DocumentBuilder getDocumentBuilder() {
        try {
            logger.debug("Instantiating dbf with default values");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

            dbf.setValidating(false);
            dbf.setNamespaceAware(true);
            dbf.setExpandEntityReferences(false);

            // Secure processing makes the parser enforce its processing limits, such as caps on
            // entity expansion.
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);

            // Turning off external general and parameter entities, and below the external DTD
            // load, keeps parsing from reading outside resources named in the document.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);

            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            logger.debug("Instantiating db");
            return dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new XmlException(e);
        }
    }
}
