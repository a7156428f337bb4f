/*
 * Holds line options read from SAX attributes: a border-line flag, the inner colour for bordered
 * lines (white by default), and start and end gaps (0 by default) that the line builder uses to
 * pull line ends back.
 */
package com.solmeno.transform.svg.styles;

import com.solmeno.transform.svg.SVGUtil;

import org.xml.sax.Attributes;

public class SolmenoLineStyle implements SolmenoObjectStyle {

    private boolean isBorderLine;
    private String borderedInnerColor = "#FFFFFF";
    private double endGap;
    private double startGap;

    public boolean isBorderLine() {
        return isBorderLine;
    }

    public String getBorderedInnerColor() {
        return borderedInnerColor;
    }

    public double getEndGap() {
        return endGap;
    }

    public double getStartGap() {
        return startGap;
    }

    public void populate(Attributes attrs) {
        // Only the exact string 'true' enables the flag, and it is reset on every call; the other
        // fields keep earlier values when their attribute is empty.
        isBorderLine = "true".equals(attrs.getValue("borderLine"));
        if (!SVGUtil.isEmpty(attrs.getValue("borderedInnerColor"))) {
            borderedInnerColor = SVGUtil.getHexColor(attrs.getValue("borderedInnerColor"));
        }
        if (!SVGUtil.isEmpty(attrs.getValue("endGap"))) {
            endGap = Double.parseDouble(attrs.getValue("endGap"));
        }
        if (!SVGUtil.isEmpty(attrs.getValue("startGap"))) {
            startGap = Double.parseDouble(attrs.getValue("startGap"));
        }
    }
}
