/*
 * Writes the opening transformed <g> tag for a free text shape from its SAX attributes, and stores
 * the computed top-left position on the object bean.
 */
package com.solmeno.transform.svg;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class TextShapeSVGBuilder extends AbstractToolsSVGBuilder  {


  private static TextShapeSVGBuilder ref;

  private TextShapeSVGBuilder() {
  }

  private static final Logger logger = LoggerFactory.getLogger(TextShapeSVGBuilder.class);

  public static TextShapeSVGBuilder getInstance() {

    if (ref == null)
      // it's ok, we can call this constructor
      ref = new TextShapeSVGBuilder();

    return ref;
  }

   @Override
   public void build(StringBuffer svg, ObjectSVGBean curObj, Attributes attrs) {

     double width = Double.parseDouble(attrs.getValue("width"));
     double height = Double.parseDouble(attrs.getValue("height"));

     // Input "NaN" parses to NaN; these checks turn it into a zero size.
     if((width+"").equals("NaN")) width = 0;
     if((height+"").equals("NaN")) height = 0;

     // The centre is shifted by fixed offsets and half the size: x 100 and width 20 give 100 - 39
     // - 10 = 51.
     double x = Double.parseDouble(attrs.getValue("x"))
             - 39.0 - (width / 2.0);
     double y = Double.parseDouble(attrs.getValue("y"))
             - 40.0 - (height / 2.0);

     // A NaN position moves the text to -10000.
     if(String.valueOf(x).equals("NaN")) x = -10000.0;
     if(String.valueOf(y).equals("NaN")) y = -10000.0;

     curObj.setX(x);
     curObj.setY(y);

    svg.append("<g transform='translate(").append(x).append(',').append(y).append(')');

    String rot = attrs.getValue("rot");
    if (SVGUtil.isEmpty(rot)) {
      rot = "0.00";
    }
    // Rotation, 0 by default, turns around the box centre, and the <g> tag is left open.
    svg.append(" rotate(").append(Double.parseDouble(rot)).append(" ").append(width/2.0).append(" ").append(height/2.0).append(")'>");
  }


   @Override
   public void buildTextGTransform(Attributes attrs, ObjectSVGBean curObj) {

    // Not needed for text shapes.
    }

}
