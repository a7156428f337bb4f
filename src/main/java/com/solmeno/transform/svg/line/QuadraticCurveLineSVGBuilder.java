/*
 * Turns a semicolon-separated list of "x,y" points into an SVG quadratic-curve path inside a
 * translated group. Each interior corner is rounded by using the corner as the control point and
 * the midpoints of the adjacent segments as the curve ends. build reads the styling attributes,
 * writes the group opening and the path into the caller's buffer, adds to the line's total length
 * on the ObjectSVGBean, and draws begin and end arrows whose angles come from attributes through
 * the calcRotate override. When the line style is a border line, a second, narrower copy of the
 * path is appended in the inner color. buildTextGTransform later places the label using the text
 * center and size already stored on the bean.
 */
package com.solmeno.transform.svg.line;

import com.solmeno.transform.svg.AbstractToolsSVGBuilder;
import com.solmeno.transform.svg.ObjectSVGBean;
import com.solmeno.transform.svg.SVGUtil;
import com.solmeno.transform.svg.styles.SolmenoLineStyle;
import com.solmeno.transform.svg.styles.arrows.ArrowStyleInfo;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class QuadraticCurveLineSVGBuilder extends AbstractToolsSVGBuilder {

    private QuadraticCurveLineSVGBuilder(){  }

    private static final Logger logger = LoggerFactory.getLogger(QuadraticCurveLineSVGBuilder.class);

    /**
     * Shared instance, created lazily by getInstance; the private constructor leaves getInstance
     * as the only way to obtain the builder.
     */
    private static QuadraticCurveLineSVGBuilder ref;

    /**
     * Singleton to get an instance of this building class
     * @return   A Solmeno SVG builder which can create SVG code for quadratic curve lines
     */
    public static QuadraticCurveLineSVGBuilder getInstance() {
        // The first call creates the instance and every later call returns that same object.
        if(ref == null) {
            ref = new QuadraticCurveLineSVGBuilder();
        }
        return ref;
    }

    @Override
    public void build(StringBuffer svg, ObjectSVGBean curObj, Attributes attrs) {

        if(logger.isDebugEnabled()) {
            logger.debug("Building Quadratic Curve Line SVG");
            logger.debug("  Arrow start Rot: " + attrs.getValue("arrowStartRot"));
            logger.debug("  Arrow end Rot: " + attrs.getValue("arrowEndRot"));
        }

        String path = attrs.getValue("path");

        /////////////////////////////////////////////
        // MISSING AN ABSOLUTELY REQUIRED PARAMETER?

        if (SVGUtil.containsNull(path)) {
            // A path containing a null marks the object invalid and returns before anything is
            // written to svg.
            curObj.setIsValid(false);
            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("path is valid");
        }

        // Only NoSuchElementException is caught here; a NumberFormatException from the integer or
        // double parses propagates out of build, possibly after the group opening has already been
        // appended to svg.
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
            int lineP = Integer.parseInt(s_lineP);

            // get line color
            String rawLineColor = attrs.getValue("linec");
            String lineC = SVGUtil.getHexColor(rawLineColor);

            // get line width
            String s_lineW = attrs.getValue("linew");
            if(SVGUtil.isEmpty(s_lineW)) {
                s_lineW = "0";
            }

            // The width is offset by one, so an absent or "0" linew gives a stroke width of 1 and
            // "3" gives 4.
            int lineW = Integer.parseInt(s_lineW) + 1;

            // A NaN or infinite x or y falls back to 0 before it is stored on the bean and written
            // into the transform.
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
            String[] pathArr = path.split(";");
            double fx1 = 0;
            double fx2 = 0;
            double fy1 = 0;
            double fy2 = 0;

            // last two points
            double lx1 = 0;
            double lx2 = 0;
            double ly1 = 0;
            double ly2 = 0;

            //////////////////////////////////////////////////
            // Set arrows
            String s_beginStyle = attrs.getValue("beginStyle");
            String s_endStyle = attrs.getValue("endStyle");

            if (SVGUtil.isEmpty(s_beginStyle)) {
                s_beginStyle = "0";
            }
            if (SVGUtil.isEmpty(s_endStyle)) {
                s_endStyle = "0";
            }

            int beginStyle = Integer.parseInt(s_beginStyle);
            int endStyle = Integer.parseInt(s_endStyle);

            // Get the line style from the object
            SolmenoLineStyle lineStyle = (SolmenoLineStyle)curObj.getStyle();
            if (lineStyle == null) {
                lineStyle = new SolmenoLineStyle();
            }
            boolean isBorderLine = lineStyle.isBorderLine();


            // Each arrow keeps a fixed rotation read from arrowStartRot or arrowEndRot; calcRotate
            // below returns it instead of deriving an angle from the end segment.
            ArrowStyleInfo beginArrowStyle = new ArrowStyleInfo(lineW, lineC, lineStyle, beginStyle, ARROW_BEGIN);
            beginArrowStyle.setRotation(SVGUtil.getNormalizedDoubleFromString(attrs.getValue("arrowStartRot")));
            ArrowStyleInfo endArrowStyle = new ArrowStyleInfo(lineW, lineC, lineStyle, endStyle, ARROW_END);
            endArrowStyle.setRotation(SVGUtil.getNormalizedDoubleFromString(attrs.getValue("arrowEndRot")));

            // modified start and end points of the line
            String[] modSP = attrs.getValue("lineSP").split(",");
            String[] modEP = attrs.getValue("lineEP").split(",");
            double modSP_x =SVGUtil.getNormalizedDoubleFromString(modSP[0]);
            double modSP_y =SVGUtil.getNormalizedDoubleFromString(modSP[1]);
            double modEP_x = SVGUtil.getNormalizedDoubleFromString(modEP[0]);
            double modEP_y = SVGUtil.getNormalizedDoubleFromString(modEP[1]);

            StringBuffer lineSVG = new StringBuffer("<path d='");
            StringBuffer borderLineSVG = new StringBuffer();

            // need to calculate start end points
            for (int i = 1; i < pathArr.length-1; ++i) {
                String[] x0Arr = pathArr[i-1].split(",");
                String[] x1Arr = pathArr[i].split(",");
                String[] x2Arr = pathArr[i+1].split(",");

                double x0 = SVGUtil.getNormalizedDoubleFromString(x0Arr[0]);
                double y0 = SVGUtil.getNormalizedDoubleFromString(x0Arr[1]);
                double x1 = SVGUtil.getNormalizedDoubleFromString(x1Arr[0]);
                double y1 = SVGUtil.getNormalizedDoubleFromString(x1Arr[1]);
                double x2 = SVGUtil.getNormalizedDoubleFromString(x2Arr[0]);
                double y2 = SVGUtil.getNormalizedDoubleFromString(x2Arr[1]);

                // Four or more points build one curve per corner; exactly three points take the
                // else branch, which writes a single curve and breaks.
                if (pathArr.length > 3) {
                    // Length grows by the larger axis difference of the segment entering this
                    // corner, which treats segments as axis-aligned; the segment after the last
                    // corner is not added here.
                    double xdiff = Math.abs(x1 - x0);
                    double ydiff = Math.abs(y1 - y0);

                    if (xdiff > ydiff) {
                        curObj.setTotalLength(curObj.getTotalLength() + xdiff);
                    } else {
                        curObj.setTotalLength(curObj.getTotalLength() + ydiff);
                    }

                    // The first incoming segment feeds the begin arrow and the last outgoing
                    // segment feeds the end arrow; these two values of i differ whenever there are
                    // at least four points.
                    if (i == 1) {
                        fx1 = x0;
                        fy1 = y0;
                        fx2 = x1;
                        fy2 = y1;
                    } else if (i == pathArr.length - 2) {
                        lx1 = x1;
                        ly1 = y1;
                        lx2 = x2;
                        ly2 = y2;
                    }

                    double gap = 0;
                    if (i == 1) {
                        lineSVG.append("M" + modSP_x + "," + modSP_y + " ");
                    }

                    // Each segment has an end point, and a control point.
                    double epx = x2;
                    double epy = y2;

                    // Interior curves end at the midpoint of the outgoing segment, where the next
                    // curve starts. For corner (10,0) and next point (10,40), x1 equals x2, so the
                    // end becomes (10,20). The last curve ends at lineEP instead.
                    if (i < (pathArr.length - 2)) {
                        if (x1 == x2) {
                            epy = ((y2 - y1) / 2) + y1;
                        } else {
                            epx = ((x2 - x1) / 2) + x1;
                        }
                    } else {
                        epx = modEP_x;
                        epy = modEP_y;
                    }
                    // The corner itself is the control point, so the path bends toward the corner
                    // without passing through it.
                    lineSVG.append("Q" + x1 + "," + y1 + " " + epx + "," + epy + " ");
                } else {
                    // With exactly three points there is only one pass, so both segments are added
                    // to the length here.
                    double x1diff = Math.abs(x1 - x0);
                    double y1diff = Math.abs(y1 - y0);

                    // Increase the total length
                    if (x1diff > y1diff) {
                        curObj.setTotalLength(curObj.getTotalLength() + x1diff);
                    } else {
                        curObj.setTotalLength(curObj.getTotalLength() + y1diff);
                    }

                    double x2diff = Math.abs(x2 - x1);
                    double y2diff = Math.abs(y2 - y1);

                    if (x2diff > y2diff) {
                        curObj.setTotalLength(curObj.getTotalLength() + x2diff);
                    } else {
                        curObj.setTotalLength(curObj.getTotalLength() + y2diff);
                    }

                    lineSVG.append("M" + modSP_x + "," + modSP_y + " ");
                    lineSVG.append("Q" + x1 + "," + y1 + " " + modEP_x + "," + modEP_y);
                    // Only the outer ends are recorded, so fx2, fy2, lx1 and ly1 stay 0 when the
                    // arrows are drawn.
                    fx1 = x0;
                    fy1 = y0;
                    lx2 = x2;
                    ly2 = y2;
                    break;
                }
            }

            lineSVG.append("' ");
            lineSVG.append(getDashArraySVG(lineP, lineW));

            // no fill
            lineSVG.append("fill='none' ");

            // The border copy takes the shared path data, dash array and fill before the stroke is
            // appended, and then gets a stroke of its own.
            borderLineSVG.append(lineSVG);

            lineSVG.append("stroke='").append(lineC).append("' ").
                    append("stroke-width='").append(lineW).append("' ").
                    append("/>");

            // The inner stroke is two narrower than the outer one, for example 2 when lineW is 4.
            // Because it is appended after lineSVG, it paints over the centre of the main line and
            // leaves the outer edges visible.
            borderLineSVG.append("stroke='").append(lineStyle.getBorderedInnerColor()).append("' ").
                    append("stroke-width='").append(lineW-2).append("' ").
                    append("/>");

            if (beginStyle > 0) {

                // set the marker of the start point
                addArrow(lineSVG, beginArrowStyle, fx1, fy1, fx2, fy2, true, lineStyle, false);

                if (isBorderLine) {
                    addArrow(borderLineSVG, beginArrowStyle, fx1, fy1, fx2, fy2, true, lineStyle, true);
                }
            }


            if (endStyle > 0)  {

                // All four last values still zero means no end segment was recorded, so the first
                // segment's points are reused. In the three-point case lx2 and ly2 are set, so
                // this applies only when the end point is the origin.
                if (lx1 == 0 && ly1 == 0 &&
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

            if (isBorderLine) {
                svg.append(borderLineSVG);
            }

        } catch(NoSuchElementException nsee) {
            logger.warn("Got a NoSuchElementException.  No end point for the line segment.");
        }
    }

    /**
     * Ignores the four coordinates and returns the rotation stored on the arrow style, which build
     * took from the normalized attribute.
     */
    @Override
    protected double calcRotate(double x1, double y1, double x2, double y2, ArrowStyleInfo arrowStyle) {
        return arrowStyle.getRotation();
    }

    //////////////////////////////////
    // CREATE TRANSLATE TRANSFORM TAG
    // RELATIVE TO SOLMENO LINE OBJECT
    @Override
    public void buildTextGTransform(Attributes attrs, ObjectSVGBean curObj) {
        // The translate target is the stored text center shifted by half the text size; for
        // example, center x 100 with text width 40 gives 120.
        double cx = curObj.getTextCenterX() + (curObj.getTextWidth() / 2.0);
        double cy = curObj.getTextCenterY() + (curObj.getTextHeight() / 2.0);

        curObj.getSVG().append("transform='translate(").
            append(cx).
            append(",").
            append(cy).
            append(")'");
    }
}
