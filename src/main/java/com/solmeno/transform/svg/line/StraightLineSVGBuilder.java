/*
 * Renders a two-point straight connector as SVG text. build reads the SAX attributes for position,
 * path, dash pattern, colour, width and arrow styles. It then pulls the segment ends back so they
 * stop short of any arrow heads, and appends a line, an optional narrower inner line for bordered
 * lines, and the arrows to the shared buffer. buildTextGTransform reads the same 'x1,y1;x2,y2'
 * path form from the bean and places a label near the midpoint. One lazily created instance is
 * shared, and per-call data lives only in locals and in the ObjectSVGBean passed in.
 */
package com.solmeno.transform.svg.line;

import com.solmeno.transform.svg.AbstractToolsSVGBuilder;
import com.solmeno.transform.svg.ObjectSVGBean;
import com.solmeno.transform.svg.SVGUtil;
import com.solmeno.transform.svg.styles.SolmenoLineStyle;
import com.solmeno.transform.svg.styles.arrows.ArrowStyleInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class StraightLineSVGBuilder extends AbstractToolsSVGBuilder {

    /**
     * Private, so instances come only from getInstance.
     */
    private StraightLineSVGBuilder() {
    }

    private static StraightLineSVGBuilder ref = null;
    private final static Logger logger = LoggerFactory.getLogger(StraightLineSVGBuilder.class);

    /**
     * Creates the builder on the first call and returns that same object on every later call.
     */
    public static StraightLineSVGBuilder getInstance() {
        if (ref == null) {
            ref = new StraightLineSVGBuilder();
        }
        return ref;
    }

    @Override
    public void build(StringBuffer svg, ObjectSVGBean curObj, Attributes attrs) {
        // SVG Style attributes
        String path = attrs.getValue("path");
        // A missing path marks the bean invalid and stops before any number is parsed.
        if (SVGUtil.containsNull(path)) {
            curObj.setIsValid(false);
            return;
        }

        // The group origin is the given position shifted by fixed offsets. An absent or
        // non-numeric value throws from parseDouble, while 'NaN' or 'Infinity' parse and are
        // replaced by -10000 below.
        double x = Double.parseDouble(attrs.getValue("x")) - 39;
        double y = Double.parseDouble(attrs.getValue("y")) - 40;
        if (Double.isNaN(x) || Double.isInfinite(x)) {
            x = -10000;
        }
        if (Double.isNaN(y) || Double.isInfinite(y)) {
            y = -10000;
        }

        curObj.setX(x);
        curObj.setY(y);

        int lineP = Integer.parseInt(attrs.getValue("linep"));
        String rawLineColor = attrs.getValue("linec");
        String lineC = SVGUtil.getHexColor(rawLineColor);

        //lineW here represents the outside width of the line
        int lineW = Integer.parseInt(attrs.getValue("linew")) + 1;

        logger.debug("Creating Straight line - path:" + path);
        // Points are 'x,y' pairs separated by ';', and only the first two are used, so
        // '0,0;50,20;80,80' draws from 0,0 to 50,20.
        String[] pathArr = path.split(";");

        if (pathArr.length < 2) {
            curObj.setIsValid(false);
            return;
        }

        int beginStyle = Integer.parseInt(attrs.getValue("beginStyle"));
        int endStyle = Integer.parseInt(attrs.getValue("endStyle"));

        // Falls back to a default style so later calls never see null; the cast throws if the bean
        // holds another style type.
        SolmenoLineStyle lineStyle = (SolmenoLineStyle) curObj.getStyle();
        if (lineStyle == null) {
            lineStyle = new SolmenoLineStyle();
        }
        boolean isBorderLine = lineStyle.isBorderLine();

        ArrowStyleInfo beginArrowStyle = new ArrowStyleInfo(lineW, lineC, lineStyle, beginStyle, ARROW_BEGIN);
        ArrowStyleInfo endArrowStyle = new ArrowStyleInfo(lineW, lineC, lineStyle, endStyle, ARROW_END);

        String[] coord1Arr = pathArr[0].split(",");
        String[] coord2Arr = pathArr[1].split(",");

        svg.append("<g transform='translate(").append(x).append(",").append(y).append(")'>");

        String s_x1 = coord1Arr[0];
        String s_x2 = coord2Arr[0];
        String s_y1 = coord1Arr[1];
        String s_y2 = coord2Arr[1];

        double lx1 = Double.parseDouble(s_x1);
        double ly1 = Double.parseDouble(s_y1);
        double lx2 = Double.parseDouble(s_x2);
        double ly2 = Double.parseDouble(s_y2);

        double startX1 = lx1;
        double startY1 = ly1;
        double finalX2 = lx2;
        double finalY2 = ly2;

        // rot is treated as degrees, since every sin call below converts it with PI/180.
        double rot = calcRotate(lx1, ly1, lx2, ly2, endArrowStyle);

        // If the rotation is invalid, proceed but don't adjust
        // end points because that will cause more weirdness.
        if (!Double.isNaN(rot) && !Double.isInfinite(rot)) {
            // The start arrow faces the other way, so its angle is turned by 180 degrees;
            // sin(rot+180) is -sin(rot), so ay flips sign relative to the end.
            double startRot = rot + 180;
            // Pull the line ends back so they stop at the arrow heads
            if (beginStyle > 0) {
                double gap = 0;
                // lineW / 2 is integer division, so widths 4 and 5 both add 2. With arrow width 4,
                // start gap 0 and lineW 4, gap is 2 + 0 + 2 = 4.
                gap += ((beginArrowStyle.getArrowWidth() / 2) + lineStyle.getStartGap() + (lineW / 2));
                double ay = gap * Math.sin(startRot * Math.PI / 180);
                // bx equals |gap*cos(angle)|, the horizontal share of the gap, and its sign comes
                // from which end lies further left. Example: rot 0 and gap 4 give ay 0 and bx 4;
                // with lx1 < lx2, bx becomes -4 and the start moves from x 0 to 4, toward the
                // other end.
                double bx = Math.sqrt(Math.pow(gap, 2) - Math.pow(ay, 2));

                if (lx1 < lx2) {
                    bx = -bx;
                }
                startX1 = startX1 - bx;
                startY1 = startY1 - ay;
            }
            // Same construction for the end, using the end arrow width and end gap; when lx2 >
            // lx1, bx stays positive, so finalX2 moves back toward the start.
            if (endStyle > 0) {
                double gap = 0;
                gap += ((endArrowStyle.getArrowWidth() / 2) + lineStyle.getEndGap() + (lineW / 2));
                double ay = gap * Math.sin(rot * Math.PI / 180);
                double bx = Math.sqrt(Math.pow(gap, 2) - Math.pow(ay, 2));

                if (lx2 < lx1) {
                    bx = -bx;
                }
                finalX2 = lx2 - bx;
                finalY2 = ly2 - ay;
            }
            // Shifts lx2/ly2, which only the addArrow calls below read, back by the end gap alone
            // along the same direction; lx1/ly1 are not shifted by the start gap.
            if (lineStyle.getEndGap() > 0) {
                double ay = lineStyle.getEndGap() * Math.sin(rot * Math.PI / 180);
                double bx = Math.sqrt(Math.pow(lineStyle.getEndGap(), 2) - Math.pow(ay, 2));

                if (lx2 < lx1) {
                    bx = -bx;
                }
                lx2 -= bx;
                ly2 -= ay;
            }
        }

        // Separate buffers let the bordered inner line and its arrows be emitted together after
        // the outer line and its arrows.
        StringBuffer lineSVG = new StringBuffer();
        StringBuffer borderLineSVG = new StringBuffer();

        lineSVG.append("<line x1='").append(startX1).append("' y1='").append(startY1).append("' ");
        lineSVG.append("x2='").append(finalX2).append("' y2='").append(finalY2).append("' ");
        lineSVG.append(getDashArraySVG(lineP, lineW));
        // Define the border line using the line SVG without the color to build off of
        if (isBorderLine) {
            borderLineSVG.append(lineSVG);
        }
        lineSVG.append("stroke='").append(lineC).append("' stroke-width='").append(lineW).append("' />");
        if (isBorderLine) {
            // The inner stroke is 2 narrower, leaving one unit of outer colour on each side: linew
            // 3 gives lineW 4 and an inner width of 2.
            borderLineSVG.append("stroke='").append(lineStyle.getBorderedInnerColor()).append("' stroke-width='").append(lineW - 2).append("' />");
        }

        // Arrows get the unshortened start point; the border pass repeats each arrow with the last
        // flag set to true.
        if (beginStyle > 0) {
            addArrow(lineSVG, beginArrowStyle, lx1, ly1, lx2, ly2, false, lineStyle, false);
            if (isBorderLine) {
                addArrow(borderLineSVG, beginArrowStyle, lx1, ly1, lx2, ly2, false, lineStyle, true);
            }
        }

        if (endStyle > 0) {
            addArrow(lineSVG, endArrowStyle, lx1, ly1, lx2, ly2, false, lineStyle, false);
            if (isBorderLine) {
                addArrow(borderLineSVG, endArrowStyle, lx1, ly1, lx2, ly2, false, lineStyle, true);
            }
        }

        // SVG paints later elements on top, so the inner bordered line must follow the outer one
        // to show as a core over it.
        svg.append(lineSVG);
        if (isBorderLine) {
            svg.append(borderLineSVG);
        }
    }

    @Override
    public void buildTextGTransform(Attributes attrs, ObjectSVGBean curObj) {
        try {
            // Takes the path from the bean rather than attrs. Fewer than two points, or a
            // non-numeric coordinate caught below, marks the bean invalid; only
            // NumberFormatException is caught.
            String path = curObj.getLinePath();
            String[] pathArr = path.split(";");

            if (pathArr.length < 2) {
                curObj.setIsValid(false);
                return;
            }

            String[] coord1Arr = pathArr[0].split(",");
            String[] coord2Arr = pathArr[1].split(",");

            String s_x1 = coord1Arr[0];
            String s_x2 = coord2Arr[0];
            String s_y1 = coord1Arr[1];
            String s_y2 = coord2Arr[1];

            double x1 = Double.parseDouble(s_x1);
            double y1 = Double.parseDouble(s_y1);
            double x2 = Double.parseDouble(s_x2);
            double y2 = Double.parseDouble(s_y2);

            double xdiff = x2 - x1;
            double ydiff = y2 - y1;

            // atan drops direction and yields -90..90 degrees: 0,0->10,10 and 10,10->0,0 both give
            // 45. A vertical line divides by zero, giving ±Infinity and about ±90; two equal
            // points give NaN, which fails every branch test.
            double rot = Math.atan(ydiff / xdiff) * 180 / Math.PI;

            double x, y;
            // Each slope band offsets the midpoint differently. Example 0,0->10,10: rot 45, so x =
            // 5 + 5*sin45 - 5 ≈ 3.54 and y = 5 + 5 = 10.
            if (rot <= 90 && rot >= 45) {
                x = (x1 + xdiff / 2) + 5 * Math.sin(rot * Math.PI / 180) - 5;
                y = (y1 + ydiff / 2) + 5;
            } else if (rot < 45 && rot >= 0) {
                x = (x1 + xdiff / 2) - 10 * Math.cos(rot * Math.PI / 180);
                y = y1 + ydiff / 2;
            } else if (rot <= -45 && rot > -90) {
                x = (x1 + xdiff / 2) - 10 * Math.sin(rot * Math.PI / 180) - 15;
                y = (y1 + ydiff / 2) - 10 * Math.sin(rot * Math.PI / 180) - 10;
            } else {
                x = (x1 + xdiff / 2) - 5 * Math.cos(rot * Math.PI / 180) + 10;
                y = (y1 + ydiff / 2) - 5;
            }
            // Non-finite results fall back to 0; for a NaN rot only x needs this, since the final
            // branch's y does not use rot.
            if (Double.isNaN(x) || Double.isInfinite(x)) x = 0;
            if (Double.isNaN(y) || Double.isInfinite(y)) y = 0;
            // Writes only attribute text into the bean's buffer and records the same point as the
            // text centre.
            curObj.getSVG().append("transform='translate(");
            curObj.getSVG().append(x);
            curObj.getSVG().append(",").append(y).append(")'");
            curObj.setTextCenterX(x);
            curObj.setTextCenterY(y);
        }
        catch (NumberFormatException nfe) {
            curObj.setIsValid(false);
        }
    }
}
