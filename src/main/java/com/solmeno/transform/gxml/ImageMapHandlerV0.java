/*
 * Builds an HTML image map by streaming the stored XML through a SAX parser into an
 * ImageMapGenerator content handler, naming the map after the given name. create prepends an XML
 * declaration when one is missing, strips CDATA sections and filters the content before parsing.
 * IO and SAX failures are rethrown as the unchecked ImageMapException.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.util.xml.SAXUtil;
import com.solmeno.transform.util.xml.XmlUtil;

import java.io.IOException;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ImageMapHandlerV0 implements ImageMapHandler {

    private static final Logger logger = LoggerFactory.getLogger(ImageMapHandlerV0.class);

    private String xml;
    private String name;

    public ImageMapHandlerV0(String xml, String name) {
        this.xml = xml;
        this.name = name;
    }

    @Override
    public String create() {
        com.solmeno.transform.svg.ImageMapGenerator handler = new com.solmeno.transform.svg.ImageMapGenerator();
        handler.getHyperlinkImageMap().setName(name);

        // The declaration is added only when the text does not already begin with one. The field
        // is overwritten, so a second create call starts from the processed text.
        xml = XmlUtil.removeCDATA((xml.startsWith("<?xml") ? "" : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n") + xml);
        StringBuffer filteredContent = XmlUtil.getFilteredXMLContent(xml);

        try {
            logger.debug("Creating imageMap using com.solmeno.transform.gxml.ImageMapHandlerV0");

            XMLReader xmlReader = SAXUtil.getXMLReader();
            xmlReader.setContentHandler(handler);

            // The generator collects the map while the parse runs, so getXML is read only after
            // parse returns.
            xmlReader.parse(new InputSource(new StringReader(filteredContent.toString())));
            return handler.getHyperlinkImageMap().getXML();
        } catch (IOException e) {
            throw new ImageMapException(e);
        } catch (SAXException e) {
            throw new ImageMapException(e);
        }
    }

}
