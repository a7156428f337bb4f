/*
 * Builds SVG markup for a fixed set of basic shapes by appending text to a StringBuffer the caller
 * supplies. Each create method reads width and height as Double values from the property table and
 * calls addStartGTag from the base class. When "dsx" is present it writes a shadow copy of the
 * geometry inside a translated group, then writes the main element, adds addStyleFill's output and
 * closes the tag. Points lie in the box from (0,0) to (width,height), except the cylinder's top
 * arc. The class is a lazily created singleton whose clone refuses to copy it.
 */
package com.solmeno.transform.svg;

import java.util.Hashtable;

/** Basic shapes SVG builder
 *
 *        Triangle        Ellipse         Rectangle
 *
 *   Rounded Rectangle      Pentagon      Hexagon   Octagon

 *      Right Triangle     Star(5-Point)   Cross

 *      Arrow(45)        Basic Rt Arrow     Arrow(45 Double)     Cylinder
*/
public class BasicShapesSVGBuilder extends AbstractShapeSVGBuilder
{
    /**
     * The one shared instance; it stays null until the first getInstance call creates it, and
     * every later call returns that same object.
     */
    private static BasicShapesSVGBuilder ref;
	// private constructor
	private BasicShapesSVGBuilder () { }

    /**
     * Builds the instance on first use rather than at class load. The constructor is private, so
     * this is the only way callers obtain a builder.
     */
    public static BasicShapesSVGBuilder getInstance() {
      if( ref == null ) {
          ref = new BasicShapesSVGBuilder();
      }
      return ref;
    }
	/**
	 * Throwing here stops the singleton from being duplicated through clone.
	 */
	public Object clone () throws CloneNotSupportedException {
	  throw new CloneNotSupportedException();
	}
	// EO clone method

  public  void createTriangle(StringBuffer svg, Hashtable props,int shapeCount){

        // The start tag is written before any geometry, so the shadow group and the main element
        // that follow come after whatever addStartGTag appends.
        addStartGTag(svg,props,shapeCount);

        // The casts require "width" and "height" to be stored as Double. A missing key makes
        // doubleValue throw NullPointerException, and another type throws ClassCastException. The
        // same rule applies in every create method.
        double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        // The presence of "dsx" alone switches the shadow on. From then on "dsy" must also be a
        // Double, or the cast fails as above.
        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            // Apex at top centre, base along the bottom edge. With width 100 and height 80 the
            // points are 50,0 100,80 0,80. The shadow polygon's tag is not closed here, so the
            // text from addShadowStyle comes directly before the closing </g>.
            svg.append("<polygon points=\""+(width/2)+","+0+" ");
            svg.append(width+","+height+" ");
            svg.append("0,"+height+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }
        // SVG paints later elements on top, so writing the main shape after the shadow keeps the
        // shadow underneath it.
        svg.append("<polygon ");
        svg.append(" points=\""+(width/2)+","+0+" ");
        svg.append(width+","+height+" ");
        svg.append("0,"+height+"\"");
        // The style attributes land inside the still-open polygon tag because "/>" is appended
        // only afterwards.
        addStyleFill(svg,props,shapeCount);
		svg.append("/>");
    }

