package com.solmeno.transform.svg.line;

import com.solmeno.transform.svg.AbstractToolsSVGBuilder;
import com.solmeno.transform.svg.ObjectSVGBean;
import com.solmeno.transform.svg.SVGUtil;
import com.solmeno.transform.svg.styles.SolmenoLineStyle;
import com.solmeno.transform.svg.styles.arrows.ArrowStyleInfo;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * SVG Builder for Ortho Line
 */
public class OrthoLineSVGBuilder extends AbstractToolsSVGBuilder {

    /**
     * Private constructor; instances come only from getInstance.
     */
    private OrthoLineSVGBuilder(){}

    private static final Logger logger = LoggerFactory.getLogger(OrthoLineSVGBuilder.class);

    private static OrthoLineSVGBuilder ref;

    /**
     * Singleton to get an instance of this building class
     * @return   A Solmeno SVG builder which can create SVG code for ortho lines
     */
    public static OrthoLineSVGBuilder getInstance() {
        // The instance is created on the first call and reused for every later line.
        if(ref == null) {
            ref = new OrthoLineSVGBuilder();
        }
        return ref;
    }

    @Override
    public void build(StringBuffer svg, ObjectSVGBean curObj, Attributes attrs) {

        if(logger.isDebugEnabled()) {
            logger.debug("Creating Ortho Line SVG");
        }
        // path is a semicolon-separated list of "x,y" points, and each pair of consecutive points
        // is one segment.
        String path = attrs.getValue("path");

        /////////////////////////////////////////////
        // MISSING AN ABSOLUTELY REQUIRED PARAMETER?

        if(SVGUtil.containsNull(path)) {
            curObj.setIsValid(false);
            return;
        }

        logger.debug("path is valid");

        // Only a NoSuchElementException from the tokenizer is handled below; other parse errors
        // leave this method.
        try {

            ////////////////////
            // GET ATTRIBUTES
            double x = Double.parseDouble(attrs.getValue("x")) - 39;
            double y = Double.parseDouble(attrs.getValue("y")) - 40;

            // get line pattern
            String s_lineP = attrs.getValue("linep");
            if(SVGUtil.isEmpty(s_lineP)) {
                s_lineP = "0";
            }
            // An absent or empty pattern, width or arrow style defaults to "0".
            int lineP = Integer.parseInt(s_lineP);

            // get line color
            String rawLineColor = attrs.getValue("linec");
            String lineC = SVGUtil.getHexColor(rawLineColor);

            // get line width
            String s_lineW = attrs.getValue("linew");
            if(SVGUtil.isEmpty(s_lineW)) {
                s_lineW = "0";
            }

            // The width is one above the attribute value: a missing "linew" gives 1, and "2" gives
            // 3. The border inner stroke uses lineW-2, so 3 gives an inner width of 1.
            int lineW = Integer.parseInt(s_lineW) + 1;

            // The offsets are applied before this check, so a NaN or infinite input puts the group
            // at 0.
            if(Double.isNaN(x) ||
               Double.isInfinite(x)) {
                x = 0;
            }

            if(Double.isNaN(y) ||
               Double.isInfinite(y)) {
                y = 0;
            }

            ///////////////////
            // POPULATE OBJECT
            curObj.setX(x);
            curObj.setY(y);

            /////////////////////////////////
            // BEGIN GROUP (translate coordinates)
            svg.append("<g transform='translate(").
                append(x).
                append(",").
                append(y).
                append(")'>");

            ////////////////////////
            // SPLIT THE PATH INTO POINTS
            StringTokenizer st = new StringTokenizer(path, ";");
            double fx1 = 0;
            double fx2 = 0;
            double fy1 = 0;
            double fy2 = 0;

            // last two points
            double lx1 = 0;
            double lx2 = 0;
            double ly1 = 0;
            double ly2 = 0;
            String lastToken = "";
            int idx = 0;
            // Counted before any token is read. n points make n-1 segments, numbered 0..n-2 by
            // idx, so idx == count-2 is the last one. For example, 4 points give idx 0, 1, 2, and
            // the last segment is idx 2.
            int count = st.countTokens();

            // check if we need to draw rounded corners
            String hasRoundedCorners = attrs.getValue("roundedCorners");
            // Corners are rounded only when roundedCorners is exactly "true"; the radius defaults
            // to 10.
            int cornerRadius = !SVGUtil.isEmpty(attrs.getValue("cornerRadius")) ?
                Integer.parseInt(attrs.getValue("cornerRadius")) : 10;

            //////////////////////////////////////////////////
            // Set arrows
            String s_beginStyle = attrs.getValue("beginStyle");
            String s_endStyle = attrs.getValue("endStyle");

            if(SVGUtil.isEmpty(s_beginStyle)) { s_beginStyle = "0"; }
            if(SVGUtil.isEmpty(s_endStyle))   { s_endStyle   = "0"; }

            int beginStyle = Integer.parseInt(s_beginStyle);
            int endStyle   = Integer.parseInt(s_endStyle);

            // Get the line style from the object
            SolmenoLineStyle lineStyle = (SolmenoLineStyle)curObj.getStyle();
            // A missing style falls back to a default SolmenoLineStyle so the gap and border
            // lookups below can run.
            if(lineStyle == null) lineStyle = new SolmenoLineStyle();
            boolean isBorderLine = lineStyle.isBorderLine();

            ArrowStyleInfo beginArrowStyle = 
                new ArrowStyleInfo(lineW, lineC, lineStyle, beginStyle, ARROW_BEGIN);
            ArrowStyleInfo endArrowStyle =
                new ArrowStyleInfo(lineW, lineC, lineStyle, endStyle,   ARROW_END);

            // corner radius related variables
            double prev_x = 0;
            double prev_y = 0;
            double lastSegLength = 0d;
            double thisSegLength = 0d;

            StringBuffer lineSVG = new StringBuffer("<path d='");
            StringBuffer borderLineSVG = new StringBuffer();

            // need to calculate start end points
            while(st.hasMoreTokens()) {
                // Only the first pass takes two tokens; later passes reuse the previous end point
                // as the start. A one-point path makes the second nextToken throw
                // NoSuchElementException, handled at the bottom after the group tag is already
                // written.
                if(lastToken.equals("")) {
                    lastToken = st.nextToken();
                }

                String curToken = st.nextToken();
                String[] lastTokenArr = lastToken.split(",");
                String[] curTokenArr  = curToken.split(",");

                logger.debug("lastTokenArr: " + lastToken);
                logger.debug("curTokenArr: " + curToken);

                String s_x1 = lastTokenArr[0];
                String s_y1 = lastTokenArr[1];
                String s_x2 = curTokenArr[0];
                String s_y2 = curTokenArr[1];

                if(SVGUtil.isEmpty(s_x1)) { s_x1 = "0.0"; }
                if(SVGUtil.isEmpty(s_y1)) { s_y1 = "0.0"; }
                if(SVGUtil.isEmpty(s_x2)) { s_x2 = "0.0"; }
                if(SVGUtil.isEmpty(s_y2)) { s_y2 = "0.0"; }

                double x1 = Double.parseDouble(s_x1);
                double y1 = Double.parseDouble(s_y1);
                double x2 = Double.parseDouble(s_x2);
                double y2 = Double.parseDouble(s_y2);

                // parseDouble("NaN") yields NaN, and such coordinates become 0. Infinite values
                // are not reset here.
                if(String.valueOf(x1).equals("NaN")) x1 = 0;
                if(String.valueOf(y1).equals("NaN")) y1 = 0;
                if(String.valueOf(x2).equals("NaN")) x2 = 0;
                if(String.valueOf(y2).equals("NaN")) y2 = 0;

                // In the branches below, any segment with y1 != y2 is treated as vertical.
                if("true".equals(hasRoundedCorners)) {
                    double cr = cornerRadius;
                    double ctrlPtX = 0d, ctrlPtY = 0d;
                    boolean drawCurve = true;

                    // The control point is the corner itself, captured before x1/y1 are moved off
                    // the corner, so the curve bends through the original corner point.
                    ctrlPtX = x1;
                    ctrlPtY = y1;

                    // The first segment only pulls its end back from the corner, with the radius
                    // capped at half its length. A horizontal 0→30 with radius 10 ends at 20; 0→12
                    // caps the radius at 6 and ends at 6.
                    if(idx == 0) {  // this is the first segment

                        if(y1 == y2) { // if horizontal

                            lastSegLength = Math.abs(x2 - x1); // this segment's length
                            if((lastSegLength / 2) <= cr) cr = (lastSegLength / 2);
                            if(x2 < x1) cr *= -1; // coming from the right

                            x2 -= cr; // shorten this segment by cr

                        } else { // if vertical

                            lastSegLength = Math.abs(y2 - y1); // this segment's length
                            if((lastSegLength / 2) <= cr) cr = (lastSegLength / 2);
                            if(y2 < y1) cr *= -1; // coming from below

                            y2 -= cr; // shorten this segment by cr

                        }

                        // lastSegLength keeps the first segment's full length for the cap at the
                        // next corner.
                        drawCurve = false; // don't draw a curve, because there is no last segment to draw it with

                    } else if(!st.hasMoreTokens()) { // this is the last segment

                        if(y1 == y2) { // if horizontal

                            thisSegLength = Math.abs(x2 - x1);  // get this segment's length

                            // When either segment around this corner is too short, the radius
                            // shrinks to half the shorter one.
                            if((lastSegLength / 2) <= cr || thisSegLength <= cr) {
                                cr = Math.min(lastSegLength, thisSegLength) / 2; // set corner radius to half distance between adjacent points
                            }

                            if(x2 < x1) cr *= -1;
                            x1 += cr; // shorten the last segment by cr

                        } else { // if vertical

                            thisSegLength = Math.abs(y2 - y1); // this segment's length

                            if((lastSegLength / 2) <= cr || thisSegLength <= cr) {
                                cr = Math.min(lastSegLength, thisSegLength) / 2;
                            }

                            if(y2 < y1) cr *= -1;
                            y1 += cr; // shorten the last segment by cr

                        }

                    } else {  // this isn't first or last segment

                        // A middle segment is shortened at both ends: it starts cr after the
                        // previous corner and ends cr before the next one.
                        if(y1 == y2) { // if horizontal

                            thisSegLength = Math.abs(x2 - x1); // get this segment's length

                            if((lastSegLength / 2) <= cr || thisSegLength <= cr) {
                                cr = Math.min(lastSegLength, thisSegLength) / 2;  // set corner radius to half distance between adjacent points
                            }

                            if(x2 < x1) { // if coming from the right
                                x2 += cr;
                                x1 -= cr;
                            } else {
                                x2 -= cr;
                                x1 += cr;
                            }

                        } else { // if vertical

                            thisSegLength = Math.abs(y2 - y1);

                            if((lastSegLength / 2) <= cr || thisSegLength <= cr) {
                                cr = Math.min(lastSegLength, thisSegLength) / 2;
                            }

                            if(y2 < y1) { // if coming from below
                                y2 += cr;
                                y1 -= cr;
                            } else {
                                y2 -= cr;
                                y1 += cr;
                            }
                        }
                    }

                    // The curve runs from the previous segment's shortened end, bends at the
                    // corner, and reaches this segment's shortened start; the L appended below
                    // draws the straight part.
                    if(drawCurve) {
                        lineSVG.
                            append("Q").
                            append(ctrlPtX).
                            append(",").
                            append(ctrlPtY).
                            append(" ").
                            append(x1).
                            append(",").
                            append(y1).
                            append(" ");

                        // Updated only after thisSegLength is known, so the next corner's cap uses
                        // this segment's full length.
                        lastSegLength = thisSegLength;
                    }

                    prev_x = x2;
                    prev_y = y2;
                }

                // Segments are axis-aligned, so the larger difference is the segment length. With
                // rounded corners these are the shortened coordinates, so the corners are not
                // counted.
                double xdiff = Math.abs(x2 - x1);
                double ydiff = Math.abs(y2 - y1);

                if(xdiff > ydiff) {
                    curObj.setTotalLength(curObj.getTotalLength() + xdiff);
                } else {
                    curObj.setTotalLength(curObj.getTotalLength() + ydiff);
                }

                // The first and last segments feed the arrows. A one-segment path has idx 0 ==
                // count-2, so both branches run and its one segment is also the last.
                if(idx == 0) {
                    fx1 = x1;
                    fx2 = x2;
                    fy1 = y1;
                    fy2 = y2;
                }
                if(idx == (count-2)) {
                    lx1 = x1;
                    lx2 = x2;
                    ly1 = y1;
                    ly2 = y2;
                }

                // The start gap always applies. An arrow adds its width plus half the line width,
                // integer-divided, so lineW 3 adds 1.
                double gap = 0;
                if(idx == 0) {

                    gap += lineStyle.getStartGap();

                    // move the start point for the first chunk
                    double startX1 = x1;
                    double startY1 = y1;

                    // move the start point a bit to accommodate the begin style
                    if(beginStyle > 0) {

                        // Get the width of the arrow style
                        gap = gap + beginArrowStyle.getArrowWidth() + (lineW / 2);

                    }

                    // Only an axis-aligned first segment is shifted. The shift moves just the M
                    // point, while fx1/fy1 keep the original start for the arrow.
                    if(x1 == x2) {

                        if(y2 > y1) {
                           startY1 += gap;
                        } else {
                           startY1 -= gap;
                        }

                    } else if(y2 == y1) {

                        if(x2 > x1) {
                            startX1 += gap;
                        } else {
                            startX1 -= gap;
                        }

                    }


                    lineSVG.append("M" + startX1 + "," + startY1 + " ");
                }

                double finalX2 = x2;
                double finalY2 = y2;
                gap = 0;

                // move the end point for the last chunk
                if(!st.hasMoreTokens()) {

                    // Unlike the start gap, the end gap moves the path's end only when an end
                    // arrow is drawn.
                    if(endStyle > 0) {
                        gap = gap + endArrowStyle.getArrowWidth()
                                + lineStyle.getEndGap()
                                + (lineW / 2);
                    }



                    if(x1 == x2) {

                        if(y2 > y1) {

                            // This happens whether or not an arrow is drawn, but lx/ly are read
                            // only when endStyle > 0.
                            ly2 -= lineStyle.getEndGap(); // pull the arrow end back by the end gap
                            finalY2 -= gap;

                        } else {

                            ly2 += lineStyle.getEndGap(); // pull the arrow end back by the end gap
                            finalY2 += gap;
                        }

                    } else if(y2 == y1) {

                        if(x2 > x1) {

                            lx2 -= lineStyle.getEndGap(); // pull the arrow end back by the end gap
                            finalX2 -= gap;

                        } else {

                            lx2 += lineStyle.getEndGap(); // pull the arrow end back by the end gap
                            finalX2 += gap;

                        }
                    }
                }

                // Every segment ends with a straight L to its possibly shortened end point.
                lineSVG.append("L" + finalX2 + "," + finalY2 + " ");
                lastToken = curToken;
                idx++;
            }

            lineSVG.append("' ");
            lineSVG.append(getDashArraySVG(lineP, lineW));

            // no fill
            lineSVG.append("fill='none' ");

            // Copied after the geometry, dash and fill but before the stroke, so both paths share
            // the same d and differ only in stroke.
            borderLineSVG.append(lineSVG);

            lineSVG.append("stroke='").append(lineC).append("' ").
                append("stroke-width='").append(lineW).append("' ").
                append("/>");

            // The inner stroke is two narrower than the outer one.
            borderLineSVG.append("stroke='").append(lineStyle.getBorderedInnerColor()).append("' ").
                append("stroke-width='").append(lineW-2).append("' ").
                append("/>");

            if(beginStyle > 0) {

                // set the marker of the start point
                addArrow(lineSVG, beginArrowStyle, fx1, fy1, fx2, fy2, true, lineStyle, false);

                if (isBorderLine) {
                    addArrow(borderLineSVG, beginArrowStyle, fx1, fy1, fx2, fy2, true, lineStyle, true);
                }
            }


            if(endStyle > 0)  {

                // All four last values still 0 means no last segment was recorded; the first
                // segment is used instead.
                if( lx1 == 0 && ly1 == 0 &&
                    lx2 == 0 && ly2 == 0) {
                    lx1 = fx1;
                    ly1 = fy1;
                    lx2 = fx2;
                    ly2 = fy2;
                }

                addArrow(lineSVG, endArrowStyle, lx1, ly1, lx2, ly2, true, lineStyle, false);

                if (isBorderLine) {
                    addArrow(borderLineSVG, endArrowStyle, lx1, ly1, lx2, ly2, true, lineStyle, true);
                }
            }


            //////////////////////
            // APPEND LINE PATH
            svg.append(lineSVG);

            // The border copy comes after the main line, so it is painted over its centre.
            if (isBorderLine) {
                svg.append(borderLineSVG);
            }

        } catch(NoSuchElementException nsee) {
            // The object stays valid, and whatever was appended to svg before the failure remains.
            logger.warn("Got a NoSuchElementException.  No end point for the line segment.");
        }
    }

