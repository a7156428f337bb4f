/*
 * Reads diagram XML from a stream and turns each page into an mxPage that wraps an mxGraph styled
 * with a bundled default stylesheet. load calls parseDocument, which accepts either a bare
 * mxGraphModel root as one page or an mxfile root whose diagram elements each become their own
 * document. A diagram either holds an mxGraphModel element directly or carries it as Base64,
 * raw-deflated, percent-encoded text. For directly held models the diagram's id and name are
 * copied onto the new root as pageId and pageName, which load reads back. Every parser built here
 * refuses DOCTYPE declarations and external entities.
 */
package com.solmeno.transform.drawio.mxgraph;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.drawio.XmlUtils;
import com.mxgraph.io.mxCodec;
import com.mxgraph.model.mxIGraphModel;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GraphLoader {
    /**
     * Shared report log; only decode failures in buildMxGraphModelDocument are written to it.
     */
    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    /**
     * Pages come back in the same order as the documents from parseDocument, which is document
     * order of the diagram elements.
     */
    public List<mxPage> load(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException, StackOverflowError {
        List<Document> mxGraphModelDocuments = parseDocument(inputStream);
        List<mxPage> mxPages = new ArrayList<>();
        for (int i = 0; i < mxGraphModelDocuments.size(); i++) {
            Document document = mxGraphModelDocuments.get(i);
            mxCodec codec = new mxCodec(document);
            mxIGraphModel model = (mxIGraphModel) codec.decode(document.getDocumentElement());
            // The stylesheet resource is read and decoded again for each page, so the pages do not
            // share one decoded stylesheet object.
            mxStylesheet stylesheet = loadDefaultStylesheet();
            mxGraph graph = new mxGraph(model, stylesheet);

            // getAttribute returns an empty string when an attribute is absent, such as on a bare
            // mxGraphModel root that has no pageName or pageId.
            mxPages.add(new mxPage(graph,
                    document.getDocumentElement().getAttribute("pageName"),
                    document.getDocumentElement().getAttribute("pageId")
            ));
        }
        return mxPages;
    }

    /**
     * If the resource is not on the classpath, getResourceAsStream returns null and the Scanner
     * constructor throws a NullPointerException rather than an IOException.
     */
    protected static mxStylesheet loadDefaultStylesheet() throws IOException {
        try (InputStream stream = GraphLoader.class.getClassLoader().getResourceAsStream("mxStylesheets/default.xml")) {
            try (Scanner scanner = new Scanner(stream)) {
                // The \A delimiter matches only at the start of input, so next() returns the whole
                // resource as one token; an empty resource falls back to "".
                scanner.useDelimiter("\\A");
                String xml = scanner.hasNext() ? scanner.next() : "";
                Document document = mxXmlUtils.parseXml(xml);
                mxCodec codec = new mxCodec(document);
                return (mxStylesheet) codec.decode(document.getDocumentElement());
            }
        }
    }

    // Parses input document and splits XML document into multiple documents with mxGraphModel per file.
    private static List<Document> parseDocument(InputStream inputStream) throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilder builder = getDocumentFactory();
        Document inputDoc = builder.parse(inputStream);
        // normalize merges adjacent text nodes, so a diagram's encoded payload is read later as
        // one text value.
        inputDoc.getDocumentElement().normalize();

        Element rootElement = inputDoc.getDocumentElement();
        String rootElementName = rootElement.getNodeName();

        List<Document> mxGraphModelDocuments = new ArrayList<>();

        if ("mxGraphModel".equals(rootElementName)) {
            mxGraphModelDocuments.add(inputDoc);
            return mxGraphModelDocuments;
        } else if ("mxfile".equals(rootElementName)) {
            // getElementsByTagName searches all descendants, so diagram elements nested at any
            // depth are also turned into pages.
            NodeList diagramElements = rootElement.getElementsByTagName("diagram");
            for (int i = 0; i < diagramElements.getLength(); i++) {
                Element diagramElement = (Element) diagramElements.item(i);
                mxGraphModelDocuments.add(buildMxGraphModelDocument(diagramElement));
            }
            return mxGraphModelDocuments;
        } else {
            // Any other root, including a namespaced or differently cased name, stops the whole
            // load with an unchecked exception.
            throw new RuntimeException("Unexpected root element name");
        }
    }

    /**
     * Each call builds a new factory and parser, so no parser state carries over between the main
     * document and per-page documents.
     */
    private static DocumentBuilder getDocumentFactory() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // With this feature set, any DOCTYPE in the input makes parsing fail with a SAXException
        // before entities could be resolved.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder;
    }

    private static Document buildMxGraphModelDocument(Element diagramElement) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilder builder = getDocumentFactory();

        NodeList mxGraphModelElements = diagramElement.getElementsByTagName("mxGraphModel");
        if (mxGraphModelElements.getLength() > 0) {
            Document resultDoc = builder.newDocument();

            // Only the first mxGraphModel under the diagram is used. It is deep-cloned and adopted
            // so it belongs to resultDoc; appending a node owned by another document would throw a
            // DOM WRONG_DOCUMENT_ERR.
            Node element = mxGraphModelElements.item(0).cloneNode(true);
            resultDoc.adoptNode(element);
            resultDoc.appendChild(element);
            resultDoc.getDocumentElement().setAttribute("pageId", diagramElement.getAttribute("id"));
            resultDoc.getDocumentElement().setAttribute("pageName", diagramElement.getAttribute("name"));

            return resultDoc;
        }

        // With no inline model, the diagram's whole text content is treated as the encoded page.
        // The basic Base64 decoder rejects any whitespace or line breaks, which ends in the catch
        // below.
        String encodedData = diagramElement.getTextContent();
        try {
            byte[] compressedData = Base64.getDecoder().decode(encodedData);
            byte[] buffer = new byte[0x1000];
            StringBuffer escapedStringBuffer = new StringBuffer();

            // Inflater(true) reads raw deflate data with no zlib header or checksum.
            try (InflaterInputStream iis = new InflaterInputStream(new ByteArrayInputStream(compressedData), new Inflater(true))) {
                // After the end of the compressed data, InflaterInputStream.available() returns 0,
                // which ends the loop; the len check covers a read that yields nothing.
                while (iis.available() != 0) {
                    int len = iis.read(buffer, 0, buffer.length);
                    if (len <= 0) {
                        break;
                    }
                    // Each chunk of up to 4096 bytes is turned into text with the platform default
                    // charset before percent-decoding.
                    escapedStringBuffer.append(new String(buffer, 0, len));
                }
            }

            String documentString = decodeURIComponent(escapedStringBuffer.toString());

            return XmlUtils.stringToDocument(documentString);
        } catch (Exception exception) {
            batchConverterLogHandler.addReportMessage("Error while building MxGraphModelDocument: " + exception);
            throw new RuntimeException(exception);
        }
    }

    private static String decodeURIComponent(String input) throws UnsupportedEncodingException {
        // URLDecoder turns '+' into a space, which decodeURIComponent does not, so '+' is escaped
        // first: "a+b%20c" becomes "a%2Bb%20c" and then "a+b c".
        return URLDecoder.decode(input.replace("+", "%2B"), "UTF-8");
    }

}
