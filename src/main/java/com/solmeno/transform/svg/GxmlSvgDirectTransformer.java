/*
 * Converts a Solmeno XML stream into SVG bytes. The input is read once into UTF-8 bytes and used
 * twice. It is unmarshalled into a SolmenoDocument to hand the embedded resources to the
 * SVGFactory, and as text with CDATA removed and filtered it is SAX-parsed through PageObjFilter
 * into XMLToSVGHandler. Failures while reading, unmarshalling or parsing become ImportException,
 * and only writing the finished SVG becomes ExportException.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.DirectTransformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.gxml.document.v2.SolmenoDocument;
import com.solmeno.transform.gxml.v2.GxmlUtil;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.jaxb.MarshalUtils;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.xml.SAXUtil;
import com.solmeno.transform.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Renders Solmeno XML as SVG: the pageObj part of the document is streamed through
 * XMLToSVGHandler with an SVGFactory that knows the document's embedded resources.
 */
public class GxmlSvgDirectTransformer implements DirectTransformer {

    public static final MimeType INPUT_MIME_TYPE = MimeType.SOLMENO_XML;
    public static final MimeType OUTPUT_MIME_TYPE = MimeType.IMAGE_SVG;

    @Override
    public MimeType getInputMimeType() {
        return INPUT_MIME_TYPE;
    }

    @Override
    public MimeType getOutputMimeType() {
        return OUTPUT_MIME_TYPE;
    }

    @Override
    public void transform(InputStream input, OutputStream output, TransformerOptions options) throws ImportException, ExportException {
        XMLToSVGHandler handler;
        try {
            // Buffered because the stream can be consumed only once, while both the unmarshaller
            // and the SAX parse need the whole input.
            byte[] bytes = IOUtils.toByteArray(MarshalUtils.toUTF8(input));

            // the image shapes draw the document's embedded resources
            SolmenoDocument document = GxmlUtil.getMarshaller(options).unmarshal(new ByteArrayInputStream(bytes));
            SVGFactory svgFactory = new SVGFactory();
            // Must be set before parsing starts, since the handler draws through this factory.
            svgFactory.setEmbeddedResources(GxmlUtil.generateEmbeddedResourceMap(document.getEmbeddedResources()));

            // the label HTML kept in CDATA becomes elements the handler reads
            StringBuffer content = XmlUtil.getFilteredXMLContent(XmlUtil.removeCDATA(new String(bytes, StandardCharsets.UTF_8)));

            handler = new XMLToSVGHandler(svgFactory);
            // The filter sits between the parser and the handler, so the handler receives only
            // events at or inside pageObj.
            XMLReader reader = new PageObjFilter(SAXUtil.getXMLReader());
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(content.toString())));
        } catch (Exception e) {
            // Catching Exception also wraps runtime failures thrown by the handler during parsing.
            throw new ImportException("Could not render the gxml document as svg", e);
        }
        try {
            // Reached only when the try block finished, so handler is assigned here.
            output.write(handler.getSVG().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ExportException("Could not write the svg document", e);
        }
    }

    /**
     * Passes on only the pageObj element and what it holds; the rest of the document (embedded
     * resource data, log) is not drawing content.
     */
    private static class PageObjFilter extends XMLFilterImpl {
        /**
         * Counts open elements at or inside pageObj. Zero means the parser is outside it.
         */
        private int depth;

        /**
         * Document-level events such as startDocument are not overridden, so XMLFilterImpl still
         * forwards them to the handler.
         */
        PageObjFilter(XMLReader parent) {
            super(parent);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // Example: <doc><pageObj><o/></pageObj><log/></doc>. doc is dropped, pageObj raises
            // depth to 1, o to 2, and log is dropped after depth returns to 0. A later pageObj
            // elsewhere would pass again.
            if (depth > 0 || qName.equals("pageObj")) {
                depth++;
                super.startElement(uri, localName, qName, atts);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            // Only elements that were passed on are closed, so the handler always sees balanced
            // start and end events.
            if (depth > 0) {
                depth--;
                super.endElement(uri, localName, qName);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            // Text outside pageObj is dropped.
            if (depth > 0) {
                super.characters(ch, start, length);
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
            if (depth > 0) {
                super.ignorableWhitespace(ch, start, length);
            }
        }
    }
}