    //////////////////////////////////
    // CREATE TRANSLATE TRANSFORM TAG
    // RELATIVE TO SOLMENO LINE OBJECT
    @Override
    public void buildTextGTransform(Attributes attrs, ObjectSVGBean curObj) {
        try {
            double[] center;

            // Version "2" uses the version-2 text centre; any other or missing version uses
            // version 1.
            if ("2".equals(curObj.getVersion())) {
                center = getOrthoTextCenterVersion2(curObj);
            } else {
                center = getOrthoTextCenterVersion1(curObj);
            }
            double cpx = center[0];
            double cpy = center[1];

            // A NaN or infinite centre is placed at 0.
            if(Double.isNaN(cpx) || Double.isInfinite(cpx)) {
                cpx = 0;
            }

            if(Double.isNaN(cpy) || Double.isInfinite(cpy)) {
                cpy = 0;
            }

            // set in object
            curObj.setTextCenterX(cpx);
            curObj.setTextCenterY(cpy);
            curObj.getSVG().append("transform='translate(").
                append(cpx).
                append(",").
                append(cpy).
                append(")'");
        } catch(NumberFormatException nfe) {
            // A malformed number marks the object invalid, and no transform is written.
            logger.debug("NumberFormatException in createOrthoLineGTransform: object is not valid");
            curObj.setIsValid(false);
        }

    }
}
