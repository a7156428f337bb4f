/*
 * Holds a named image map and its areas. getXML writes them as one map element whose id and name
 * are the escaped name, followed by each area's own XML in list order.
 */
package com.solmeno.transform.svg;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper to hold list of objects with attached URL
 *
 */
public class SVGHyperlinkImageMap {

    private String name;
    private List<SVGHyperlinkImageMapArea> mapAreas;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Creates the list on first use, so this never returns null, even after setMapAreas(null);
     * addMapArea relies on that.
     */
    public List<SVGHyperlinkImageMapArea> getMapAreas() {
        if (mapAreas==null) {
            mapAreas = new ArrayList<SVGHyperlinkImageMapArea>();
        }
        return mapAreas;
    }

    public void addMapArea(SVGHyperlinkImageMapArea area) {
        getMapAreas().add(area);
    }

    /**
     * Keeps the given list itself, so later addMapArea calls add to the caller's list.
     */
    public void setMapAreas(List<SVGHyperlinkImageMapArea> mapAreas) {
        this.mapAreas = mapAreas;
    }

    public String getXML() {
        StringBuilder imXML = new StringBuilder();
        //Use double quotes for the attributes when the name contains a single quote or backtick.
        String escapedName = escapeAttribute(name);
        // The escaped name holds no raw quote either way. For example, a'b becomes a&#39;b and is
        // written in double quotes. A null name is written as the text null.
        if(name != null && (name.contains("'") || name.contains("`"))){
          imXML.append("<map id=\"" + escapedName + "\" name=\""+ escapedName + "\">");
        }
        else{
          imXML.append("<map id='" + escapedName + "' name='" + escapedName + "'>");
        }
        for (int imac=0;imac<getMapAreas().size();imac++) {
            SVGHyperlinkImageMapArea area = getMapAreas().get(imac);
            imXML.append(area.getXML());
        }
        imXML.append("</map>");

        return imXML.toString();
    }

    /**
     * Replaces the six characters that could end or break an attribute value; null is returned
     * unchanged.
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
