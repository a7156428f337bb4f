package com.solmeno.transform.svg;

import java.util.Hashtable;

/**
 * Singleton builder for flowchart shapes. Each create method appends one shape to svg in the same
 * order: addStartGTag, then an optional shadow copy when dsx is set, then the styled outline on
 * top of it.
 */
public class FlowChartSVGBuilder extends AbstractShapeSVGBuilder {
  private static FlowChartSVGBuilder ref;

  private FlowChartSVGBuilder() {
  }

  /**
   * Return the shared instance of this class.
   * 
   * @return FlowChartSVGBuilder
   */
  public static FlowChartSVGBuilder getInstance() {
    // The instance is created on the first call and returned on every later one.
    if (ref == null) {
      ref = new FlowChartSVGBuilder();
    }
    return ref;
  }

  /**
   * overridden clone to ensure singleton pattern
   * 
   * @return clone
   * @throws CloneNotSupportedException
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
      // Throwing here stops clone from producing a second instance.
      throw new CloneNotSupportedException();
  }

  /**
   * Creates the markup for Decision SVG
   * 
   * @param svg
   *            StringBuffer to append svg markup
   * @param props
   *            Hashtable Hashtable containing properties of the shape
   * @param shapeCount
   *            int number of the shape
   */
  public void createDecision(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      // width and height must be Double values. A missing key throws a NullPointerException and
      // any other type throws a ClassCastException. The same holds in every method below.
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      // The shadow is drawn before the main shape so the main shape paints over it. It is wrapped
      // in a group translated by dsx, dsy, and dsy must be a Double whenever dsx is present. The
      // group closes straight after addShadowStyle, so that call is relied on to end the element.
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        // Sums after a string stay in parentheses because + with a String on its left joins text.
        // For example, " + w + 1.0" would write both numbers instead of adding them.
        svg.append(" points=\"" + (w / 2.0) + "," + 0 + " ");
        svg.append(w + "," + (h / 2.0) + " ");
        svg.append((w / 2.0) + "," + h + " ");
        svg.append("0," + (h / 2.0) + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      // A diamond through the edge midpoints. Example w = 100, h = 60: 50,0 100,30 50,60 0,30.
      svg.append("<polygon ");
      svg.append(" points=\"" + (w / 2.0) + "," + 0 + " ");
      svg.append(w + "," + (h / 2.0) + " ");
      svg.append((w / 2.0) + "," + h + " ");
      svg.append("0," + (h / 2.0) + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates the markup for Document shape SVG.
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createDocument(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");
        svg.append(" d=\"M0,0");
        svg.append(" L" + w + "," + 0);
        svg.append(" L" + w + "," + h);
        svg.append(" Q" + (3.0 * w / 4.0) + "," + (3.0 * h / 4.0) + " " + (w / 2.0) + "," + h);
        svg.append(" Q" + (w / 4.0) + "," + (5.0 * h / 4.0) + " " + 0 + "," + h);
        svg.append(" L0,0 Z\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }

      svg.append("<path");
      svg.append(" d=\"M0,0");
      svg.append(" L" + w + "," + 0);
      svg.append(" L" + w + "," + h);
      // The bottom edge is a wave. The first curve bows up with its control at 3h/4, and the
      // second bows down with its control at 5h/4. The second curve reaches 9h/8 at its middle, so
      // the outline dips h/8 below the height. Example h = 40: the lowest point is 45.
      svg.append(" Q" + (3.0 * w / 4.0) + "," + (3.0 * h / 4.0) + " " + (w / 2.0) + "," + h);
      svg.append(" Q" + (w / 4.0) + "," + (5.0 * h / 4.0) + " " + 0 + "," + h);
      svg.append(" L0,0 Z\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Method to add the markup for processes like predefined process
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createPredefinedProcess(StringBuffer svg, Hashtable props, int shapeCount) {
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      this.addStartGTag(svg, props, shapeCount);

      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<rect");
        svg.append(" width=\"" + w + "\"");
        svg.append(" height=\"" + h + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<rect");
      svg.append(" width=\"" + w + "\"");
      svg.append(" height=\"" + h + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");

      // vertical bars 10 units in from the left and right edges
      svg.append("<line x1=\"10\" y1=\"0\" x2=\"10\" y2=\"" + h + "\" ");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
      // Both bars are a fixed 10 units from the edges and do not scale with the shape. With w
      // below 20, the right bar falls left of the left one. The bars take their style from
      // addStyleFill, like the body.
      svg.append("<line x1=\"" + (w - 10.0) + "\" y1=\"0\" x2=\"" + (w - 10.0) + "\" y2=\"" + h + "\" ");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");

    }

    /**
     * Creates the markup for Data shape SVG.
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createInputOutput(StringBuffer svg, Hashtable props, int shapeCount) {
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      this.addStartGTag(svg, props, shapeCount);

      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon");
        svg.append(" points=\"" + (w / 6) + "," + 0 + " ");
        svg.append((7.0 * w / 6.0) + "," + 0 + " ");
        svg.append((5.0 * w / 6.0) + "," + h + " ");
        svg.append((-w / 6.0) + "," + h + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<polygon");
      // A parallelogram from -w/6 to 7w/6. Each horizontal edge is w long and skewed w/3 over the
      // height. w / 6 is a floating division because w is a double. Example w = 60, h = 30: 10,0
      // 70,0 50,30 -10,30.
      svg.append(" points=\"" + (w / 6) + "," + 0 + " ");
      svg.append((7.0 * w / 6.0) + "," + 0 + " ");
      svg.append((5.0 * w / 6.0) + "," + h + " ");
      svg.append((-w / 6.0) + "," + h + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Punched Tape shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createPaperTape(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");
        svg.append(" d=\"M" + w + "," + 0); // start
        svg.append(" L" + w + "," + h);
        svg.append(" Q" + (3.0 * w / 4.0) + "," + (3.0 * h / 4.0) + " " + (w / 2.0) + "," + h);
        svg.append(" Q" + (w / 4.0) + "," + (5.0 * h / 4.0) + " " + 0 + "," + h);
        svg.append(" L0,0");

        svg.append(" Q" + (w / 4.0) + "," + (h / 4.0) + " " + (w / 2.0) + "," + 0);
        svg.append(" Q" + (3.0 * w / 4.0) + "," + (-h / 4.0) + " " + w + "," + 0 + " Z\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }

      svg.append("<path");
      // The path runs down the right edge, then right to left along the bottom, then up the left
      // edge and across the top. This lets Z close at the start with no extra edge.
      svg.append(" d=\"M" + w + "," + 0); // start
      svg.append(" L" + w + "," + h);
      svg.append(" Q" + (3.0 * w / 4.0) + "," + (3.0 * h / 4.0) + " " + (w / 2.0) + "," + h);
      svg.append(" Q" + (w / 4.0) + "," + (5.0 * h / 4.0) + " " + 0 + "," + h);
      svg.append(" L0,0");

      // The top edge copies the bottom wave shifted up by h, with controls at h/4 and -h/4. The
      // tape keeps thickness h everywhere and rises h/8 above the box on the right half.
      svg.append(" Q" + (w / 4.0) + "," + (h / 4.0) + " " + (w / 2.0) + "," + 0);
      svg.append(" Q" + (3.0 * w / 4.0) + "," + (-h / 4.0) + " " + w + "," + 0 + " Z\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Direct Access Storage
     * shape and appends the markup for the shape to the StringBuffer svg
     * 
     * @param svg
     *            StringBuffer to append svg markup
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param shapeCount
     *            int number of the shape
     */
    public void createDirectData(StringBuffer svg, Hashtable props, int shapeCount) {
      addStartGTag(svg, props, shapeCount);

      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");
        svg.append(" d=\"M" + 0 + "," + 0); // start
        svg.append(" Q" + "0," + (-h / 8.0) + " " + (w / 2.0) + "," + (-h / 8.0));
        svg.append(" Q" + w + "," + (-h / 8.0) + " " + w + "," + 0);
        svg.append(" L" + w + "," + (7.0 * h / 8.0));
        svg.append(" Q" + w + "," + h + " " + (w / 2.0) + "," + h);
        svg.append(" Q" + "0," + h + " " + 0 + "," + (7.0 * h / 8.0)); // end
        svg.append(" L0,0 Z\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<path");
      svg.append(" d=\"M" + 0 + "," + 0); // start
      // The top cap bulges up to -h/8 and the straight sides end at 7h/8, where the bottom curves
      // down to h. Example h = 80: the top reaches -10, the sides run to 70 and the bottom to 80.
      svg.append(" Q" + "0," + (-h / 8.0) + " " + (w / 2.0) + "," + (-h / 8.0));
      svg.append(" Q" + w + "," + (-h / 8.0) + " " + w + "," + 0);
      svg.append(" L" + w + "," + (7.0 * h / 8.0));
      svg.append(" Q" + w + "," + h + " " + (w / 2.0) + "," + h);
      svg.append(" Q" + "0," + h + " " + 0 + "," + (7.0 * h / 8.0)); // end
      svg.append(" L0,0 Z\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");

      // Three unfilled arcs are drawn after the body so they show over its fill. Their stroke
      // comes from lineC and lineW directly, not from addStyleFill, and fill none keeps them from
      // covering the body. Example h = 80: the arcs run from 0 to 10, 5 to 15 and 10 to 20.
      svg.append("<path");
      svg.append(" d=\"M" + 0 + "," + 0); // start
      svg.append(" Q" + "0," + (h / 8.0) + " " + (w / 2.0) + "," + (h / 8.0));
      svg.append(" Q" + w + "," + (h / 8.0) + " " + w + "," + 0 + "\"");

      svg.append(" stroke=\"" + props.get("lineC") + "\"");
      svg.append(" stroke-width=\"" + props.get("lineW") + "\"");
      svg.append(" fill=\"none\"");

      svg.append("/>");

      svg.append("<path");
      svg.append(" d=\"M" + 0 + "," + (h / 16.0)); // start
      svg.append(" Q" + "0," + (3.0 * h / 16.0) + " " + (w / 2.0) + "," + (3.0 * h / 16.0));
      svg.append(" Q" + w + "," + (3.0 * h / 16.0) + " " + w + "," + (h / 16.0) + "\"");

      svg.append(" stroke=\"" + props.get("lineC") + "\"");
      svg.append(" stroke-width=\"" + props.get("lineW") + "\"");
      svg.append(" fill=\"none\"");

      svg.append("/>");

      svg.append("<path");
      svg.append(" d=\"M" + 0 + "," + (h / 8.0)); // start
      svg.append(" Q" + "0," + (h / 4.0) + " " + (w / 2.0) + "," + (h / 4.0));
      svg.append(" Q" + w + "," + (h / 4.0) + " " + w + "," + (h / 8.0) + " \"");

      svg.append(" stroke=\"" + props.get("lineC") + "\"");
      svg.append(" stroke-width=\"" + props.get("lineW") + "\"");
      svg.append(" fill=\"none\"");

      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Stored Data shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createStoredData(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);

      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");
        svg.append(" d=\"M" + (w / 8.0) + "," + 0); // start
        svg.append(" L" + (9.0 * w / 8.0) + "," + 0);
        svg.append(" Q" + (7.0 * w / 8.0) + "," + (h / 2.0) + " " + (9.0 * w / 8.0) + "," + h);
        svg.append(" L" + (w / 8.0) + "," + h);
        svg.append(" Q" + (-w / 8.0) + "," + (h / 2.0) + " " + (w / 8.0) + "," + 0 + " Z\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }

      svg.append("<path");
      // The outline spans w/8 to 9w/8, so it sits w/8 to the right of the box. The left side
      // bulges out toward -w/8 and the right side curves in toward 7w/8. At mid-height both curves
      // reach exactly 0 and w. Example w = 80: M10,0 L90,0 Q70,h/2 90,h L10,h Q-10,h/2 10,0.
      svg.append(" d=\"M" + (w / 8.0) + "," + 0); // start
      svg.append(" L" + (9.0 * w / 8.0) + "," + 0);
      svg.append(" Q" + (7.0 * w / 8.0) + "," + (h / 2.0) + " " + (9.0 * w / 8.0) + "," + h);
      svg.append(" L" + (w / 8.0) + "," + h);
      svg.append(" Q" + (-w / 8.0) + "," + (h / 2.0) + " " + (w / 8.0) + "," + 0 + " Z\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Manual Input shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createManualInput(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();

      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        svg.append(" points=\"" + w + "," + 0 + " ");
        svg.append(w + "," + h + " ");
        svg.append("0," + h + " ");
        svg.append("0,15 ");
        svg.append(w + "," + 0 + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<polygon ");
      svg.append(" points=\"" + w + "," + 0 + " ");
      svg.append(w + "," + h + " ");
      svg.append("0," + h + " ");
      // The upper-left vertex sits at a fixed y of 15 whatever h is. When h is below 15 it lies
      // under the bottom edge.
      svg.append("0,15 ");
      svg.append(w + "," + 0 + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Manual Operation shape
     * and appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createManualOperation(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        svg.append(" points=\"" + -w / 8.0 + "," + 0 + " ");
        svg.append((9.0 * w / 8.0) + "," + 0 + " ");
        svg.append((7.0 * w / 8.0) + "," + h + " ");
        svg.append((w / 8.0) + "," + h + " ");
        svg.append((-w / 8.0) + "," + 0 + "\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<polygon ");
      // A trapezoid, wider at the top: -w/8 to 9w/8 on top, w/8 to 7w/8 below. -w / 8.0 needs no
      // parentheses because division binds tighter than the string join. Example w = 80: top -10
      // to 90, bottom 10 to 70.
      svg.append(" points=\"" + -w / 8.0 + "," + 0 + " ");
      svg.append((9.0 * w / 8.0) + "," + 0 + " ");
      svg.append((7.0 * w / 8.0) + "," + h + " ");
      svg.append((w / 8.0) + "," + h + " ");
      svg.append((-w / 8.0) + "," + 0 + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Internal Storage shape
     * and appends the markup for the shape to the StringBuffer svg
     * 
     * @param svg
     *            StringBuffer to append svg markup
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param shapeCount
     *            int number of the shape
     */
    public void createInternalStorage(StringBuffer svg, Hashtable props, int shapeCount) {
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      this.addStartGTag(svg, props, shapeCount);

      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");

        svg.append("<rect");
        svg.append(" width=\"" + w + "\"");
        svg.append(" height=\"" + h + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<rect");
      svg.append(" width=\"" + w + "\"");
      svg.append(" height=\"" + h + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
      // The inner lines are a fixed 10 units from the left and top edges, whatever the size.
      svg.append("<line x1=\"10\" y1=\"0\" x2=\"10\" y2=\"" + h + "\" ");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
      svg.append("<line x1=\"0\" y1=\"10\" x2=\"" + w + "\" y2=\"10\" ");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Tape Data shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param svg
     *            StringBuffer to append svg markup
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param shapeCount
     *            int number of the shape
     */
    public void createTapeData(StringBuffer svg, Hashtable props, int shapeCount) {
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();

      this.addStartGTag(svg, props, shapeCount);
      // When dsx is present, dsy, ds2x and ds2y must also be Doubles and lineW a String. A missing
      // one throws a NullPointerException and another type a ClassCastException.
      if (props.get("dsx") != null) {
        // The ellipse shadow is translated by dsx, dsy less half the width and height, unlike the
        // other shapes, which use dsx, dsy alone. Example dsx = 4, w = 40: the x translation is
        // -16.
        svg.append("<g transform='translate("
            + (((Double) props.get("dsx")).doubleValue() - (w / 2.0)) + ",");
        svg.append("" + (((Double) props.get("dsy")).doubleValue() - (h / 2.0)) + ")'>");
        svg.append("<ellipse");
        svg.append(" cx=\"" + (w / 2.0) + "\"");
        svg.append(" cy=\"" + (h / 2.0) + "\"");
        svg.append(" rx=\"" + (w / 2.0) + "\"");
        svg.append(" ry=\"" + (h / 2.0) + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");

        // shadow of the tape tail, drawn as a separate line
        svg.append("<g transform='translate(" + ((Double) props.get("ds2x")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("ds2y")).doubleValue() + ")'>");
        svg.append("<line x1=\"" + (w / 2.0) + "\" y1=\"" + h + "\" x2=\"" + w + "\" y2=\"" + h + "\" ");

        // lineW is cast to String here because the text NaN is compared, while other methods only
        // append it. The tail shadow has a fixed grey stroke at 0.6 opacity and no addShadowStyle
        // call.
        String lw = (String) props.get("lineW");
        // fall back to a width of 1 when the line width is NaN
        if (lw.equals("NaN")) {
          lw = "1";
        }
        svg.append(" stroke=\"#A8A8A8\"");
        svg.append(" stroke-width=\"" + lw + "\"");
        svg.append(" stroke-opacity=\".6\"");
        svg.append("/>");
        svg.append("</g>");
      }

      svg.append("<ellipse");
      svg.append(" cx=\"" + (w / 2.0) + "\"");
      svg.append(" cy=\"" + (h / 2.0) + "\"");
      svg.append(" rx=\"" + (w / 2.0) + "\"");
      svg.append(" ry=\"" + (h / 2.0) + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");

      // tape tail, drawn as a separate line
      svg.append("<line x1=\"" + (w / 2.0) + "\" y1=\"" + h + "\" x2=\"" + w + "\" y2=\"" + h + "\" ");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Loop Limit shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createLoopLimit(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        svg.append(" points=\"" + (w / 5.0) + "," + 0 + " ");
        svg.append((4.0 * w / 5.0) + "," + 0 + " ");
        svg.append(w + "," + (h / 5.0) + " ");
        svg.append(w + "," + h + " ");
        svg.append("0," + h + " ");
        svg.append("0," + (h / 5.0) + "\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<polygon ");
      // A rectangle with both top corners cut by w/5 across and h/5 down. Example w = 100, h = 50:
      // 20,0 80,0 100,10 100,50 0,50 0,10.
      svg.append(" points=\"" + (w / 5.0) + "," + 0 + " ");
      svg.append((4.0 * w / 5.0) + "," + 0 + " ");
      svg.append(w + "," + (h / 5.0) + " ");
      svg.append(w + "," + h + " ");
      svg.append("0," + h + " ");
      svg.append("0," + (h / 5.0) + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Punched Card shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param svg
     *            StringBuffer to append svg markup
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param shapeCount
     *            int number of the shape
     */
    public void createFCCard(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        svg.append(" points=\"" + (w / 5.0) + "," + 0 + " ");
        svg.append((w) + "," + 0 + " ");
        svg.append(w + "," + h + " ");
        svg.append("0," + h + " ");
        svg.append("0," + (h / 5.0) + " ");
        svg.append((w / 5.0) + "," + 0 + "\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }

      svg.append("<polygon ");
      // Only the top-left corner is cut, by w/5 across and h/5 down.
      svg.append(" points=\"" + (w / 5.0) + "," + 0 + " ");
      svg.append((w) + "," + 0 + " ");
      svg.append(w + "," + h + " ");
      svg.append("0," + h + " ");
      svg.append("0," + (h / 5.0) + " ");
      svg.append((w / 5.0) + "," + 0 + "\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Display shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createFCDisplay(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);

      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");

        svg.append(" d=\"M" + (w / 4.0) + "," + 0); // start
        svg.append(" L" + (3.0 * w / 4.0) + "," + 0);
        svg.append(" Q" + w + "," + 0 + " " + w + "," + (h / 2.0));
        svg.append(" Q" + w + "," + (h) + " " + (3.0 * w / 4.0) + "," + h);
        svg.append(" L" + (w / 4.0) + "," + h);
        svg.append(" L0," + (h / 2.0));
        svg.append(" L" + (w / 4.0) + "," + 0 + " Z\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }

      svg.append("<path");

      // The left point is at (0, h/2). The right end is two curves controlled by the right corners
      // and starting at 3w/4. Example w = 80, h = 40: M20,0 L60,0 Q80,0 80,20 Q80,40 60,40 L20,40
      // L0,20.
      svg.append(" d=\"M" + (w / 4.0) + "," + 0); // start
      svg.append(" L" + (3.0 * w / 4.0) + "," + 0);
      svg.append(" Q" + w + "," + 0 + " " + w + "," + (h / 2.0));
      svg.append(" Q" + w + "," + (h) + " " + (3.0 * w / 4.0) + "," + h);
      svg.append(" L" + (w / 4.0) + "," + h);
      svg.append(" L0," + (h / 2.0));
      svg.append(" L" + (w / 4.0) + "," + 0 + " Z\"");

      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Creates an svg shape element using the markup for Delay shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createDelay(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      
      // draw a semi circle to the right 
      double r = (h / 2.0);
      // x and y offset the first arc, which is centred at (x, y + r). So (w - r, 0) puts the
      // centre at (w - r, r), the middle of the right end. Example w = 100, h = 40: r = 20, centre
      // (80, 20).
      double x = w - r;
      double y = 0;
      double endx;
      double endy;
      double cx;
      double cy;
      // each 45 degree arc segment is approximated by a quadratic bezier curve
      double a = Math.tan((Math.PI/8));
      
      // r greater than w / 2 means h greater than w. A half circle of radius h/2 would then be
      // wider than the shape, so the right end starts at w/2 and is bent by the right corners.
      // Example w = 40, h = 60: L20,0 Q40,0 40,30 Q40,60 20,60.
      if (r > (1.0 * w / 2.0)) {// basic semicircle but squished
        
        if (props.get("dsx") != null) {
          svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
          svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
          svg.append("<path");
          svg.append(" d=\"M" + 0 + "," + 0); // start
          svg.append(" L" + (w / 2.0) + "," + 0);
          svg.append(" Q" + w + "," + 0 + " " + w + "," + (h / 2.0));
          svg.append(" Q" + w + "," + (h) + " " + (w / 2.0) + "," + h);
          svg.append(" L" + "0" + "," + h); 
          svg.append(" L0,0 Z\"");
          this.addShadowStyle(svg, props);
          svg.append("</g>");
        }

        svg.append("<path");
        svg.append(" d=\"M" + 0 + "," + 0); // start
        svg.append(" L" + (w / 2.0) + "," + 0);
        svg.append(" Q" + w + "," + 0 + " " + w + "," + (h / 2.0));
        svg.append(" Q" + w + "," + (h) + " " + (w / 2.0) + "," + h);
        svg.append(" L" + "0" + "," + h); 
        svg.append(" L0,0 Z\"");
        this.addStyleFill(svg, props, shapeCount);
        svg.append("/>");
      } else {
        // draws a rectangle with a rounded right side
        if (props.get("dsx") != null) {
          svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
          svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
          svg.append("<path");
          svg.append(" d=\"M" + 0 + "," + 0); // start
          svg.append(" L" + (w - r) + "," + 0); 
          
          x = w - r;
          y = 0;
          a = Math.tan((Math.PI/8));
          // Each pass draws one 45-degree quadratic segment ending at angle on a circle of radius
          // r. Starting from the top point at 270, the passes at 315 then 360 reach the rightmost
          // point. The control point lies a * r back along the tangent from the end point, where
          // the tangents of both ends meet. Example r = 20: a * r is about 8.28, and the first
          // segment ends at offset (14.14, -14.14) with its control at (8.28, -20), level with the
          // start (0, -20).
          for (int angle = 315;angle <= 360; angle += 45) {
            endx = r*Math.cos(angle*Math.PI/180);
            endy = r*Math.sin(angle*Math.PI/180);
      
            cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
            cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
            svg.append(" Q" + (cx+x) + "," + (cy+y+r) + " " + (endx+x) + "," + (endy+y+r));
          }
          
          x = w;
          y = r;
          // This half is centred at (x - r, y) = (w - r, r). Passing 45 then 90 ends at (w - r,
          // h), the bottom of the arc, from where the path runs straight to the left edge.
          for (int angle = 45;angle <= 90; angle += 45) {
            endx = r*Math.cos(angle*Math.PI/180);
            endy = r*Math.sin(angle*Math.PI/180);
      
            cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
            cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
            svg.append(" Q" + (cx+x-r) + "," + (cy+y) + " " + (endx+x-r) + "," + (endy+y));
          }   
          svg.append(" L" + "0" + "," + h); 
          svg.append(" L0,0 Z\"");
          this.addShadowStyle(svg, props);
          svg.append("</g>");
        }

        svg.append("<path");
        svg.append(" d=\"M" + 0 + "," + 0); // start
        svg.append(" L" + (w - r) + "," + 0); 
        
        // The shadow loops leave x at w and y at r. Without this reset, the main arc would be
        // drawn r to the right and r lower than its shadow.
        x = w - r;
        y = 0;
        a = Math.tan((Math.PI/8));
        // This is the same arc as the shadow, so both outlines match.
        for (int angle = 315;angle <= 360; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+x) + "," + (cy+y+r) + " " + (endx+x) + "," + (endy+y+r));
        }
        
        x = w;
        y = r;
        for (int angle = 45;angle <= 90; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+x-r) + "," + (cy+y) + " " + (endx+x-r) + "," + (endy+y));
        }   
        svg.append(" L" + "0" + "," + h); 
        
        svg.append(" L0,0 Z\"");
        this.addStyleFill(svg, props, shapeCount);
        svg.append("/>");
      }
    }

    /**
     * Creates an svg shape element using the markup for Terminator shape and
     * appends the markup for the shape to the StringBuffer svg
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createTerminator(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      
      // r = h/2 makes both ends half circles of diameter h. The straight top and bottom run from r
      // to w - r. Example w = 120, h = 40: r = 20, straight edges from 20 to 100. There is no
      // branch for h greater than w here. Then w - r is less than r and the two ends overlap.
      double r = (h / 2.0);      
      double x = w - r;
      double y = 0;
      double endx;
      double endy;
      double cx;
      double cy;
      // each 45 degree arc segment is approximated by a quadratic bezier curve
      double a = Math.tan((Math.PI/8));
      
      
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<path");
        svg.append(" d=\"M" + (0+r) + "," + 0); // start
        
        svg.append(" L" + (w - r) + "," + 0);
        for (int angle = 315;angle <= 360; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+x) + "," + (cy+y+r) + " " + (endx+x) + "," + (endy+y+r));
        }
        
        x = w;
        y = r;
        for (int angle = 45;angle <= 90; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+x-r) + "," + (cy+y) + " " + (endx+x-r) + "," + (endy+y));
        }   
        
        svg.append(" L" + r + "," + h);
        x = r;
        y = h;
        // The left end is centred at (r, r). Passing 135 then 180 runs from the bottom (r, h) to
        // the leftmost point (0, r).
        for (int angle = 135;angle <= 180; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+r) + "," + (cy+y-r) + " " + (endx+r) + "," + (endy+y-r));
        }
        
        x = 0;
        y = r;
        // Passing 225 then 270 returns to the start (r, 0), so the closing Z adds no visible edge.
        for (int angle = 225;angle <= 270; angle += 45) {
          endx = r*Math.cos(angle*Math.PI/180);
          endy = r*Math.sin(angle*Math.PI/180);
    
          cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
          cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
          svg.append(" Q" + (cx+r) + "," + (cy+y) + " " + (endx+r) + "," + (endy+y));
        }       
        

        svg.append(" Z\"");
        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      
      
      // The shadow loops leave x at 0 and y at r, while the first arc below reads x and y. Without
      // this reset, the right end of the main outline would not line up with its shadow.
      x = w - r;
      y = 0;

      svg.append("<path");
      svg.append(" d=\"M" + (0+r) + "," + 0); // start
      
      svg.append(" L" + (w - r) + "," + 0);
      for (int angle = 315;angle <= 360; angle += 45) {
        endx = r*Math.cos(angle*Math.PI/180);
        endy = r*Math.sin(angle*Math.PI/180);
  
        cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
        cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
        svg.append(" Q" + (cx+x) + "," + (cy+y+r) + " " + (endx+x) + "," + (endy+y+r));
      }
      
      x = w;
      y = r;
      for (int angle = 45;angle <= 90; angle += 45) {
        endx = r*Math.cos(angle*Math.PI/180);
        endy = r*Math.sin(angle*Math.PI/180);
  
        cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
        cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
        svg.append(" Q" + (cx+x-r) + "," + (cy+y) + " " + (endx+x-r) + "," + (endy+y));
      }   
      
      svg.append(" L" + r + "," + h);
      x = r;
      y = h;
      for (int angle = 135;angle <= 180; angle += 45) {
        endx = r*Math.cos(angle*Math.PI/180);
        endy = r*Math.sin(angle*Math.PI/180);
  
        cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
        cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
        svg.append(" Q" + (cx+r) + "," + (cy+y-r) + " " + (endx+r) + "," + (endy+y-r));
      }
      
      x = 0;
      y = r;
      for (int angle = 225;angle <= 270; angle += 45) {
        endx = r*Math.cos(angle*Math.PI/180);
        endy = r*Math.sin(angle*Math.PI/180);
  
        cx = endx + r* a*Math.cos((angle-90)*Math.PI/180);
        cy = endy + r* a*Math.sin((angle-90)*Math.PI/180);
        svg.append(" Q" + (cx+r) + "," + (cy+y) + " " + (endx+r) + "," + (endy+y));
      }       
      
      svg.append(" Z\"");
      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }

    /**
     * Method to add the markup for Off-Page Connectors
     * 
     * @param props
     *            Hashtable Hashtable containing properties of the shape
     * @param svg
     *            StringBuffer to append svg markup
     * @param shapeCount
     *            int number of the shape
     */
    public void createOffpageConnector(StringBuffer svg, Hashtable props, int shapeCount) {
      this.addStartGTag(svg, props, shapeCount);
      double w = ((Double) props.get("width")).doubleValue();
      double h = ((Double) props.get("height")).doubleValue();
      if (props.get("dsx") != null) {
        svg.append("<g transform='translate(" + ((Double) props.get("dsx")).doubleValue() + ",");
        svg.append("" + ((Double) props.get("dsy")).doubleValue() + ")'>");
        svg.append("<polygon ");
        svg.append(" points=\"" + 0 + "," + 0 + " ");
        svg.append(w + "," + 0 + " ");
        svg.append(w + "," + (2.0 * h / 3.0) + " ");
        svg.append((w / 2.0) + "," + h + " ");
        svg.append("0," + (2.0 * h / 3.0) + "\"");

        this.addShadowStyle(svg, props);
        svg.append("</g>");
      }
      svg.append("<polygon ");
      // A pentagon pointing down. The sides run straight to 2h/3, then meet at (w/2, h). Example w
      // = 60, h = 90: 60,60 30,90 0,60.
      svg.append(" points=\"" + 0 + "," + 0 + " ");
      svg.append(w + "," + 0 + " ");
      svg.append(w + "," + (2.0 * h / 3.0) + " ");
      svg.append((w / 2.0) + "," + h + " ");
      svg.append("0," + (2.0 * h / 3.0) + "\"");
      
      this.addStyleFill(svg, props, shapeCount);
      svg.append("/>");
    }
  
}
