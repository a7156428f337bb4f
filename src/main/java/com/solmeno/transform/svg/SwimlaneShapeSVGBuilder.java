/*
 * Draws a swimlane as SVG text: a pool strip along one edge carrying the pool text, then one
 * unfilled rectangle per part. Parts sit side by side below the pool for vertical lanes and are
 * stacked beside it for horizontal ones. The single shared instance is created lazily by
 * getInstance and cannot be cloned.
 */
package com.solmeno.transform.svg;

import java.util.Hashtable;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class SwimlaneShapeSVGBuilder extends AbstractShapeSVGBuilder{

  static Logger logger = LoggerFactory.getLogger(SwimlaneShapeSVGBuilder.class);

  private static SwimlaneShapeSVGBuilder ref;

  private SwimlaneShapeSVGBuilder() {
  }

  public static SwimlaneShapeSVGBuilder getInstance() {

    if (ref == null)
      // it's ok, we can call this constructor
      ref = new SwimlaneShapeSVGBuilder();

    return ref;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Refusing clones keeps the object from getInstance the only one.
    throw new CloneNotSupportedException();
  }

  public void createSVG(StringBuffer svg, Hashtable props, ObjectSVGBean obj, int shapeCount) {

    SwimlaneSVGBean curObj = (SwimlaneSVGBean) obj;
    addStartGTag(svg, props, shapeCount);


    // props must hold Double width and height and String lineW and lineC, or the casts fail.
    double width = (Double) props.get("width");
    double height = (Double) props.get("height");
    Attributes attrs = curObj.getAttrs();
    String position = attrs.getValue("position");
    double poolThickness = 0;

    // draw the pool
    if ("horizontal".equals(position)) {
       // Horizontal lanes put the pool down the left edge, poolWidth wide and full height; any
       // other position puts it across the top, poolHeight tall and full width.
       poolThickness = Double.parseDouble(attrs.getValue("poolWidth"));
      svg.append("<rect width='" + poolThickness + "' height='" + height + "' ");
    } else {
       poolThickness = Double.parseDouble(attrs.getValue("poolHeight"));

      svg.append("<rect width='").append(width) .append("' height='")
        .append(poolThickness).append("' ");
    }
    addStyleFill(svg, props, shapeCount);
    svg.append(">");
    svg.append("</rect>");
    if("horizontal".equals(position)) {
      // Turns the pool text to run upward: with poolThickness 30 and height 200 this writes
      // translate(-85.0, 200.0) rotate(270).
      svg.append("<g transform='translate(").append(poolThickness/2 - height/2).append(", ").append(height).append(") rotate(270)'>"); //pool text
      svg.append(curObj.getPoolTextSVG());
      svg.append("</g>");
    } 
    else {
      svg.append(curObj.getPoolTextSVG());
    }
    Iterator partsIter = curObj.getParts().iterator();

    if ("vertical".equals(position)) {
      // Each part fills the height left below the pool, and partX advances by each part's width so
      // parts meet edge to edge.
      double partH = height - poolThickness;
      double partX = 0;
      while(partsIter.hasNext()) {
        PartSVGBean part = (PartSVGBean) partsIter.next();

        double partW = part.getWidth();
        svg.append("<rect x='").append(partX) .append("' y='")
        .append(poolThickness) //to fit below pool
        .append("' width='") .append(partW).append("' height='")
        .append(partH).append("' ");
       
        String lw = (String) props.get("lineW");
        // A NaN line width falls back to 1.
        if (lw.equals("NaN")) lw = "1";
        svg.append(" stroke=\"").append(props.get("lineC")).append("\"");
        svg.append(" stroke-width=\"").append(lw).append("\"");
        svg.append(" fill=\"none\"");
        svg.append("/>");
        
        svg.append(part.getTextSVG());
        
        partX += partW;
      }
    }
     else {
      double partW = width - poolThickness;
      double partY = 0;
      while(partsIter.hasNext()) {
        PartSVGBean part = (PartSVGBean) partsIter.next();
        
        double partH = part.getHeight();

        svg.append("<rect x='").append(poolThickness) .append("' y='").append(partY)
        .append("' width='").append(partW).append("' height='").append(partH).append("' ");
        String lw = (String) props.get("lineW");
        if (lw.equals("NaN")) lw = "1";
        svg.append(" stroke=\"").append(props.get("lineC")).append("\"");
        svg.append(" stroke-width=\"").append(lw).append("\"");
        svg.append(" fill=\"none\"");
        svg.append("/>");
        
        // Anchors the part text at the part's bottom-left corner next to the pool and rotates it
        // to read upward along the part.
        svg.append("<g transform='translate(")
        .append(poolThickness).append(", ").append(partY + part.getHeight()).append(") rotate(270)'>"); 
        svg.append(part.getTextSVG());
        svg.append("</g>");
        
        partY += partH;

      }
    }
  }
}
