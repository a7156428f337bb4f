/*
 * Builds an HTML image map from link elements that each supply shape, coords and href attributes.
 * create reads the links in document order and rescales their comma-separated coordinates by the
 * configured factor. It then renders them as area elements in a map named after the given name, or
 * returns an empty string when there are no links.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.util.xml.DOMUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ImageMapHandlerV2 implements ImageMapHandler {

    private static final Logger logger = LoggerFactory.getLogger(ImageMapHandlerV2.class);

    private Document document;
    private String name;
    /**
     * Multiplier applied to every coordinate; exactly 1.0 leaves coordinates untouched.
     */
    private float scale;

    public ImageMapHandlerV2(Document document, String name, float scale) {
        this.document = document;
        this.name = name;
        this.scale = scale;
    }

    @Override
    public String create() {
        List<Link> links = parse();
        transform(links);
        return build(links);
    }

    private List<Link> parse() {
        List<Link> links = new ArrayList<Link>();

        NodeList linkNodes = (NodeList)DOMUtil.executeXPath(document, "//link", XPathConstants.NODESET);
        logger.debug("linkNodes found=" + linkNodes.getLength());
        for (int i=0; i < linkNodes.getLength(); i++) {
            Element textElement = (Element)linkNodes.item(i);
            links.add(new Link(
                textElement.getAttribute("shape"),
                textElement.getAttribute("coords"),
                textElement.getAttribute("href")));
        }

        return links;
    }

    private void transform(List<Link> links) {
        // When scaling, coordinates must be comma-separated integers, or parseInt throws
        // NumberFormatException.
        if (scale != 1.0f) {
            for (Link link : links) {
                logger.debug("Original {}", link);
                String coordinateCSV = link.getCoords();
                String[] coordinateArray = coordinateCSV.split(",");

                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < coordinateArray.length; i++) {
                    String coordinateString = coordinateArray[i];
                    int coordinate = Integer.parseInt(coordinateString);
                    // Each value is rounded separately: with scale 0.5, coords 10,21,30 become
                    // 5,11,15 because 10.5 rounds up to 11.
                    coordinate = Math.round(coordinate * scale);

                    if (i != 0) {
                        sb.append(",");
                    }
                    sb.append(coordinate);
                }

                // The Link is updated in place, so build sees the scaled values through the same
                // list.
                link.setCoords(sb.toString());
                logger.debug("New {}", link);
            }
        }
    }

    protected String build(List<Link> links) {
        if (!links.isEmpty()) {
            StringBuilder sb = new StringBuilder("<map id=\"")
                .append(name).append("\" name=\"")
                .append(name).append("\">");

            for (Link link : links) {
                // Unlike ImageMapHandlerV1, every area attribute here is HTML-escaped.
                sb.append("<area ")
                    .append("shape=\"").append(StringEscapeUtils.escapeHtml4(link.getShape())).append("\" ")
                    .append("coords=\"").append(StringEscapeUtils.escapeHtml4(link.getCoords())).append("\" ")
                    .append("href=\"").append(StringEscapeUtils.escapeHtml4(link.getHref())).append("\" ")
                    .append("title=\"").append(StringEscapeUtils.escapeHtml4(link.getHref())).append("\"")
                .append("/>");
            }

            sb.append("</map>");
            return sb.toString();
        }
        return "";
    }

}
