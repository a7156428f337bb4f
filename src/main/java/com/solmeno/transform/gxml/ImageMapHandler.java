package com.solmeno.transform.gxml;

import com.solmeno.transform.svg.SVGHyperlinkImageMapArea;

/**
 * Builds the HTML image map of a GXML document.
 */
public interface ImageMapHandler {

    /** The map markup, or "" when the document has no links. */
    String create();

    /**
     * One area of the map as read from the document.
     */
    class Link extends SVGHyperlinkImageMapArea {

        public Link(String shape, String coords, String href) {
            setShape(shape);
            setCoords(coords);
            setHref(href);
        }

        @Override
        public String toString() {
            return "Link[shape=" + getShape() + ", coords=" + getCoords() + ", href=" + getHref() + "]";
        }
    }
}