	public void createEllipse(StringBuffer svg, Hashtable props,int shapeCount) {

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        // Unlike the triangle, the size is read before the start tag is written. Neither order
        // changes the output.
        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            // The ellipse shadow offset is reduced by half the box. For example, dsx 5 and width
            // 100 give translate(-45,…), and dsy 5 and height 60 give -25.
            svg.append("<g transform='translate("+(((Double)props.get("dsx")).doubleValue()-width/2)+",");
            svg.append(""+(((Double)props.get("dsy")).doubleValue()-height/2)+")'>");
            svg.append("<ellipse");
            // Centre and radii are both half the box, so the ellipse fits exactly inside
            // (0,0)-(width,height). Width 100 and height 60 give cx 50, cy 30, rx 50, ry 30.
            svg.append(" cx=\""+(width/2)+"\"");
            svg.append(" cy=\""+(height/2)+"\"");
            svg.append(" rx=\""+(width/2)+"\"");
            svg.append(" ry=\""+(height/2)+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<ellipse");
		svg.append(" cx=\""+(width/2)+"\"");
		svg.append(" cy=\""+(height/2)+"\"");
        svg.append(" rx=\""+(width/2)+"\"");
        svg.append(" ry=\""+(height/2)+"\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}

        /**
         * Crete a rectangle svg element
         */
	public void createRectangle(StringBuffer svg, Hashtable props,int shapeCount) {
		double width = ((Double)props.get("width")).doubleValue();
		double height = ((Double)props.get("height")).doubleValue();

        // Only the rectangle cleans its size. NaN or infinite values become 0, so the attributes
        // read 0.0 instead of NaN or Infinity.
        if (Double.isNaN(width) || Double.isInfinite(width))
            width = 0;
        if (Double.isNaN(height) || Double.isInfinite(height))
            height = 0;

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<rect");
            svg.append(" width=\""+width+"\"");
            svg.append(" height=\""+height+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<rect");
		svg.append(" width=\""+width+"\"");
		svg.append(" height=\""+height+"\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}

	public  void createPentagon(StringBuffer svg, Hashtable props,int shapeCount){
		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // The vertices are fractions of the box. The side points sit at 11/30 of the height
            // and the bottom corners at 1/6 and 5/6 of the width. With a 60 by 60 box they are
            // 30,0 60,22 50,60 10,60 0,22.
            svg.append(" points=\""+(width/2)+","+0);
            svg.append(" "+width+","+11*height/30);
            svg.append(" "+5*width/6+","+height);
            svg.append(" "+width/6+","+height);
            svg.append(" 0,"+11*height/30+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+(width/2)+","+0);
		svg.append(" "+width+","+11*height/30);
		svg.append(" "+5*width/6+","+height);
		svg.append(" "+width/6+","+height);
		svg.append(" 0,"+11*height/30+"\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}

	public  void createHexagon(StringBuffer svg, Hashtable props,int shapeCount) {
		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // Flat top and bottom edges run from a quarter to three quarters of the width. The
            // side points are at mid-height. With width 80 and height 40 the points are 20,0 60,0
            // 80,20 60,40 20,40 0,20.
            svg.append(" points=\""+(width/4)+","+0);
            svg.append(" "+(3*width/4)+","+0);
            svg.append(" "+width+","+height/2);
            svg.append(" "+3*width/4+","+height);
            svg.append(" "+width/4+","+height);
            svg.append(" 0,"+height/2+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+(width/4)+","+0);
		svg.append(" "+(3*width/4)+","+0);
		svg.append(" "+width+","+height/2);
		svg.append(" "+3*width/4+","+height);
		svg.append(" "+width/4+","+height);
		svg.append(" 0,"+height/2+"\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}
	public  void createOctagon(StringBuffer svg, Hashtable props,int shapeCount) {

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // Each corner is cut at 30% and 70% along both axes, giving eight vertices clockwise
            // from the top edge. Width 100 and height 50 give 30,0 70,0 100,15 100,35 70,50 30,50
            // 0,35 0,15.
            svg.append(" points=\""+(3*width/10)+","+0);
            svg.append(" "+(7*width/10)+","+0);
            svg.append(" "+width+","+3*height/10);
            svg.append(" "+width+","+7*height/10);
            svg.append(" "+(7*width/10)+","+height);
            svg.append(" "+(3*width/10)+","+height);
            svg.append(" 0,"+7*height/10);
            svg.append(" 0,"+3*height/10+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+(3*width/10)+","+0);
		svg.append(" "+(7*width/10)+","+0);
		svg.append(" "+width+","+3*height/10);
		svg.append(" "+width+","+7*height/10);
		svg.append(" "+(7*width/10)+","+height);
		svg.append(" "+(3*width/10)+","+height);
		svg.append(" 0,"+7*height/10);
		svg.append(" 0,"+3*height/10+"\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}
	public void createRtTriangle(StringBuffer svg, Hashtable props,int shapeCount) {
		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // The right angle sits at the bottom-left corner (0,height). The vertices run
            // bottom-right, bottom-left, top-left.
            svg.append(" points=\""+width+","+height);
            svg.append(" 0,"+height);
            svg.append(" 0,0\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+width+","+height);
		svg.append(" 0,"+height);
		svg.append(" 0,0\"");

        addStyleFill(svg,props,shapeCount);

        svg.append("/>");
	}
	public void createStar5(StringBuffer svg, Hashtable props,int shapeCount) {
		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // Ten vertices, expressed in sixtieths of the box, alternate between outer tips and
            // inner notches, starting at the top tip and going clockwise. For a 60 by 60 box they
            // are 30,0 37,23 60,23 42,37 49,60 30,46 11,60 19,37 0,23 23,23.
            svg.append(" points=\""+(width/2)+","+0);
            svg.append(" "+37*width/60+","+23*height/60);
            svg.append(" "+width+","+23*height/60);
            svg.append(" "+42*width/60+","+37*height/60);
            svg.append(" "+49*width/60+","+height);
            svg.append(" "+width/2+","+46*height/60);
            svg.append(" "+11*width/60+","+height);
            svg.append(" "+19*width/60+","+37*height/60);
            svg.append(" 0,"+23*height/60);
            svg.append(" "+23*width/60+","+23*height/60+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+(width/2)+","+0);
		svg.append(" "+37*width/60+","+23*height/60);
		svg.append(" "+width+","+23*height/60);
		svg.append(" "+42*width/60+","+37*height/60);
		svg.append(" "+49*width/60+","+height);
		svg.append(" "+width/2+","+46*height/60);
		svg.append(" "+11*width/60+","+height);
		svg.append(" "+19*width/60+","+37*height/60);
		svg.append(" 0,"+23*height/60);
		svg.append(" "+23*width/60+","+23*height/60+"\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public void createRoundedRect(StringBuffer svg, Hashtable props,int shapeCount) {
		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();
		// The corner radius is a fixed 10 units and does not scale with the box.
		int r= 10;

        addStartGTag(svg,props,shapeCount);

        // shadow first...
        if(props.get("dsx")!=null){
            // Unlike the other shapes, the rounded rectangle's shadow offset is reduced by 10 on
            // each axis. dsx 4 therefore becomes translate(-6,…).
            svg.append("<g transform='translate("+(((Double)props.get("dsx")).doubleValue()-10.0)+",");
            svg.append(""+(((Double)props.get("dsy")).doubleValue()-10.0)+")'>");
            svg.append("<path");
            // The path starts r before the top-right corner. Each corner is a quadratic curve
            // whose control point is the square corner itself, and straight lines join the curves.
            // Width 100 and height 50 give M90,0 Q100,0 100,10 L100,40 Q100,50 90,50 L10,50 Q0,50
            // 0,40 L0,10 Q0,0 10,0 Z.
            svg.append(" d=\""+"M"+(width-r)+","+0);
            svg.append(" Q"+width+","+0+" "+width+","+(0+r));
            svg.append(" L"+width+","+(height-r));
            svg.append(" Q"+width+","+height+" "+(width-r)+","+height);
            svg.append(" L"+(0+r)+","+height);
            svg.append(" Q0,"+height+" "+0+","+(height-r));
            svg.append(" L0,"+(0+r));
            svg.append(" Q0,0 "+(0+r)+","+0+" Z\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<path");
		svg.append(" d=\""+"M"+(width-r)+","+0);
		svg.append(" Q"+width+","+0+" "+width+","+(0+r));
		svg.append(" L"+width+","+(height-r));
		svg.append(" Q"+width+","+height+" "+(width-r)+","+height);
		svg.append(" L"+(0+r)+","+height);
		svg.append(" Q0,"+height+" "+0+","+(height-r));
		svg.append(" L0,"+(0+r));
		svg.append(" Q0,0 "+(0+r)+","+0+" Z\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public void createCross(StringBuffer svg, Hashtable props,int shapeCount) {

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // Both arms are one tenth of the box thick and centred, spanning 9/20 to 11/20 of each
            // axis. The twelve vertices go clockwise from the top-left of the vertical arm. Width
            // 200 and height 100 put the vertical arm at x 90 to 110 and the horizontal arm at y
            // 45 to 55.
            svg.append(" points=\""+((9*width)/20)+","+0);
            svg.append(" "+((11*width)/20)+","+0);
            svg.append(" "+((11*width)/20)+","+((9*height)/20));
            svg.append(" "+width+","+((9*height)/20));
            svg.append(" "+width+","+((11*height)/20));
            svg.append(" "+((11*width)/20)+","+((11*height)/20));
            svg.append(" "+((11*width)/20)+","+height);
            svg.append(" "+((9*width)/20)+","+height);
            svg.append(" "+((9*width)/20)+","+((11*height)/20));
            svg.append(" 0,"+((11*height)/20));
            svg.append(" 0,"+((9*height)/20));
            svg.append(" "+((9*width)/20)+","+((9*height)/20)+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+((9*width)/20)+","+0);
		svg.append(" "+((11*width)/20)+","+0);
		svg.append(" "+((11*width)/20)+","+((9*height)/20));
		svg.append(" "+width+","+((9*height)/20));
		svg.append(" "+width+","+((11*height)/20));
		svg.append(" "+((11*width)/20)+","+((11*height)/20));
		svg.append(" "+((11*width)/20)+","+height);
		svg.append(" "+((9*width)/20)+","+height);
		svg.append(" "+((9*width)/20)+","+((11*height)/20));
		svg.append(" 0,"+((11*height)/20));
		svg.append(" 0,"+((9*height)/20));
		svg.append(" "+((9*width)/20)+","+((9*height)/20)+"\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public  void createArrow45Single(StringBuffer svg, Hashtable props,int shapeCount){

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

         if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // The point is on the left edge at mid-height. The head's length is height/2 in x, so
            // its slanted sides run at 45 degrees whatever the width. The shaft fills 30% to 70%
            // of the height up to the right edge. Width 100 and height 40 give 0,20 20,0 20,12
            // 100,12 100,28 20,28 20,40.
            svg.append(" points=\""+"0,"+(height/2));
            svg.append(" "+(height/2)+","+0);
            svg.append(" "+(height/2)+","+3*height/10);
            svg.append(" "+width+","+3*height/10);
            svg.append(" "+width+","+7*height/10);
            svg.append(" "+(height/2)+","+7*height/10);
            svg.append(" "+(height/2)+","+height+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+"0,"+(height/2));
		svg.append(" "+(height/2)+","+0);
		svg.append(" "+(height/2)+","+3*height/10);
		svg.append(" "+width+","+3*height/10);
		svg.append(" "+width+","+7*height/10);
		svg.append(" "+(height/2)+","+7*height/10);
		svg.append(" "+(height/2)+","+height+"\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public  void createBasicRightArrowShape(StringBuffer svg, Hashtable props,int shapeCount){

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // The tail is at the left edge and the head occupies the last height/2 of the width,
            // with its tip at mid-height on the right edge. Width 100 and height 40 give 0,12
            // 80,12 80,0 100,20 80,40 80,28 0,28.
            svg.append(" points=\"0,"+3*height/10);
            svg.append(" "+(width-height/2)+","+3*height/10);
            svg.append(" "+(width-height/2)+","+0);
            svg.append(" "+width+","+height/2);
            svg.append(" "+(width-height/2)+","+height);
            svg.append(" "+(width-height/2)+","+7*height/10);
            svg.append(" 0,"+7*height/10+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\"0,"+3*height/10);
		svg.append(" "+(width-height/2)+","+3*height/10);
		svg.append(" "+(width-height/2)+","+0);
		svg.append(" "+width+","+height/2);
		svg.append(" "+(width-height/2)+","+height);
		svg.append(" "+(width-height/2)+","+7*height/10);
		svg.append(" 0,"+7*height/10+"\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public void createArrow45Double(StringBuffer svg, Hashtable props,int shapeCount) {

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        addStartGTag(svg,props,shapeCount);

        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<polygon");
            // This combines both heads. Each is height/2 long and the shaft spans 30% to 70% of
            // the height between them. Width 100 and height 40 give 0,20 20,0 20,12 80,12 80,0
            // 100,20 80,40 80,28 20,28 20,40.
            svg.append(" points=\""+"0,"+(height/2));
            svg.append(" "+(height/2)+","+0);
            svg.append(" "+(height/2)+","+3*height/10);
            svg.append(" "+(width-height/2)+","+3*height/10);
            svg.append(" "+(width-height/2)+","+0);
            svg.append(" "+width+","+height/2);
            svg.append(" "+(width-height/2)+","+height);
            svg.append(" "+(width-height/2)+","+7*height/10);
            svg.append(" "+(height/2)+","+7*height/10);
            svg.append(" "+(height/2)+","+height+"\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<polygon");
		svg.append(" points=\""+"0,"+(height/2));
		svg.append(" "+(height/2)+","+0);
		svg.append(" "+(height/2)+","+3*height/10);
		svg.append(" "+(width-height/2)+","+3*height/10);
		svg.append(" "+(width-height/2)+","+0);
		svg.append(" "+width+","+height/2);
		svg.append(" "+(width-height/2)+","+height);
		svg.append(" "+(width-height/2)+","+7*height/10);
		svg.append(" "+(height/2)+","+7*height/10);
		svg.append(" "+(height/2)+","+height+"\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
	}
	public  void createCylinder(StringBuffer svg, Hashtable props,int shapeCount){

        // Here the start tag is written before the size is read.
        addStartGTag(svg,props,shapeCount);

		double width = ((Double)props.get("width")).doubleValue();
        double height = ((Double)props.get("height")).doubleValue();

        // shadow first
        if(props.get("dsx")!=null){
            svg.append("<g transform='translate("+((Double)props.get("dsx")).doubleValue()+",");
            svg.append(""+((Double)props.get("dsy")).doubleValue()+")'>");
            svg.append("<path");
            // The body outline runs across the top, down the right side and round the bottom. Its
            // top arc rises to -height/8, above the box's top edge, and the bottom curve reaches
            // height. Width 80 and height 80 give M0,0 Q0,-10 40,-10 Q80,-10 80,0 L80,70 Q80,80
            // 40,80 Q0,80 0,70 L0,0 Z.
            svg.append(" d=\"M0,0");
            svg.append(" Q0,"+(-height/8)+" "+(width/2)+","+(-height/8));
            svg.append(" Q"+width+","+(-height/8)+" "+width+","+0);
            svg.append(" L"+width+","+(7*height/8));
            svg.append(" Q"+width+","+height+" "+(width/2)+","+height);
            svg.append(" Q0,"+height+" "+0+","+(7*height/8));
            svg.append(" L0,0 Z\"");
            addShadowStyle(svg,props);
            svg.append("</g>");
        }

        svg.append("<path");
		svg.append(" d=\"M0,0");
		svg.append(" Q0,"+(-height/8)+" "+(width/2)+","+(-height/8));
		svg.append(" Q"+width+","+(-height/8)+" "+width+","+0);
		svg.append(" L"+width+","+(7*height/8));
		svg.append(" Q"+width+","+height+" "+(width/2)+","+height);
		svg.append(" Q0,"+height+" "+0+","+(7*height/8));
		svg.append(" L0,0 Z\"");

        addStyleFill(svg,props,shapeCount);

		svg.append("/>");
		// A second, unfilled path draws the lower arc of the top face, down to height/8. Because
		// it is written after the body, it paints over the fill, and the top face shows as a full
		// ellipse outline.
		svg.append("<path");
		svg.append(" d=\"M0,0");
		svg.append(" Q0,"+(height/8)+" "+(width/2)+","+(height/8));
		svg.append(" Q"+width+","+(height/8)+" "+width+","+0+"\"");
		// Stroke colour and width come straight from "lineC" and "lineW" with no cast. If a key is
		// absent, Hashtable.get returns null and string concatenation writes the text "null" into
		// the attribute.
		svg.append(" stroke=\""+props.get("lineC")+"\"");
		svg.append(" stroke-width=\""+props.get("lineW")+"\"");
		svg.append(" fill=\"none\"");
		svg.append("/>");
	}
}
