package com.solmeno.transform.svg;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JLabel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base abstract class for XML to SVG Handler
 * Handles parsing and creation of the SVG elements.
 *
 */
public abstract class AbstractXMLToSVGHandler extends DefaultHandler implements SVGConstants {

    static Logger logger = LoggerFactory.getLogger(AbstractXMLToSVGHandler.class);

    protected ObjectSVGBean curObj;
    /**
     * Integer keys, so shapes are iterated in ascending key order.
     */
    protected TreeMap<Integer, StringBuffer> shapes = new TreeMap<Integer, StringBuffer>();/* shape bean */

    public StringBuffer svg = new StringBuffer();

    /**
     * For handling implementation of text for lines
     */
    protected StringBuffer curLineText;
    /**
     * Map that keeps track of all the text/fonts of this bean
     */
    protected Map<String, SVGTextMapping> mappings;
    /**
     * temporary buffer that builds up the text bean
     */
    protected StringBuffer textLine;
    /**
     * keeps track of what character we're on when building the text/fonts mappings
     */
    protected int curTextStart;
    /**
     * This value is set to index number of last text: 0,1,2....n
     */
    protected int _curPartText = 0;
    protected String _curPartTextVertPos = "middle";
    /**
     * Keeps track of all the formating within the text
     */
    protected String curFace = "Verdana";
    protected String curColor = "#000000";
    protected int avgFontSize;
    protected boolean isBold;
    protected boolean isUnderline;
    protected boolean isItalic;
    protected boolean isHyperlink;
    protected String currentTextHyperlinkUrl;
    protected Vector<SVGTextHyperlink> curLineHyperlinks;
    /**
     * Width of the current line of text
     */
    protected int currentLineTextWidth;

    /**
     * Keeps track of the tallest font in the current text
     */
    protected Vector<Integer> tallestFontVector;
    /**
     * Must be at least 0 before shape text arrives, because the font vectors are indexed with it.
     */
    protected int fontCount = -1;

    /*
    * For saving font sizes and colors of lines of text in a bean.
    */
    protected Vector<Integer> fontSizeVector;
    protected Vector<String> fontColorVector;
    protected Vector<String> fontFaceVector;

    /**
     * A closed FONT gives back its size, face and colour, so the text after it reads the entries
     * of the FONT around it.
     */
    protected void popFont() {
        if (fontSizeVector != null && !fontSizeVector.isEmpty()) {
            fontSizeVector.remove(fontSizeVector.size() - 1);
            fontColorVector.remove(fontColorVector.size() - 1);
            fontFaceVector.remove(fontFaceVector.size() - 1);
        }
        fontCount--;
    }


    /**
     * offset added to the max width of the text bean
     */
    protected int TEXT_MAX_WIDTH_OFFSET = 2;


    public String getSVG() {
        return svg.toString();
    }

    /**
     * return true if a font is known to be bundled in the exporter, else false
     * if false then disregard the font to elimiate the whitesquares.
     */
    protected boolean isValidFontFace(String face) {
        // Exact, case-sensitive match.
        return "Courier".equals(face) ||
                "Helvetica".equals(face) ||
                "Times New Roman".equals(face) ||
                "Times".equals(face) ||
                "Arial".equals(face) ||
                "Verdana".equals(face);
    }


    protected int computeTextWidth(String txt, String family, int style, int size) {

        // The JLabel only supplies FontMetrics; the result is in pixels for that font as the JVM
        // resolves it.
        JLabel jLabel = new JLabel();
        FontMetrics fontMetrics =
                jLabel.getFontMetrics(new Font(family, style, size));
        return fontMetrics.stringWidth(txt);
    }

    /**
     * Text handler for both labels and Lines
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text outside an object, or inside an invalid one, is dropped.
        if (curObj == null) {
            return;
        }

        if (curObj.isValid()) {
            if (curObj.isLine()) {
                createLineText(ch, start, length);
            } else {
                createShapeTextMappings(ch, start, length);
            }
        }
    }

    protected StringBuffer appendSVGText() {
        StringBuffer svgText = new StringBuffer();
        return svgText;
    }

    /**
     * Creates the text of a line, escaping each char in the buffer in SVG for output to the client
     */
    protected abstract void createLineText(char[] ch, int start, int length) throws SAXException;


    protected void createShapeTextMappings(char[] ch, int start, int length) throws SAXException {


        // Only the slice [start, start + length) of the array is used.
        String txt = new String(ch).substring(start, start + length);

        /*this is so that we don't create empty textMappings for whitespace between tspans and in between tags*/
        if (SVGUtil.isEmpty(txt)) {
            // A skipped run does not advance curTextStart.
            return;
        } else {

            // The mapping spans [curTextStart, curTextStart + length) and takes its face, size and
            // colour from the entries at fontCount.
            SVGTextMapping textMapping =
                    new SVGTextMapping(fontFaceVector.get(fontCount),
                            fontSizeVector.get(fontCount),
                            fontColorVector.get(fontCount),
                            curTextStart, curTextStart + txt.length());

            if (isBold) {
                // Style codes: 1 bold, 2 underline, 3 italic, 4 hyperlink; one mapping can carry
                // several.
                textMapping.addStyle("1");
            }
            if (isUnderline) {
                textMapping.addStyle("2");
            }
            if (isItalic) {
                textMapping.addStyle("3");
            }
            if (isHyperlink) {
                textMapping.addStyle("4");
                textMapping.setHyperlink(currentTextHyperlinkUrl);
            }

            String encodedString = "";

            //Escape components
            for (int i = start; i < start + length; ++i) {

                // Each char becomes its own hex reference; 'A' gives "&#x41;".
                int codePoint = ch[i];
                encodedString += ("&#x" + Integer.toHexString(codePoint).toUpperCase() + ";");

            }
            /*used later for parsing individual characters*/
            textLine.append(encodedString);

            // Keyed by start offset as a string, so a later run at the same offset replaces the
            // earlier mapping.
            mappings.put(String.valueOf(curTextStart), textMapping);

            // Offsets count source characters, not the longer escaped text appended to textLine.
            curTextStart += txt.length();
        }
    }
}
