/*
 * Serializes a JAXB object to XML in two stages: the inherited JAXB marshaller first fills an
 * empty DOM Document, then a JAXP identity Transformer writes that DOM as UTF-8, wrapping the text
 * of the elements named through addCDataNode in CDATA sections. Reading is inherited unchanged.
 * Node names must be added before marshal runs, because each call builds a fresh Transformer from
 * the list as it stands at that moment.
 */
package com.solmeno.transform.jaxb;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class JaxbXmlCdataMarshaller<T> extends JaxbXmlMarshaller<T> {

    /**
     * Element names handed to the transformer as one space-separated list.
     */
    private final List<String> cdataNodes = new ArrayList<String>();
    private static final String IDENT_LENGTH = "3";

    public JaxbXmlCdataMarshaller(Class<T> rootClass, String... packages) {
        super(rootClass, packages);
    }

    public JaxbXmlCdataMarshaller(ClassLoader classLoader, Class<T> rootClass, String... packages) {
        super(classLoader, rootClass, packages);
    }

    /**
     * Add a node name to convert nested PCDATA into CDATA
     */
    public void addCDataNode(String name) {
        cdataNodes.add(name);
    }

    @Override
    public void marshal(T xmlObject, OutputStream outputStream) throws Exception {

        // UTF-8, the encoding the serializer declares.
        OutputStreamWriter writer = new OutputStreamWriter(outputStream, java.nio.charset.StandardCharsets.UTF_8);
        // The superclass's marshaller, from its package context, so the extra packages and the
        // class loader apply here too. The transformer below does the indenting.
        Document document = createDocument();
        javax.xml.bind.Marshaller marshaller = getMarshaller();
        // Marshalling into the Document rather than the stream lets the transformer decide CDATA
        // wrapping and indentation.
        marshaller.marshal(xmlObject, document);

        createTransformer().transform(new DOMSource(document), new StreamResult(writer));
        // Flush pushes the buffered characters to the stream; the stream itself is left open for
        // the caller.
        writer.flush();
    }

    private Document createDocument() throws ParserConfigurationException {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        return builderFactory.newDocumentBuilder().newDocument();
    }

    private Transformer createTransformer() throws TransformerFactoryConfigurationError, TransformerConfigurationException {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, isFormattedOutput() ? "yes" : "no");
        // Writes standalone='yes' into the XML declaration.
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        transformer.setOutputProperty(OutputKeys.CDATA_SECTION_ELEMENTS, StringUtils.join(cdataNodes, " "));
        // Extension property that sets the indent width to three spaces; it only matters when
        // INDENT is yes.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", IDENT_LENGTH);
        return transformer;
    }

}
