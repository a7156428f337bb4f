/*
 * Builds SVG markup for line decorations and for placing text on lines, shared by concrete
 * builders that implement build and buildTextGTransform. addArrow is the entry point for
 * arrowheads: calcRotate derives the line's angle, getArrowPosition picks the anchor point and
 * final angle, and then the style's type selects one of seventeen shape writers. Each shape writer
 * appends a translated and rotated <g> group to the caller's StringBuffer. Most shape writers
 * close each element through appendArrowStrokeInfo, which applies the bordered-line width and
 * colour override; type 17 writes its own stroke. getDashArraySVG produces a stroke-dasharray
 * attribute, and the two getOrthoTextCenter methods walk a semicolon-separated point list to find
 * the middle of an orthogonal line.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.svg.styles.SolmenoLineStyle;
import com.solmeno.transform.svg.styles.arrows.ArrowStyleInfo;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public abstract class AbstractToolsSVGBuilder implements SVGConstants
{
	/**
	 * Position string that makes getArrowPosition anchor the arrow at the second point and turn it
	 * by 180 degrees; the field is not final, so a subclass that reassigns it changes what
	 * matches.
	 */
	protected String ARROW_END = "end";
	/**
	 * getArrowPosition checks only ARROW_END, so any other position string, this value included,
	 * puts the arrow at the line's first point with the angle unchanged.
	 */
	protected String ARROW_BEGIN = "begin";

	private static final Logger logger = LoggerFactory
			.getLogger(AbstractToolsSVGBuilder.class);

	/**
	 * Always throws, so neither this class nor a subclass that keeps this method can be copied
	 * through clone.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}

	public abstract void build(StringBuffer sb, ObjectSVGBean dsb,
			Attributes attrs);

	public abstract void buildTextGTransform(Attributes attrs,
			ObjectSVGBean curObj);

	/**
	 * Add arrows to lines
	 */

	protected void addArrow(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double lx1, double ly1, double lx2, double ly2,
			boolean isOrtho, SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		// The angle is taken from the raw coordinates, before the NaN and infinity replacement
		// below, so a bad coordinate can yield a NaN angle that getArrowPosition then turns into
		// 0.
		double rot = calcRotate(lx1, ly1, lx2, ly2, arrowStyle);

		// Non-finite coordinates become -10000 so that the translate() written into the SVG
		// carries a finite number instead of NaN or Infinity text.
		if (Double.isNaN(lx1) || Double.isInfinite(lx1))
		{
			lx1 = -10000;
		}
		if (Double.isNaN(ly1) || Double.isInfinite(ly1))
		{
			ly1 = -10000;
		}
		if (Double.isNaN(lx2) || Double.isInfinite(lx2))
		{
			lx2 = -10000;
		}
		if (Double.isNaN(ly2) || Double.isInfinite(ly2))
		{
			ly2 = -10000;
		}

		// pos holds x, y and the rotation in degrees for the group transform that every shape
		// writer emits.
		double[] pos = getArrowPosition(rot, lx1, ly1, lx2, ly2, isOrtho,
				arrowStyle.getArrowPosition());

		// Types outside 1 to 17 match no case, so nothing at all is appended for them.
		switch (arrowStyle.getType()) {
		case 1:
			addArrow1(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 2:
			addArrow2(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 3:
			addArrow3(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 4:
			addArrow4(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 5:
			addArrow5(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 6:
			addArrow6(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 7:
			addArrow7(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 8:
			addArrow8(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 9:
			addArrow9(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 10:
			addArrow10(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 11:
			addArrow11(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 12:
			addArrow12(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 13:
			addArrow13(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 14:
			addArrow14(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 15:
			addArrow15(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 16:
			addArrow16(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		case 17:
			addArrow17(sb, arrowStyle, pos, lineStyle, isBorderLine);
			break;
		}
	}

    /**
     * Finishes an element opened by a shape writer: it writes the optional fill, then stroke and
     * stroke-width, and closes the tag with '/>'. For a bordered line the arrow takes the style's
     * inner colour and a width 2 smaller, so width 3 becomes 1. A null fillColor writes no fill
     * attribute, which lets ellipses that already carry fill='#FFFFFF' avoid a second one, and the
     * bordered override never adds a fill where none was asked for.
     */
    private void appendArrowStrokeInfo(StringBuffer sb,
                                       double strokeWidth,
                                       String strokeColor,
                                       String fillColor,
                                       SolmenoLineStyle lineStyle,
                                       boolean isBorderLine) {
        if (isBorderLine) {
            strokeWidth -= 2.0;
            strokeColor = lineStyle.getBorderedInnerColor();
        }
        if(fillColor != null){
            if (isBorderLine) {
                fillColor = lineStyle.getBorderedInnerColor();
            }
            sb.append("fill='").append(fillColor).append("' ");
        }
        sb.append("stroke='").append(strokeColor)
          .append("' stroke-width='")
          .append(strokeWidth).append("' />");
    }

	/**
	 * Open chevron drawn as an unfilled path: the tip sits at (lineW, 0) and the arms end at x = 1
	 * + 3*lW + lineW, y = ±(1 + 2*lineW). With lineW 1, lW becomes 2, giving arms at (8, -3) and
	 * (8, 3) around a tip at (1, 0); with lineW 2 the arms reach (9, ±5).
	 */
	private void addArrow1(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		double lW = lineW * 1.0;

		// A width of exactly 1 is raised to 2 only for the length along x; the arm spread in this
		// shape still uses lineW.
		if (lineW == 1.0)
		{
			lW = 2.0;
		}

		double arrowOffset = lineW;

		// Translating to the anchor and rotating by pos[2] puts every shape in a local frame whose
		// +x axis runs from the anchor into the line, so a tip at or near x = 0 lands on the
		// line's end point.
		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
        sb.append("<path d='M")
          .append(1.0 + ((lW * 2) + lW) + arrowOffset)
          .append(",")
          .append(-(1.0 + lineW * 2));
		sb.append(" L").append(arrowOffset).append(",0 L")
          .append(1.0 + ((lW * 2) + lW) + arrowOffset)
          .append(",").append((1.0 + lineW * 2))
          .append(" M0,0z' fill='none' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Solid triangle filled with the line colour: tip at (1 + lineW, 0) and base corners at x = 1
	 * + 3*lW + lineW, y = ±(1 + lW). With lineW 1 (lW 2) the points are (2,0), (8,-3), (8,3).
	 */
	private void addArrow2(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		double lW = lineW * 1.0;

		if (lineW == 1.0)
		{
			lW = 2.0;
		}

		double arrowOffset = lineW;

		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<polygon points='").append((1.0 + arrowOffset)).append(",")
				.append(0).append(" ");
		sb.append((1.0 + ((lW * 2) + lW) + arrowOffset)).append(",")
				.append(-(1.0 + lW)).append(" ");
		sb.append((1.0 + ((lW * 2) + lW) + arrowOffset)).append(",")
				.append((1.0 + lW)).append("' ");
        appendArrowStrokeInfo(sb, lineW, lineC, lineC, lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Same outline as type 2 except that the tip sits at (lineW, 0), one unit nearer the anchor,
	 * and the interior is white; lineW 1 gives (1,0), (8,-3), (8,3). A bordered line replaces the
	 * white fill with the inner colour.
	 */
	private void addArrow3(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		double lW = lineW * 1.0;

		if (lineW == 1.0)
		{
			lW = 2.0;
		}

		double arrowOffset = lineW;

		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<polygon points='").append((0.0 + arrowOffset)).append(",")
				.append(0).append(" ");

		sb.append((1.0 + ((lW * 2) + lW) + arrowOffset)).append(",")
				.append(-(1.0 + lW)).append(" ");
		sb.append((1.0 + ((lW * 2) + lW) + arrowOffset)).append(",")
				.append((1.0 + lW)).append("' ");

        appendArrowStrokeInfo(sb, lineW, lineC, "#FFFFFF", lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Fixed-size white triangle whose tip is exactly on the anchor; only the stroke depends on the
	 * style's width.
	 */
	private void addArrow4(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<polygon points='0,0 ");
		sb.append("12,7 ");
		sb.append("12,-7' ");

        appendArrowStrokeInfo(sb, lineW, lineC, "#FFFFFF", lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * White diamond reaching 16 units from the anchor and 12 wide; type 7 draws the same outline
	 * filled with the line colour.
	 */
	private void addArrow5(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<polygon points='0,0 ");
		sb.append("8,6 ");
		sb.append("16,0 ");
		sb.append("8,-6' ");

        appendArrowStrokeInfo(sb, lineW, lineC, "#FFFFFF", lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Open V formed by two line elements from the anchor to (12, -5) and (12, 5).
	 */
	private void addArrow6(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='12' y2='-5' ");
		// Both strokes go through the helper, so the bordered width and colour apply to both
		// lines.
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='12' y2='5' ");

        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");
	}

	private void addArrow7(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();

		sb.append("<g transform='translate(").append(pos[0]).append(",")
				.append(pos[1]).append(") rotate(").append(pos[2])
				.append(")'>");
		sb.append("<polygon points='0,0 ");
		sb.append("8,6 ");
		sb.append("16,0 ");
		sb.append("8,-6' ");

        appendArrowStrokeInfo(sb, lineW, lineC, lineC, lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Short open V to (6, ±4) plus a 12-unit bar across the line at the anchor itself.
	 */
	private void addArrow8(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='6' y2='-4' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='6' y2='4' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='-6' ");
		sb.append("x2='0' y2='6' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * Two lines from (0, ±6) meet at (8, 0) and a third runs from the anchor to that point, so the
	 * pair opens toward the anchor; a white circle of radius 3 centred at x = 12 follows, spanning
	 * x = 9 to 15.
	 */
	private void addArrow9(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='0' y1='-6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		// The ellipse carries its own white fill, so the helper gets a null fill to avoid a second
		// fill attribute; on a bordered line only its stroke changes.
		sb.append("<ellipse fill='#FFFFFF' cx='12' cy='0' rx='3' ry='3' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * Same three converging lines as type 9, with a bar across the line at x = 10 in place of the
	 * circle.
	 */
	private void addArrow10(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='0' y1='-6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='10' y1='-5' ");
		sb.append("x2='10' y2='5' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * Two 10-unit bars across the line at x = 5 and x = 10, with nothing drawn at the anchor.
	 */
	private void addArrow11(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='10' y1='-5' ");
		sb.append("x2='10' y2='5' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='5' y1='-5' ");
		sb.append("x2='5' y2='5' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * Single bar across the line at x = 5, leaving the anchor itself unmarked.
	 */
	private void addArrow12(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='5' y1='-5' ");
		sb.append("x2='5' y2='5' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * Bar at x = 5 followed by a white circle of radius 3 centred at x = 9, so the circle spans x
	 * = 6 to 12 just past the bar.
	 */
	private void addArrow13(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='5' y1='-5' ");
		sb.append("x2='5' y2='5' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<ellipse fill='#FFFFFF' cx='9' cy='0' rx='3' ry='3' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * The three converging lines of type 9 with nothing beyond them.
	 */
	private void addArrow14(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='0' y1='-6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='6' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("<line x1='0' y1='0' ");
		sb.append("x2='8' y2='0' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * White circle of radius 4 centred at x = 4, so its edge touches the anchor and it extends 8
	 * units into the line.
	 */
	private void addArrow15(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<ellipse fill='#FFFFFF' cx='4' cy='0' rx='4' ry='4' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");

	}

	/**
	 * One slanted stroke from (3, -3) to (9, 4) that crosses the line near the anchor.
	 */
	private void addArrow16(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<line x1='3' y1='-3' ");
		sb.append("x2='9' y2='4' ");
        appendArrowStrokeInfo(sb, lineW, lineC, null, lineStyle, isBorderLine);
		sb.append("</g>");
	}

	/**
	 * Small filled triangle sized by lineW: x and y start at lineW, and below width 3 the base
	 * moves out by one and the whole shape shifts by lineW. With lineW 2 the points are (3,0),
	 * (5,-2), (5,2); with lineW 4 they are (1,0), (4,-4), (4,4).
	 */
	private void addArrow17(StringBuffer sb, ArrowStyleInfo arrowStyle,
			double pos[], SolmenoLineStyle lineStyle, boolean isBorderLine)
	{
		double lineW = arrowStyle.getArrowLineWidth();
		String lineC = arrowStyle.getLineColor();
		double x = lineW;
		double y = lineW;
		double arrowOffset = 0.0;

		if (lineW < 3)
		{
			x = x + 1;
			arrowOffset = lineW;
		}

		sb.append("<g transform='translate(" + pos[0] + "," + pos[1] + ") rotate(" + pos[2] + ")'>");
		sb.append("<polygon points='").append((1.0 + arrowOffset)).append(",")
				.append(0).append(" ");
		sb.append((x + arrowOffset) + "," + (-y) + " ");
		sb.append((x + arrowOffset) + "," + (y) + "' ");

		// Here the stroke width is fixed at 4 (2 on a bordered line) and fill and stroke share one
		// colour, so this shape writes its attributes directly instead of calling
		// appendArrowStrokeInfo.
		int aLineW = 4;
		String aLineC = lineC;

		if (isBorderLine)
		{
			aLineW = 2;
			aLineC = lineStyle.getBorderedInnerColor();
		}

		sb.append("fill='" + aLineC + "' stroke='" + aLineC
				+ "' stroke-width='" + aLineW + "' />");
		sb.append("</g>");

	}	
	
	/**
	 * Returns {x, y, degrees} for the group transform. For an end arrow the anchor moves to the
	 * second point and the angle turns by 180 so that the local +x axis again points into the
	 * line; for example, a rightward line at 0 degrees puts an end arrow at (lx2, ly2) rotated
	 * 180.
	 */
	private double[] getArrowPosition(double rot, double lx1, double ly1,
			double lx2, double ly2, boolean isOrtho, String type)
	{
		double startx = lx1;
		double starty = ly1;

		// Comparing the text form detects NaN, which calcRotate gives for coincident points (0/0);
		// the angle then becomes 0 so that the transform holds a number.
		if (String.valueOf(rot).equals("NaN"))
		{
			rot = 0;
		}

		if (isOrtho)
		{
			// -0 is the int literal zero, and both 0.0 and -0.0 compare equal to it; an ortho line
			// at that angle whose second point lies left of the first is turned by 180.
			if (rot == -0 && lx2 < lx1)
			{
				rot = rot + 180;
			}
		}

		// type must not be null or this throws NullPointerException; only ARROW_END moves the
		// anchor.
		if (type.equals(ARROW_END))
		{
			rot = rot + 180;

			startx = lx2;
			starty = ly2;
		}

		double[] pos = new double[3];
		pos[0] = startx;
		pos[1] = starty;
		pos[2] = rot;

		return pos;
	}


	/**
	 * Converts the direction from (x1, y1) to (x2, y2) into degrees. Math.atan covers only -90 to
	 * 90, so the branches shift by quadrant: (0,0)->(10,10) gives 45, (0,0)->(-10,10) gives
	 * -45+180 = 135, (0,0)->(-10,-10) gives 45+180 = 225, and (0,0)->(10,-10) gives -45+360 = 315.
	 * A leftward line gives 180, a vertical one an infinite ratio whose atan yields 90 or 270, and
	 * equal points NaN.
	 */
	protected double calcRotate(double x1, double y1, double x2, double y2,
			ArrowStyleInfo arrowStyle)
	{
		double xdiff;
		double ydiff;
		xdiff = (x2 - x1);
		ydiff = (y2 - y1);
		double rot = Math.atan(ydiff / xdiff) * 180 / Math.PI;
		if (x1 > x2 && y1 < y2)
		{
			rot = 180 + rot;
		}
		else if (x2 < x1 && y2 <= y1)
		{
			rot = 180 + rot;
		}
		else if (x2 >= x1 && y2 < y1)
		{
			rot = 360 + rot;
		}

		return rot;
	}

	/**
	 * Returns a complete stroke-dasharray attribute with a trailing space, ready to splice into an
	 * element. Dash and gap scale with lineW + 1: with lineW 1, pattern 1 gives '2,4', 2 gives '4,
	 * 8', 3 gives '10, 16' and 4 gives '10, 6'. Pattern 0 and any unknown value give '23, 0', a
	 * dash with no gap, which draws a continuous stroke.
	 */
	protected String getDashArraySVG(int lineP, int lineW)
	{
		StringBuffer sb = new StringBuffer("stroke-dasharray='");

		switch (lineP) {
		case 1: // DotLine
			sb.append(((1 * (lineW + 1)) + "," + (2 * (lineW + 1)))).append("' ");
			break;
		case 2: // Dashed Line
			sb.append(((2 * (lineW + 1)) + ", " + (4 * (lineW + 1)))).append("' ");
			break;
		case 3:
			sb.append(((5 * (lineW + 1)) + ", " + (8 * (lineW + 1)))).append("' ");
			break;
		case 4:
			sb.append(((5 * (lineW + 1)) + ", " + (3 * (lineW + 1)))).append("' ");
			break;
		case 0:
		default:
			sb.append("23, 0' ");
			break;
		}

		return sb.toString();
	}

	/**
	 * Finds the point halfway along an orthogonal polyline read as 'x,y;x,y;...'. A segment counts
	 * its horizontal length when y is unchanged, otherwise its vertical length, and the first
	 * point is measured the same way from (0,0). Once the running length reaches half of
	 * getTotalLength, the remainder is measured from the segment's start toward its end. Example:
	 * '0,0;10,0;10,20' with total 30 reaches 30 on the last segment with prevLength 10, so the
	 * result is 5 along from (10,0): (10,5).
	 */
	protected double[] getOrthoTextCenterVersion2(ObjectSVGBean curObj)
	{
		String path = curObj.getLinePath();

		double totalLength = curObj.getTotalLength();
		double curLen = 0.0;
		double cpx = 0.0;
		double cpy = 0.0;

		double p1x = 0.0;
		double p1y = 0.0;
		double p2x = 0.0;
		double p2y = 0.0;
		double prevLength = 0.0;
		double posOnSegment = 0.0;

		StringTokenizer st = new StringTokenizer(path, ";");

		while (st.hasMoreTokens())
		{
			String curToken = st.nextToken();
			String[] curTokenArr = curToken.split(",");
			// A token without a comma throws ArrayIndexOutOfBoundsException when index 1 is read.
			p2x = SVGUtil.getNormalizedDoubleFromString(curTokenArr[0]);
			p2y = SVGUtil.getNormalizedDoubleFromString(curTokenArr[1]);

			if (p1y == p2y)
			{
				curLen = curLen + Math.abs(p2x - p1x);
			}
			else
			{
				curLen = curLen + Math.abs(p2y - p1y);
			}

			// With >=, a running length exactly equal to half stops here, and posOnSegment is then
			// the whole segment, giving its end point.
			if (curLen >= (totalLength / 2.0))
			{
				posOnSegment = (totalLength / 2.0) - prevLength;
				break;
			}

			// prevLength keeps the length up to the next segment's start, which posOnSegment
			// needs.
			prevLength = curLen;
			p1x = p2x;
			p1y = p2y;
		}

		// If the loop ran out without reaching half, p1 equals p2 and posOnSegment is 0, so the
		// result is the last point; an empty path gives (0, 0).
		if (p1x == p2x)
		{
			cpx = p1x;
			if (p2y > p1y)
			{
				cpy = p1y + posOnSegment;
			}
			else
			{
				cpy = p1y - posOnSegment;
			}
		}
		else
		{
			cpy = p1y;
			if (p2x > p1x)
			{
				cpx = p1x + posOnSegment;
			}
			else
			{
				cpx = p1x - posOnSegment;
			}
		}

		double[] da = new double[2];
		da[0] = cpx;
		da[1] = cpy;

		return da;
	}

	/**
	 * Walks the path like getOrthoTextCenterVersion2, but it tests x to detect vertical segments,
	 * needs the running length to pass half strictly, and tracks no position within the segment.
	 * On the segment that crosses the midpoint it returns the start coordinate on the fixed axis
	 * and half the signed difference on the other axis: '0,0;10,0;10,20' with total 30 breaks on
	 * (10,0)->(10,20) and returns (10, 10).
	 */
	protected double[] getOrthoTextCenterVersion1(ObjectSVGBean curObj)
	{
		String path = curObj.getLinePath();

		double totalLength = curObj.getTotalLength();
		double curLen = 0.0;
		double cpx;
		double cpy;

		double p1x = 0.0;
		double p1y = 0.0;
		double p2x = 0.0;
		double p2y = 0.0;

		StringTokenizer st = new StringTokenizer(path, ";");

		while (st.hasMoreTokens())
		{
			String curToken = st.nextToken();
			String[] curTokenArr = curToken.split(",");
			p2x = SVGUtil.getNormalizedDoubleFromString(curTokenArr[0]);
			p2y = SVGUtil.getNormalizedDoubleFromString(curTokenArr[1]);

			if (p1x == p2x)
			{
				curLen = curLen + Math.abs(p2y - p1y);
			}
			else
			{
				curLen = curLen + Math.abs(p2x - p1x);
			}

			// Strict >, so a running length equal to half does not stop here and the walk goes on
			// to the next segment.
			if (curLen > (totalLength / 2.0))
			{
				break;
			}
			p1x = p2x;
			p1y = p2y;
		}

		// Without a break, p1 and p2 are both the last point, so this gives the last x with y 0;
		// an empty path gives (0, 0).
		if (p1x == p2x)
		{
			cpx = p1x;
			cpy = (p2y - p1y) / 2.0;
		}
		else
		{
			cpy = p1y;
			cpx = (p2x - p1x) / 2.0;
		}
		double[] da = new double[2];
		da[0] = cpx;
		da[1] = cpy;

		return da;
	}

}
