/*
 * Holds one image-map area's shape, coordinates and link, which getXML renders as a self-closing
 * area element for the enclosing map.
 */
package com.solmeno.transform.svg;

/**
 * Wrapper for individual Image Map Areas within the <map> section.
 *
 */
public class SVGHyperlinkImageMapArea {

    private String shape;
    private String coords;
    private String href;

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }
    public String getCoords() {
        return coords;
    }

    public void setCoords(String coords) {
        this.coords = coords;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Each value is escaped and single-quoted, so an href of a?x=1&y=2 is written with &amp; in
     * place of &. A null field appears as the text null.
     */
    public String getXML() {
        StringBuffer sb = new StringBuffer();

        sb.append("<area ");
        sb.append("shape='" + escapeAttribute(shape) + "' ");
        sb.append("coords='" + escapeAttribute(coords) + "' ");
        sb.append("href='" + escapeAttribute(href) + "' ");
        sb.append("/>");

        return sb.toString();
    }

    /**
     * Uses the same escaping as the map's helper; turning a single quote into &#39; stops a value
     * from closing its single-quoted attribute early.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '`': sb.append("&#96;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


}
