/*
 * Reads a SAX stream of diagram objects and their rich-text paragraphs and builds an image map of
 * rectangular hyperlink areas, writing no SVG of its own. startElement creates one ObjectSVGBean
 * per object or symbol, normalises its position and size, and resets the per-paragraph buffers.
 * createLineText measures each run of text it receives and records link rectangles relative to the
 * line. At the end of a paragraph the line is stored or wrapped, and at the end of a text element
 * appendSVGText turns every recorded link into an absolute rect area. State lives in inherited
 * fields shared by these callbacks, so an object element must open before its text, P and inline
 * elements.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.svg.line.OrthoLineSVGBuilder;
import com.solmeno.transform.svg.line.QuadraticCurveLineSVGBuilder;
import com.solmeno.transform.svg.line.StraightLineSVGBuilder;
import com.solmeno.transform.utils.Sanitizer;

import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ImageMapGenerator extends AbstractXMLToSVGHandler {

    static Logger logger = LoggerFactory.getLogger(ImageMapGenerator.class);

    /**
     * 1-based count of text elements seen inside the current multi-part object; appendSVGText
     * subtracts one from it to pick that part's dimensions. It is reset to 0 at each object or
     * symbol.
     */
    private int _curPartText = 0;
    /**
     * tvp attribute of the latest multi-part text element; only the value "top" changes how
     * appendSVGText places links.
     */
    private String _curPartTextVertPos = "middle";

    private SVGHyperlinkImageMap hyperlinkImageMap;

    /**
     * Created lazily on first use and shared by all objects in the stream, so every area added by
     * appendSVGText collects in one map.
     */
    public SVGHyperlinkImageMap getHyperlinkImageMap() {
        if (hyperlinkImageMap == null)
            hyperlinkImageMap = new SVGHyperlinkImageMap();

        return hyperlinkImageMap;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {

        // Objects take their type from the class attribute, and every symbol is typed SVG_SHAPE2;
        // a missing class, order, x or y attribute makes the parsing below throw.
        if (qName.equals("object") || qName.equals("symbol")) {
            curObj = new ObjectSVGBean();
            _curPartText = 0;
            if (qName.equals("object")) {
                curObj.setType(attributes.getValue("class").trim());
            } else {
                curObj.setType(SVGConstants.SVG_SHAPE2);
            }
            curObj.setIndex(Integer.parseInt(attributes.getValue("order")));
            String type = curObj.getType();
            double x;
            double y;
            // object coordinates carry a fixed offset that symbols do not
            if (qName.equals("object")) {
                x = Double.parseDouble(attributes.getValue("x")) - SVGConstants.XOFF;
                y = Double.parseDouble(attributes.getValue("y")) - SVGConstants.YOFF;
            } else {
                x = Double.parseDouble(attributes.getValue("x"));
                y = Double.parseDouble(attributes.getValue("y"));
            }

            // Straight, ortho and quadratic curve lines keep their path and get no width, height
            // or half-size shift.
            if (type.equals(SVGConstants.STRAIGHT_LINE) || type.equals(SVGConstants.ORTHO_LINE)
                || type.equals(SVGConstants.QUADRATIC_CURVE_LINE)) {
                curObj.setIsLine(true);
                curObj.setLinePath(attributes.getValue("path"));
            } else {
                // Non-line objects must carry width and height, because parseDouble throws on a
                // missing attribute.
                double width = Double.parseDouble(attributes.getValue("width"));
                double height = Double.parseDouble(attributes.getValue("height"));

                if (type.equals(SVGConstants.SVG_MULTIPART_SHAPE)) {
                    //multi-part SVG shapes need to populate ObjectSVGBean with parts stuff
                    SolmenoSVGShapeBuilder.getInstance().createMultiPartSVGShape(svg, attributes, 0, curObj);
                }

                // Only NaN is caught here; an infinite size passes through and is handled by the
                // later check on x and y.
                if (("" + width).equals("NaN")) {
                    width = 0;
                }
                if (("" + height).equals("NaN")) {
                    height = 0;
                }

                // Incoming coordinates are the object's center, and shifting by half the size
                // gives the top-left corner. Example: an object with x 139 and width 40 gives 139
                // - 39 - 20 = 80.
                x -= width / 2;
                y -= height / 2;

                String textVertPos = attributes.getValue("text-vertical-pos");
                String textHorizPos = attributes.getValue("text-horizontal-pos");

                // Either position may be null here; the bean's getters then fall back to middle
                // and center.
                curObj.setTextVerticalPos(textVertPos);
                curObj.setTextHorizontalPos(textHorizPos);

                curObj.setWidth(width);
                curObj.setHeight(height);
            }
            // Any non-finite coordinate, for example one produced by an infinite width, is
            // replaced with -10000 so the stored position is a finite number.
            if (Double.isNaN(x) || Double.isInfinite(x)) {
                x = -10000;
            }
            if (Double.isNaN(y) || Double.isInfinite(y)) {
                y = -10000;
            }
            curObj.setX(x);
            curObj.setY(y);
        } else if (qName.equals("text")) {
            // Text of an object marked invalid is ignored here and also in appendSVGText.
            if (curObj.isValid()) {
                // Restarted for each text element; appendSVGText reads it for line spacing and
                // vertical offsets.
                tallestFontVector = new Vector<Integer>();
                if (curObj.getType().equals(SVGConstants.SVG_MULTIPART_SHAPE)) {
                    // Each text element of a multi-part object belongs to the next part, so the
                    // counter steps to that part's index.
                    _curPartText++;
                    _curPartTextVertPos = attributes.getValue("tvp");
                } else if (curObj.isLine()) {
                    // For line labels, tw gives the label width and defaults to 0 when absent; the
                    // builder matching the line type then sets up the text transform.
                    String tw = attributes.getValue("tw");
                    if (tw != null) {
                        curObj.setTextWidth(Double.parseDouble(tw));
                    } else {
                        curObj.setTextWidth(0d);
                    }
                    if (curObj.getType().equals(SVGConstants.STRAIGHT_LINE)) {
                        StraightLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
                    } else if (curObj.getType().equals(SVGConstants.QUADRATIC_CURVE_LINE)) {
                        QuadraticCurveLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
                    } else {
                        OrthoLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
                    }
                }
            }
        } else if (qName.equals("P")) {
            // Each paragraph starts with empty text buffers, link list, width counter and font
            // stacks. Its ALIGN overwrites the object's alignment, so appendSVGText sees the last
            // paragraph's alignment.
            mappings = new HashMap();
            textLine = new StringBuffer();
            curLineText = new StringBuffer();
            curLineHyperlinks = new Vector<SVGTextHyperlink>();
            currentLineTextWidth = 0;
            curTextStart = 0;
            curObj.setTextAlign(attributes.getValue("ALIGN"));
            fontSizeVector = new Vector<Integer>();
            fontColorVector = new Vector<String>();
            fontFaceVector = new Vector<String>();
        } else if (qName.equals("FONT")) {
            // Attributes missing from a FONT element keep the previous size, face or colour, and a
            // face that fails isValidFontFace is ignored; the resulting values are pushed so that
            // nested runs inherit them.
            if (attributes.getValue("SIZE") != null) {
                avgFontSize = Integer.parseInt(attributes.getValue("SIZE"));
            }
            if (attributes.getValue("FACE") != null && isValidFontFace(attributes.getValue("FACE"))) {
                curFace = attributes.getValue("FACE");
            }
            if (attributes.getValue("COLOR") != null) {
                curColor = attributes.getValue("COLOR");
            }
            fontSizeVector.add(avgFontSize);
            fontColorVector.add(curColor);
            fontFaceVector.add(curFace);
            fontCount++;
        } else if (qName.equals("B")) {
            isBold = true;
        } else if (qName.equals("U")) {
            isUnderline = true;
        } else if (qName.equals("I")) {
            isItalic = true;
        } else if (qName.equals("A")) {
            curObj.setHasHyperlinks(true);
            isHyperlink = true;
            // The target is sanitized on entry, and this same value is written into the SVG anchor
            // and copied into the image map.
            currentTextHyperlinkUrl = Sanitizer.sanitizeUrl(attributes.getValue("HREF"));
            logger.debug("Got an anchor tag, href: " + currentTextHyperlinkUrl);
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        if (qName.equals("text")) {
            // The text element's lines are complete at this point, so link areas for the object's
            // whole text are computed now.
            appendSVGText();

        } else if (qName.equals("P")) {
            // Line labels keep each paragraph as one unwrapped line with its links and measured
            // width, while shape paragraphs are wrapped to fit.
            if (curObj.isLine()) {
                curObj.getLines().add(curLineText.toString());
                curObj.addHyperlinksPerLine(curLineHyperlinks);
                curObj.addTextLineWidths(currentLineTextWidth);
            } else {
                SVGTextWrapper tw = new SVGTextWrapper();
                // The limit is the shape width less TEXT_MAX_WIDTH_OFFSET. Text placed right,
                // rightflush or below gets 10000 instead. Otherwise the limit never drops under
                // one average font size: a result of 5 with avgFontSize 12 becomes 12.
                int maxWidth = (int) (curObj.getWidth() - TEXT_MAX_WIDTH_OFFSET);
                if (curObj.getTextHorizontalPos().equals("right")
                    || curObj.getTextHorizontalPos().equals("rightflush")
                    || curObj.getTextVerticalPos().equals("below")) {
                    maxWidth = 10000;
                } else if (maxWidth < avgFontSize) {
                    maxWidth = avgFontSize;
                }
                tw.wrapText(textLine.toString(), maxWidth, mappings, curObj, tallestFontVector);
            }

        } else if (qName.equals("FONT")) {
            popFont();
        } else if (qName.equals("B")) {
            isBold = false;
        } else if (qName.equals("U")) {
            isUnderline = false;
        } else if (qName.equals("I")) {
            isItalic = false;
        } else if (qName.equals("A")) {
            isHyperlink = false;
            // Cleared so that later runs outside the anchor carry no link.
            currentTextHyperlinkUrl = "";
        }
    }

    @Override
    protected void createLineText(final char[] charArray, final int start, final int length) throws SAXException {
        // Only the run from start to start + length is used.
        String txt = new String(charArray).substring(start, start + length);
        // Font size, face and colour all come from the same fontCount index of the three font
        // stacks.
        final int fontsize = fontSizeVector.get(fontCount);
        if (isHyperlink) {
            curLineText.append("<a ");
        } else {
            curLineText.append("<tspan ");
        }
        curLineText.append("font-size='").append(fontsize).append("px' ");
        curLineText.append("font-family='").append(StringEscapeUtils.escapeXml10(fontFaceVector.get(fontCount))).append("' ");
        curLineText.append("fill='").append(StringEscapeUtils.escapeXml10(fontColorVector.get(fontCount))).append("' ");
        // Only one style code reaches computeTextWidth: bold gives 1, underline 2 and italic 3.
        // The last flag set wins, so bold italic text is measured with 3.
        int fontStyle = 0;
        if (isBold) {
            curLineText.append("font-weight='bold' ");
            fontStyle = 1;
        }
        if (isUnderline) {
            curLineText.append("text-decoration='underline' ");
            fontStyle = 2;
        }
        if (isItalic) {
            curLineText.append("font-style='italic' ");
            fontStyle = 3;
        }

        final int linkTextWidth = computeTextWidth(txt, fontFaceVector.get(fontCount), fontStyle, fontsize);

        if (isHyperlink) {
            curLineText.append("xlink:href='");
            curLineText.append(StringEscapeUtils.escapeXml10(currentTextHyperlinkUrl));
            curLineText.append("' target='_new'");
            SVGTextHyperlink hl = new SVGTextHyperlink();
            // The link's x is the width of the line's earlier runs, so it is relative to the line
            // start. For example, a 20 px run followed by a link puts the link at x 20. y is not
            // set here; appendSVGText adds the line offsets to it later.
            hl.setX(currentLineTextWidth);
            hl.setHref(currentTextHyperlinkUrl);
            hl.setHeight(fontsize);
            hl.setWidth(linkTextWidth);
            curLineHyperlinks.add(hl);
        }

        curLineText.append(">");
        // The run's text goes through SVGUtil.escape, while attribute values use XML 1.0 escaping.
        curLineText.append(SVGUtil.escape(txt));

        if (isHyperlink) {
            curLineText.append("</a>");
        } else {
            curLineText.append("</tspan>");
        }

        // The running width advances only after the link is recorded, so the next run's x starts
        // right after this one.
        currentLineTextWidth += linkTextWidth;
    }

    @Override
    protected StringBuffer appendSVGText() {
        if (curObj.isValid()) {
            int largestFontSize = 0;
            Object[] linesArr = curObj.getLines().toArray();
            int linecount = curObj.getLines().size();
            // Allows two pixels of leading per line; it only feeds the starting y for line labels.
            int textHeight = linecount * (avgFontSize + 2);
            double y = 0;
            int totalFontHeight = 0;
            // Each tallest font adds its size plus 5 to the total, so fonts 12 and 10 give 32. The
            // largest size is kept for the per-line shift of shapes.
            for (Integer fontSize : tallestFontVector) {
                totalFontHeight += fontSize + 5;
                if (fontSize > largestFontSize) {
                    largestFontSize = fontSize;
                }
            }

            if (curObj.isLine()) {
                // Line labels start centered on the object's height. With height 0, two lines and
                // avgFontSize 12, y = 0 - 14 + 6 = -8 (integer halves). Shapes start at 0.
                y = curObj.getHeight() / 2 - textHeight / 2 + avgFontSize / 2;
            }

            for (int i = 0; i < linesArr.length; i++) {
                double textX = 0;
                double textY = 0;
                // hyperlink images mapping

                int tf = 0;
                // Step to the next line: avgFontSize for line labels, the next line's tallest font
                // for shapes, and 0 after a shape's last line.
                if (curObj.isLine()) {
                    tf = avgFontSize;
                } else if (i < linesArr.length - 1) {
                    tf = tallestFontVector.get(i + 1);
                }

                // LEFT indents by 2 and RIGHT puts x at the part or object width. Anything else
                // centers the measured line width in that width: width 100 with line width 40
                // gives x 30.
                if ("LEFT".equals(curObj.getTextAlign())) {
                    textX += 2;
                } else if ("RIGHT".equals(curObj.getTextAlign())) {
                    if (curObj.getType().equals(SVGConstants.SVG_MULTIPART_SHAPE)) {
                        textX = curObj.getPartDimensions().get(_curPartText - 1).get("width");
                    } else {
                        textX += curObj.getWidth();
                    }
                } else {
                    if (curObj.getType().equals(SVGConstants.SVG_MULTIPART_SHAPE)) {
                        double partwidth = curObj.getPartDimensions().get(_curPartText - 1).get("width");
                        textX += (partwidth / 2) - curObj.getTextLineWidths().get(i) / 2;
                    } else {
                        textX += (curObj.getWidth() / 2) - curObj.getTextLineWidths().get(i) / 2;
                    }
                }

                if (Double.isNaN(y) || Double.isInfinite(y)) {
                    y = 0;
                }
                if (!curObj.isLine()) {
                    // For shapes, y moves up by a fifth of the largest font before each line, so
                    // the shift grows line by line; a largest font of 12 subtracts 2 per line.
                    y -= (largestFontSize / 5);
                }

                textY += y;

                // The next line starts 1.4 times tf lower, so tf 10 adds 14.
                y += tf + tf / 2.5;

                // Link offsets on line i become relative to the object's text origin. This needs
                // the hyperlink list and the line widths to have an entry for each line index.
                if (curObj.hasHyperlinks()) {
                    Vector<SVGTextHyperlink> hyperlinks = curObj.getHyperlinksPerLineList().get(i);
                    for (SVGTextHyperlink hl : hyperlinks) {
                        hl.setX(hl.getX() + textX);
                        hl.setY(hl.getY() + textY);
                    }
                }
            }
            // Vertical offset shared by all links. It stays 0 for line labels and for objects with
            // no recorded link lines or no fonts.
            double dy = 0.0;

            // For multi-part shapes the offset starts at the part's y. Top text then adds the
            // first tallest font plus 5; other text centers totalFontHeight in the part height and
            // adds the first font and the number of link lines.
            if (curObj.getType().equals(SVGConstants.SVG_MULTIPART_SHAPE) && curObj.getHyperlinksPerLineList().size() > 0 && tallestFontVector.size() > 0) {
                HashMap<String, Double> dims = curObj.getPartDimensions().get(_curPartText - 1);
                double party = dims.get("y");
                dy += party;
                double partheight = dims.get("height");
                if ("top".equals(_curPartTextVertPos)) {
                    dy += tallestFontVector.get(0) + 5;
                } else {
                    dy += (partheight / 2) - totalFontHeight / 2 + tallestFontVector.get(0) + curObj.getHyperlinksPerLineList().size();
                }
                if (Double.isNaN(dy) || Double.isInfinite(dy)) {
                    dy = -10000;
                }
            } else if (!curObj.isLine() && curObj.getHyperlinksPerLineList().size() > 0 && tallestFontVector.size() > 0) {
                // Right and rightflush set 3 only as a starting value: below and top replace it,
                // while the centered case adds to it.
                if (curObj.getTextHorizontalPos().equals("right")) {
                    dy = 3;
                } else if (curObj.getTextHorizontalPos().equals("rightflush")) {
                    dy = 3;
                }

                if (curObj.getTextVerticalPos().equals("below")) {
                    // below places text under the object, so height 50 with a first font of 12
                    // gives dy 67.
                    dy = curObj.getHeight() + tallestFontVector.get(0) + 5;
                } else if (curObj.getTextVerticalPos().equals("top")) {
                    dy = tallestFontVector.get(0) + 5;
                } else {
                    dy += (curObj.getHeight() / 2) - totalFontHeight / 2 + tallestFontVector.get(0) + curObj.getHyperlinksPerLineList().size();
                }
                if (Double.isNaN(dy) || Double.isInfinite(dy)) {
                    dy = -10000;
                }
            }

            // Each link becomes a rect area. x1 = link x + object x + text center x, and y2 = link
            // y + object y + dy + text center y + 2, both truncated to int. x2 = x1 + link width,
            // and y1 = y2 - link height + 2. Example: x 20, object x 100 and width 30 give x1 120
            // and x2 150; y 5, object y 50, dy 17 and height 12 give y2 74 and y1 64.
            if (curObj.hasHyperlinks()) {
                for (int z = 0; z < curObj.getHyperlinksPerLineList().size(); z++) {
                    Vector<SVGTextHyperlink> hyperlinks = curObj.getHyperlinksPerLineList().get(z);
                    for (SVGTextHyperlink hl : hyperlinks) {
                        int x1 = (int) (hl.getX() + curObj.getX() + curObj.getTextCenterX());
                        int x2 = x1 + hl.getWidth();

                        int y2 = (int) (hl.getY() + curObj.getY() + dy + curObj.getTextCenterY() + 2);
                        int y1 = (y2 - hl.getHeight()) + 2;

                        SVGHyperlinkImageMapArea area = new SVGHyperlinkImageMapArea();
                        area.setHref(hl.getHref());
                        area.setShape("rect");
                        area.setCoords(x1 + "," + y1 + "," + x2 + "," + y2);
                        logger.debug("\n\n***********\n\nIMAGE MAP GENERATOR: " + area.getXML());
                        getHyperlinkImageMap().addMapArea(area);
                    }
                }
            }

            // Clearing the lines lets the next text element start fresh; the object's hyperlink
            // lists and line widths are not cleared here.
            curObj.getLines().clear();
        }
        // don't output an SVG
        return new StringBuffer();
    }

}
