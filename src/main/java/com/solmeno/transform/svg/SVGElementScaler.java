/*
 * Turns one shape-library symbol into two SVG fragments as SAX streams it: a painted copy and a
 * grey shadow copy with the same geometry. The setters must be called before parsing, because
 * every startElement reads them to recolour and rescale. startDocument resets the buffers, and
 * each element below the symbol root is rewritten into both buffers. endDocument then marks the
 * result complete, so the two getters return wrapped fragments.
 */
package com.solmeno.transform.svg;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads one shape-library symbol ({@code <symbol id=.. viewBox="0 0 baseX baseY">...</symbol>})
 * by SAX and writes its content scaled from baseX x baseY to width x height, painted with the
 * object's fill, line colour and line width. The shadow copy has the same geometry in grey. The
 * output is a nested svg element, written only when the whole symbol was read.
 */
public class SVGElementScaler extends DefaultHandler {

    /**
     * Only these elements get a default fill and stroke plus a computed stroke-width; others, such
     * as g, keep just their own attributes.
     */
    private static final Set<String> SHAPE_ELEMENTS = new HashSet<String>(Arrays.asList(
            "rect", "circle", "ellipse", "line", "polyline", "polygon", "path"));

    private int shapeCount;
    private boolean gradientOn;
    private double width;
    private double height;
    private double baseX;
    private double baseY;
    private String lineC;
    private double lineW;
    private String fillC;

    private StringBuffer content = new StringBuffer();
    private StringBuffer shadowContent = new StringBuffer();
    /**
     * Nesting level of the current element; 1 is the symbol root, which is never copied.
     */
    private int depth;
    /**
     * Set only by endDocument, so a parse that stops with an exception leaves both getters
     * returning empty buffers.
     */
    private boolean complete;

    @Override
    public void startDocument() throws SAXException {
        content = new StringBuffer();
        shadowContent = new StringBuffer();
        depth = 0;
        complete = false;
    }

    @Override
    public void endDocument() throws SAXException {
        complete = true;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        depth++;
        if (depth == 1) {
            // the symbol element itself
            return;
        }
        // The viewBox stretches x and y separately, so the stroke is divided by the mean of the
        // two factors to keep its drawn width near lineW: width 200, height 100 and base 100 by
        // 100 give scale 1.5, so lineW 3 is written as 2.0.
        double scale = (baseX > 0 && baseY > 0) ? ((width / baseX) + (height / baseY)) / 2 : 1;
        // A zero scale, from zero width and height, leaves lineW undivided.
        String strokeWidth = String.valueOf(scale > 0 ? lineW / scale : lineW);
        // With gradients on, a filled shape points at the gradient whose id is g plus shapeCount,
        // e.g. url(#g7) for shape 7; a fill of none is never replaced.
        String fill = (gradientOn && !"none".equals(fillC)) ? "url(#g" + shapeCount + ")" : fillC;
        boolean shape = SHAPE_ELEMENTS.contains(qName);
        boolean hasFill = false;
        boolean hasStroke = false;
        StringBuffer e = new StringBuffer("<").append(qName);
        StringBuffer s = new StringBuffer("<").append(qName);
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            // The symbol's own colours are replaced by the object's, and only none survives, so
            // unfilled parts of the symbol stay unfilled.
            if (name.equals("fill")) {
                hasFill = true;
                boolean none = "none".equals(value);
                appendAttribute(e, name, none ? "none" : fill);
                appendAttribute(s, name, none || "none".equals(fillC) ? "none" : "#A8A8A8");
            } else if (name.equals("stroke")) {
                hasStroke = true;
                boolean none = "none".equals(value);
                appendAttribute(e, name, none ? "none" : lineC);
                appendAttribute(s, name, none ? "none" : "#A8A8A8");
            } else if (!name.equals("stroke-width")) {
                appendAttribute(e, name, value);
                if (!name.equals("id")) {
                    // ids stay unique in the document
                    appendAttribute(s, name, value);
                }
            }
        }
        if (shape) {
            if (!hasFill) {
                appendAttribute(e, "fill", fill);
                appendAttribute(s, "fill", "none".equals(fillC) ? "none" : "#A8A8A8");
            }
            if (!hasStroke) {
                appendAttribute(e, "stroke", lineC);
                appendAttribute(s, "stroke", "#A8A8A8");
            }
            appendAttribute(e, "stroke-width", strokeWidth);
            // A filled object's shadow has no outline, only the grey fill; an unfilled object's
            // shadow keeps a grey outline of the same width.
            appendAttribute(s, "stroke-width", "none".equals(fillC) ? strokeWidth : "0");
            appendAttribute(s, "stroke-opacity", ".6");
            appendAttribute(s, "fill-opacity", ".6");
        }
        content.append(e).append(">");
        shadowContent.append(s).append(">");
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The root's closing tag is skipped, just as its opening tag was.
        if (depth > 1) {
            content.append("</").append(qName).append(">");
            shadowContent.append("</").append(qName).append(">");
        }
        depth--;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (depth > 1) {
            // SAX hands over unescaped text, so it is escaped again before it is written.
            String text = SVGUtil.escape(new String(ch, start, length));
            content.append(text);
            shadowContent.append(text);
        }
    }

    private static void appendAttribute(StringBuffer sb, String name, String value) {
        sb.append(' ').append(name).append("='").append(SVGUtil.escape(value)).append('\'');
    }

    private StringBuffer wrap(StringBuffer inner) {
        StringBuffer sb = new StringBuffer();
        if (!complete) {
            return sb;
        }
        // The viewBox with preserveAspectRatio none maps baseX by baseY onto width by height, and
        // overflow visible keeps strokes on the edge from being clipped.
        sb.append("<svg x='0' y='0' width='").append(width).append("' height='").append(height)
          .append("' viewBox='0 0 ").append(baseX).append(' ').append(baseY)
          .append("' preserveAspectRatio='none' overflow='visible'>")
          .append(inner)
          .append("</svg>");
        return sb;
    }

    public StringBuffer getScaledSVG() {
        return wrap(content);
    }

    public StringBuffer getScaledSVGShadow() {
        return wrap(shadowContent);
    }

    public void setShapeCount(int shapeCount) {
        this.shapeCount = shapeCount;
    }

    public void setGradientOn(boolean gradientOn) {
        this.gradientOn = gradientOn;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public void setBaseX(double baseX) {
        this.baseX = baseX;
    }

    public void setBaseY(double baseY) {
        this.baseY = baseY;
    }

    public void setLineC(String lineC) {
        this.lineC = lineC;
    }

    public void setLineW(double lineW) {
        this.lineW = lineW;
    }

    public void setFillC(String fillC) {
        this.fillC = fillC;
    }
}
