/*
 * Static helpers append SVG markup for one shape to a shared StringBuffer, reading geometry,
 * colours and flags from an untyped Hashtable. addStartGTag opens a g with translate and rotate
 * and may emit a gradient definition; addStyleFill or addShadowStyle then write attributes into an
 * element tag the caller has opened. The gradient id comes from shapeCount, so addStartGTag and
 * addStyleFill need the same count. Instance methods turn raw colour strings into #rrggbb form.
 */
package com.solmeno.transform.svg;

import java.awt.Color;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractShapeSVGBuilder implements SVGConstants {

    static Logger logger = LoggerFactory.getLogger(AbstractShapeSVGBuilder.class);

    /**
     * Add a 'g' tags to define the scale/translation of the objects given properties
     * Hashtable properties: height, width, x, y, rot, lineC, lineW, fillC, gradientOn
     * where x,y is the translated location of the object and
     * and rot is the angle of rotation about the center of the object.
     */
    protected static void addStartGTag(StringBuffer svg, Hashtable props, int shapeCount) {
        // Needs width, height, x and y as Double, rot as String and gradientOn as Boolean; a
        // missing key or a different type throws on cast or unboxing. The g stays open for the
        // caller to close.
        double width = (Double)props.get("width");
        double height = (Double)props.get("height");
        double x = (Double)props.get("x");
        double y = (Double)props.get("y");

        if (Double.isNaN(width) || Double.isInfinite(width)) width = 0;
        if (Double.isNaN(height) || Double.isInfinite(height)) height = 0;

        // A non-finite position moves the shape to -10000, while a non-finite size falls back to
        // zero.
        if (Double.isNaN(x) || Double.isInfinite(x)) x = -10000;
        if (Double.isNaN(y) || Double.isInfinite(y)) y = -10000;

        svg.append("<g transform='translate(" + x + "," + y +")");

        String rot = (String) props.get("rot");
        if (rot.equals("NaN"))
            rot = "0";
        // Rotation is about the shape's centre: width 100 and height 40 give rotate(r 50.0 20.0).
        svg.append(" rotate(" + escapeAttribute(rot) + " " + width/2 + " " + height/2 + ")'>");

        boolean hasGradient = (Boolean)props.get("gradientOn");
        if (hasGradient && !props.get("fillC").equals("none"))
            addGradientInfo(svg, props, shapeCount);
    }

    /**
     * Here we construct the stroke and fill style, using the gradient fill when it is enabled
     */
    protected static void addStyleFill(StringBuffer svg, Hashtable props, int shapeCount) {
        String lw = (String)props.get("lineW");
        if (lw.equals("NaN"))
            lw = "1";

        svg.append(" stroke=\"" + escapeAttribute((String) props.get("lineC")) + "\"");
        svg.append(" stroke-width=\"" + escapeAttribute(lw) + "\"");

        //Check for gradient used
        boolean hasGradient = (Boolean)props.get("gradientOn");
        // Same test as in addStartGTag, so the url points at the gradient that call defined with
        // the same shapeCount.
        if (hasGradient && !props.get("fillC").equals("none"))
            svg.append(" style=\"fill:url(#g"+shapeCount+")\"");

        else {
            //just fill
            svg.append(" fill=\"" + escapeAttribute((String) props.get("fillC")) + "\"");
        }
    }

    protected static void addShadowStyle(StringBuffer svg, Hashtable props) {
        String lw = (String)props.get("lineW");
        if (lw.equals("NaN"))
            lw = "1";
        svg.append(" stroke=\"#A8A8A8\"");
        // Shadows are grey at 0.6 opacity; the shadow of a filled shape has no outline, while an
        // unfilled one keeps the shape's line width.
        if (props.get("fillC").equals("none"))
            svg.append(" stroke-width=\"" + escapeAttribute(lw) + "\"");
        else
            svg.append(" stroke-width=\"0\"");

        svg.append(" stroke-opacity=\".6\"");
        if (!props.get("fillC").equals("none")) {
            svg.append(" fill-opacity=\".6\"");
            svg.append(" fill=\"#A8A8A8\"");
        }
        else {
            svg.append(" fill=\"none\"");
        }
        svg.append("/>");
    }

    protected static void addGradientInfo(StringBuffer svg, Hashtable props, int shapeCount) {
        svg.append("<defs>");

        //Check which angle this shape is facing
        double r = 0;
        String srot = (String) props.get("rot");
        if (srot.equals("NaN"))
            r = 0;
        else
            r = Double.parseDouble(srot)%360;

        // rot, reduced modulo 360, picks where the white end starts: 180 starts it below the
        // shape, 90 on the left, 270 on the right, and anything else, including 0 or a negative
        // remainder, above.
        if (r > 135  && r <= 225) {
            svg.append("<linearGradient id='g"+shapeCount+"' x1='50%' y1='150%' x2='50%' y2='0%'>");
        }
        else if (r > 45 && r <= 135) {
            svg.append("<linearGradient id='g"+shapeCount+"' x1='-50%' y1='50%' x2='100%' y2='50%'>");
        }
        else if (r > 225 && r <= 315) {
            svg.append("<linearGradient id='g"+shapeCount+"' x1='150%' y1='50%' x2='0%' y2='50%'>");
        }
        else {
            svg.append("<linearGradient id='g"+shapeCount+"' x1='50%' y1='-25%' x2='50%' y2='100%'>");
        }

        svg.append("<stop stop-color='white' offset='0%'/>");
        // The gradient runs from white at 0% to the fill colour at 100%.
        svg.append("<stop stop-color='" + escapeAttribute((String) props.get("fillC")) + "' offset='100%'/>");
        svg.append("</linearGradient>");
        svg.append("</defs>");
    }

    /**
     * Escapes the five XML special characters, so a value can sit in single- or double-quoted
     * attributes; null returns null.
     */
    private static String escapeAttribute(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    protected String getFillC(String rawFill) {
        if ( SVGUtil.isEmpty(rawFill) )
            return "#000000";

        String fillC = "";
        // "0xFF8800" becomes "#FF8800", with the digits not checked.
        if (rawFill.startsWith("0x"))
            fillC = "#" + rawFill.substring(2);

        else if (rawFill.equals("nofill"))
            fillC = "none";

        else {
            // Decimal RGB input: Color(int) keeps the low 24 bits, getRGB adds full alpha and the
            // mask drops it again, so "255" gives "ff", padded to "#0000ff". Non-numeric text
            // throws NumberFormatException.
            String hex = Integer.toHexString(new Color(Integer.parseInt(rawFill)).getRGB() & 0xffffff);

            while (hex.length() < 6)
                hex = "0" + hex;
            fillC = "#" + hex;
        }

        return fillC;
    }

    protected String getLineC(String rawLineColor) {
        String lineC = "";

        // Empty input and "0" give black directly; other values convert as in getFillC.
        if (SVGUtil.isEmpty(rawLineColor) || rawLineColor.equals("0"))
            lineC = "#000000";
        else if (rawLineColor.startsWith("0x"))
            lineC = "#" + rawLineColor.substring(2);
        else {
            String hex = Integer.toHexString(new Color(Integer.parseInt(rawLineColor)).getRGB() & 0xffffff);
            while (hex.length() < 6)
                hex = "0" + hex;
            lineC = "#" + hex;
        }
        return lineC;
    }

}
