/*
 * Builds an HTML image map from text elements whose linkMap attribute lists semicolon-separated
 * rectangle coordinates. parse pairs the i-th coordinate set with the i-th anchor href in that
 * element's text content. build renders the pairs as area elements inside a map named after the
 * given name, or returns an empty string when no links are found.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageMapHandlerV1 implements ImageMapHandler {

    private static final Logger logger = LoggerFactory.getLogger(ImageMapHandlerV1.class);

    private String name;
    private Document document;

    public ImageMapHandlerV1(Document document, String name) {
        this.document = document;
        this.name = name;
    }

    @Override
    public String create() {
        List<Link> links = parse(document);
        return build(name, links);
    }

    private List<Link> parse(Document document) {
        List<Link> links = new ArrayList<Link>();

        NodeList textNodes = (NodeList)DOMUtil.executeXPath(document, "//text", XPathConstants.NODESET);
        logger.debug("textNodes found=" + textNodes.getLength());
        for (int i=0; i < textNodes.getLength(); i++) {
            Element textElement = (Element)textNodes.item(i);
            String linkMapAttribute = textElement.getAttribute("linkMap");
            logger.debug("linkMap=" + linkMapAttribute);

            // Text elements without linkMap contribute no links.
            if (StringUtils.isNotEmpty(linkMapAttribute)) {
                String[] linkCoords = linkMapAttribute.split(";");

                String textContent = textElement.getTextContent();
                List<String> urls = new ArrayList<String>();

                logger.debug("textContent=" + textContent);
                parse(textContent, urls);
                // Coordinates and hrefs are matched by position, so a count mismatch fails the
                // whole create call: for example, linkMap 1,2,3,4;5,6,7,8 with only one anchor
                // throws.
                if (linkCoords.length != urls.size()) {
                    throw new ImageMapException(
                       "Length of coordinates=" + linkCoords.length
                        + " doesn't match the number of anchors found=" + urls.size());
                }

                for (int j=0; j < linkCoords.length; j++) {
                    links.add(new Link("rect", linkCoords[j], urls.get(j)));
                }
            }
        }

        return links;
    }

    /**
     * Collects the href values of the anchors in the fragment.
     */
    private void parse(String htmlFragment, List<String> urls) {
        // Matches only the exact uppercase text <A HREF=" and recurses on the rest after each
        // closing quote; for example, <A HREF="a">x</A><A HREF="b"> yields a, then b.
        int beginIndex = htmlFragment.indexOf("<A HREF=\"");
        if (beginIndex == -1) { return; }

        int endIndex = htmlFragment.indexOf("\"", beginIndex + "<A HREF=\"".length());

        String url = htmlFragment.substring(beginIndex + "<A HREF=\"".length(), endIndex);
        urls.add(url);

        parse(htmlFragment.substring(endIndex), urls);
    }

    protected String build(String name, List<Link> links) {
        if (!links.isEmpty()) {
            StringBuilder sb = new StringBuilder("<map id=\"")
                .append(name).append("\" name=\"")
                .append(name).append("\">");

            for (Link link : links) {
                // Only coords is HTML-escaped here; shape is always rect, and the href is written
                // as found and reused as the title.
                sb.append("<area ")
                    .append("shape=\"").append(link.getShape()).append("\" ")
                    .append("coords=\"").append(StringEscapeUtils.escapeHtml4(link.getCoords())).append("\" ")
                    .append("href=\"").append(link.getHref()).append("\" ")
                    .append("title=\"").append(link.getHref()).append("\"")
                .append("/>");
            }
            sb.append("</map>");
            return sb.toString();
        }
        return "";
    }

}
