/*
 * Turns one diagram object and its SAX attributes into an SVG fragment by picking a builder from
 * the object's type string. For every type except straight lines, ortho lines and text, getSVG
 * first calls getBasicProps. That call parses position, size, colors, line width, rotation, shadow
 * and gradient into a Hashtable, and a NaN or infinite size marks the bean invalid. getSVG then
 * tries the static shapeBuilderMap, then the named special types, then the basic and flowchart
 * shape names. Builders append to a fresh StringBuffer that is returned, so a rejected or unknown
 * type gives an empty one. Image shapes use the map passed to setEmbeddedResources.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.gxml.ImageNodeHandler;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.svg.line.OrthoLineSVGBuilder;
import com.solmeno.transform.svg.line.QuadraticCurveLineSVGBuilder;
import com.solmeno.transform.svg.line.StraightLineSVGBuilder;

import java.awt.Color;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * The SVGFactory class manages the creation of shapes based on object type
 *
 */
public class SVGFactory implements SVGConstants {

  private static final Logger logger = LoggerFactory.getLogger(SVGFactory.class);

  /**
   * getSVG checks this map before any named branch, so a type key placed here wins over a later
   * branch for the same string.
   */
  private static Map<String,ShapeBuilder> shapeBuilderMap = new HashMap<String,ShapeBuilder>();
  /**
   * Stays null until setEmbeddedResources is called; getSVG hands it unchanged to each
   * ImageShapeSVGBuilder it creates for an image shape.
   */
  private Map<String, EmbeddedResource> embeddedResources;
  /**
   * Only the deprecated constructor sets this. While it is null, image shapes are checked only for
   * a non-empty embeddedResourceId and never through hasValidAttrs.
   */
  private ImageNodeHandler imageNodeHandler;

  /**
   * Map shapes with corresponding objects (based on object type(s))
   */
  public SVGFactory() {
    // The builder map is static, so every instance shares it; each constructor puts the same
    // "SolmenoShape2" builder again, and the last one put is the one used.
    shapeBuilderMap.put("GliffyShape2", new StringBufferShapeBuilder(new SVGSymbolDAOResource()));
  }

  /**
   * Registers the same shared builder as the no-argument constructor and also keeps a handler that
   * getSVG uses to reject image shapes whose attributes it does not accept.
   */
  @Deprecated
  public SVGFactory(ImageNodeHandler imageNodeHandler) {
    this.imageNodeHandler = imageNodeHandler;
    shapeBuilderMap.put("GliffyShape2", new StringBufferShapeBuilder(new SVGSymbolDAOResource()));
  }

  public Map<String, EmbeddedResource> getEmbeddedResources() {
    return embeddedResources;
  }

  public void setEmbeddedResources(Map<String, EmbeddedResource> embeddedResources) {
    this.embeddedResources = embeddedResources;
  }

  /**
   * Instantiate respective shape builders to produce SVG code
   * @param curObj - the SolmenoSVG object representing a shape
   * @return the SVG snippet
   */
  public StringBuffer getSVG(StringBuffer drawingSVG, ObjectSVGBean curObj, Attributes attrs, int shapeCount, List<String> currentlyLoadedSymbolDefinitions, List<String> currentlyLoadedColorFilters) {

    // Stays null for straight lines, ortho lines and text; those three branches never read it, and
    // every other type gets the parsed table before dispatch.
    Hashtable<String, Object> props = null;

    //object properties
    StringBuffer svg = new StringBuffer();
    String type = curObj.getType();

    //get basic props
    if (!type.equals("TheStraightLine") && !type.equals("TheOrthoLine") && !type.equals("text_shape")) {
      // Every attribute that getBasicProps parses must be present and numeric here. A missing x or
      // a width of abc makes this call throw rather than mark the bean invalid.
      props = getBasicProps(attrs);
      // These are the shifted top-left coordinates from getBasicProps, or -10000 when the raw
      // attribute is the literal text NaN.
      curObj.setX((Double)props.get("x"));
      curObj.setY((Double)props.get("y"));

      double width =  (Double) props.get("width");
      double height =  (Double) props.get("height");
      // A width of NaN or Infinity parses without error, so it is caught here. The bean is flagged
      // invalid and the still-empty buffer is returned before any builder runs.
      if (Double.isNaN(width) || Double.isNaN(height) || Double.isInfinite(width) || Double.isInfinite(height)) {
        curObj.setIsValid(false);
        return svg;
      }
    }


    // A registered type gets width and height parsed again from the raw attributes, because
    // getBasicProps did not set them on the bean.
    if (shapeBuilderMap.containsKey(type)) {//These strings should be constants
        // set height and width to jgex reported values - these can be different than skin height & width
        curObj.setWidth(Double.parseDouble(attrs.getValue("width")));
        curObj.setHeight(Double.parseDouble(attrs.getValue("height")));

        ShapeBuilder shapeBuilder = shapeBuilderMap.get(type);
        // The caller's symbol-definition and color-filter lists are passed through unchanged; no
        // other branch receives the color-filter list.
        shapeBuilder.run(curObj,attrs,svg,currentlyLoadedSymbolDefinitions,currentlyLoadedColorFilters);
    } else if (type.equals("TheStraightLine")) {
      // A path is dropped only when it contains both undefined and null, so a path of just
      // undefined still renders. A dropped line falls through to return an empty buffer.
      if ((attrs.getValue("path") != null) && attrs.getValue("path").contains("undefined") && attrs.getValue("path").contains("null")) {
        curObj.setIsValid(false);  //ignore lines with invalid path
      }else {
        if (logger.isDebugEnabled())
          logger.debug("Straight line - numsegs: " + attrs.getValue("numSegs"));

        try {
          // More than one segment picks the ortho builder (numSegs 3, for example), while 0 or 1
          // picks the straight builder. Integer.parseInt throws NumberFormatException for a
          // missing or non-numeric value too, so those also fall back to a straight line.
          if (Integer.parseInt(attrs.getValue("numSegs")) > 1) {
            OrthoLineSVGBuilder.getInstance().build(svg,curObj,attrs);
          }
          else {
            StraightLineSVGBuilder.getInstance().build(svg,curObj,attrs);
          }
        }
        catch(NumberFormatException nfe) {
          StraightLineSVGBuilder.getInstance().build(svg,curObj,attrs);
        }
      }
    } else if (type.equals("TheOrthoLine")) {
      OrthoLineSVGBuilder.getInstance().build(svg,curObj,attrs);
    } else if (type.equals("SolmenoQuadraticCurveLine")) {
      // getBasicProps ran for this type and set x and y on the bean, but the curve builder gets
      // only the bean and the raw attributes, not props.
      QuadraticCurveLineSVGBuilder.getInstance().build(svg,curObj,attrs);
    } else if (type.equals("text_shape")) {
      // Text skipped getBasicProps, so only width and height are set on the bean below, and x and
      // y are left as they were.
      if (logger.isDebugEnabled())
        logger.debug("Creating Text Shape - order: " + shapeCount);

      // set height and width to jgex reported values - these can be different than skin height & width
      curObj.setWidth(Double.parseDouble(attrs.getValue("width")));
      curObj.setHeight(Double.parseDouble(attrs.getValue("height")));

      TextShapeSVGBuilder.getInstance().build(svg,curObj,attrs);
    } else if (type.equals("SolmenoSVGShape")) {
      // set height and width to jgex reported values - these can be different than skin height & width
      curObj.setWidth(Double.parseDouble(attrs.getValue("width")));
      curObj.setHeight(Double.parseDouble(attrs.getValue("height")));

      if (SVGUtil.isEmpty(attrs.getValue("svg_id"))) {
        curObj.setIsValid(false);
        return svg;
      }
      else {
        // Only this builder receives drawingSVG, the buffer for the whole drawing, in addition to
        // the per-shape buffer.
        SolmenoSVGShapeBuilder.getInstance().createSVGShape(drawingSVG,svg,attrs,shapeCount,curObj);
      }
    } else if (type.equals("SolmenoMultiPartSVGShape")) {
      // set height and width to jgex reported values - these can be different than skin height & width
      curObj.setWidth(Double.parseDouble(attrs.getValue("width")));
      curObj.setHeight(Double.parseDouble(attrs.getValue("height")));

      // Same svg_id rule as the single-part branch, but the builder below is not given drawingSVG.
      if (SVGUtil.isEmpty(attrs.getValue("svg_id"))) {
        curObj.setIsValid(false);
        return svg;
      }
      else {
        SolmenoSVGShapeBuilder.getInstance().createMultiPartSVGShape(svg,attrs,shapeCount,curObj);
      }
    } else if (type.equals("SolmenoImageShape")) {

        // set height and width to jgex reported values - these can be different than skin height & width
        curObj.setWidth(Double.parseDouble(attrs.getValue("width")));
        curObj.setHeight(Double.parseDouble(attrs.getValue("height")));

        String embeddedResourceId = attrs.getValue("embeddedResourceId");
        // An image needs a non-empty embeddedResourceId, and when a handler exists its
        // hasValidAttrs must also accept the attributes. Either failure marks the bean invalid and
        // returns an empty buffer.
        if (embeddedResourceId == null || embeddedResourceId.isEmpty() ||
            (imageNodeHandler != null && !imageNodeHandler.hasValidAttrs(attrs)))  {
            curObj.setIsValid(false);
            return svg;
        } else {
            ImageShapeSVGBuilder imageShapeSVGBuilder = new ImageShapeSVGBuilder(embeddedResources);
            imageShapeSVGBuilder.createImageShapeSVG(svg, props, attrs, shapeCount, curObj);
        }

    } else if (type.equals("SolmenoFlashShape")) {
        String symbol_id = attrs.getValue("symbol_id");
        if (SVGUtil.isEmpty(symbol_id)) {
          curObj.setIsValid(false);
          return svg;
        }

        // VALIDATE DIMENSIONS ...
        Double width = null;
        // Each dimension is checked on its own: an unparseable, NaN or infinite value becomes
        // 100.0, while the other dimension keeps its parsed value.
        try {
            width = Double.parseDouble(attrs.getValue("width"));
            if (Double.isNaN(width) || Double.isInfinite(width)) {
                width = 100.0;
            }
        } catch (NumberFormatException e) {
            width = 100.0;
        }

        Double height = null;
        try {
            height = Double.parseDouble(attrs.getValue("height"));
            if (Double.isNaN(height) || Double.isInfinite(height)) {
                height = 100.0;
            }
        } catch (NumberFormatException e) {
            height = 100.0;
        }

        // set height and width to jgex reported values - these can be different than skin height & width
        curObj.setWidth(width.doubleValue());
        curObj.setHeight(height.doubleValue());

        // This builder gets the symbol-definition list but not the bean.
        FlashShapeSVGBuilder.getInstance().createFlashShapeSVG(currentlyLoadedSymbolDefinitions,svg, attrs, shapeCount);

    } else if (type.equals("SolmenoSwimlaneShape")) {
      // Swimlanes use the parsed props and the bean; this branch does not copy width and height
      // onto the bean.
      SwimlaneShapeSVGBuilder.getInstance().createSVG(svg,props,curObj,shapeCount);
    } else {
      // set height and width to jgex reported values - these can be different than skin height & width
      curObj.setWidth((Double) props.get("width"));
      // Width and height come from props, which getBasicProps filled for every type reaching this
      // branch, and they are set even when no name below matches.
      curObj.setHeight((Double) props.get("height"));

      if (logger.isDebugEnabled())
        logger.debug("Creating shape : " + type);

      // Names not listed here render nothing. Some names share a drawing: circle and connector use
      // the ellipse, square and process use the rectangle, and preparation uses the hexagon.
      if (type.equals("triangle")) {
        BasicShapesSVGBuilder.getInstance().createTriangle(svg,props,shapeCount);
      } else if (type.equals("ellipse") || type.equals("circle") ) {
        BasicShapesSVGBuilder.getInstance().createEllipse(svg,props,shapeCount);
      } else if (type.equals("rectangle") || type.equals("square") || type.equals("process") ) {
        BasicShapesSVGBuilder.getInstance().createRectangle(svg,props,shapeCount);
      } else if (type.equals("pentagon")) {
        BasicShapesSVGBuilder.getInstance().createPentagon(svg,props,shapeCount);
      } else if (type.equals("hexagon")) {
        BasicShapesSVGBuilder.getInstance().createHexagon(svg,props,shapeCount);
      } else if (type.equals("octagon")) {
        BasicShapesSVGBuilder.getInstance().createOctagon(svg,props,shapeCount);
      } else if (type.equals("rt_triangle")) {
        BasicShapesSVGBuilder.getInstance().createRtTriangle(svg,props,shapeCount);
      } else if (type.equals("star5")) {
        BasicShapesSVGBuilder.getInstance().createStar5(svg,props,shapeCount);
      } else if (type.equals("round_rect")) {
        BasicShapesSVGBuilder.getInstance().createRoundedRect(svg,props,shapeCount);
      } else if (type.equals("cross")) {
        BasicShapesSVGBuilder.getInstance().createCross(svg,props,shapeCount);
      } else if (type.equals("arrow_45s")) {
        BasicShapesSVGBuilder.getInstance().createArrow45Single(svg,props,shapeCount);
      } else if (type.equals("arrow_45d")) {
        BasicShapesSVGBuilder.getInstance().createArrow45Double(svg,props,shapeCount);
      } else if (type.equals("BasicRightArrowShape")) {
        BasicShapesSVGBuilder.getInstance().createBasicRightArrowShape(svg,props,shapeCount);
      } else if (type.equals("cylinder")) {
        BasicShapesSVGBuilder.getInstance().createCylinder(svg,props,shapeCount);
      } else if (type.equals("decision")) {
        FlowChartSVGBuilder.getInstance().createDecision(svg,props,shapeCount);
      } else if (type.equals("document")) {
        FlowChartSVGBuilder.getInstance().createDocument(svg,props,shapeCount);
      } else if (type.equals("subroutine")) {
        FlowChartSVGBuilder.getInstance().createPredefinedProcess(svg,props,shapeCount);
      } else if (type.equals("fc_data")) {
        FlowChartSVGBuilder.getInstance().createInputOutput(svg,props,shapeCount);
      } else if (type.equals("paper_tape")) {
        FlowChartSVGBuilder.getInstance().createPaperTape(svg,props,shapeCount);
      } else if (type.equals("direct_data")) {
        FlowChartSVGBuilder.getInstance().createDirectData(svg,props,shapeCount);
      } else if (type.equals("stored_data")) {
        FlowChartSVGBuilder.getInstance().createStoredData(svg,props,shapeCount);
      } else if (type.equals("manual_input")) {
        FlowChartSVGBuilder.getInstance().createManualInput(svg,props,shapeCount);
      } else if (type.equals("manual_operation")) {
        FlowChartSVGBuilder.getInstance().createManualOperation(svg,props,shapeCount);
      } else if (type.equals("int_storage")) {
        FlowChartSVGBuilder.getInstance().createInternalStorage(svg,props,shapeCount);
      } else if (type.equals("tape_data")) {
        FlowChartSVGBuilder.getInstance().createTapeData(svg,props,shapeCount);
      } else if (type.equals("loop_limit")) {
        FlowChartSVGBuilder.getInstance().createLoopLimit(svg,props,shapeCount);
      } else if (type.equals("preparation")) {
        BasicShapesSVGBuilder.getInstance().createHexagon(svg,props,shapeCount);
      } else if (type.equals("fc_card")) {
        FlowChartSVGBuilder.getInstance().createFCCard(svg,props,shapeCount);
      } else if (type.equals("fc_display")) {
        FlowChartSVGBuilder.getInstance().createFCDisplay(svg,props,shapeCount);
      } else if (type.equals("delay")) {
        FlowChartSVGBuilder.getInstance().createDelay(svg,props,shapeCount);
      } else if (type.equals("terminator")) {
        FlowChartSVGBuilder.getInstance().createTerminator(svg,props,shapeCount);
      } else if (type.equals("connector")) {
        BasicShapesSVGBuilder.getInstance().createEllipse(svg,props,shapeCount);
      } else if (type.equals("offpage_connector")) {
        FlowChartSVGBuilder.getInstance().createOffpageConnector(svg,props,shapeCount);
      }
    }

    // Empty for a rejected or unmatched type; rejections also clear the bean's valid flag, but
    // unmatched names do not.
    return svg;
  }

  /**
   * Extract common attributes and get values for x,y, shape width and height,
   * fill color, line color, line width, rotation, shadow
   * @param attrs - the Attributes of a SolmenoSVG object
   * @return a Hashtable of name, value pairs
   */
  private static Hashtable<String, Object> getBasicProps(Attributes attrs) {

    // Always writes width, height, x, y, fillC, lineC, lineW, rot and gradientOn. dropShadowOn is
    // written only when dshad is present, dsx and dsy only when the shadow is on, and ds2x and
    // ds2y only when ds2x is also given.
    Hashtable<String,Object> ht = new Hashtable<String,Object>();
    Double dx = null;
    Double dy = null;

    double width = Double.parseDouble(attrs.getValue("width"));
    double height = Double.parseDouble(attrs.getValue("height"));
    // The centre point becomes a top-left corner and is shifted by fixed offsets. For example, x
    // 139 with width 100 gives 139 - 39 - 50 = 50, and y 140 with height 60 gives 140 - 40 - 30 =
    // 70.
    double x = Double.parseDouble(attrs.getValue("x")) - 39 - (width/2);
     double y = Double.parseDouble(attrs.getValue("y")) - 40 - (height/2);

    // The string form equals NaN exactly for NaN values, which then become 0. If the raw attribute
    // itself is NaN, the -10000 default below replaces this value anyway.
    if(("" + x).equals("NaN")) {
      x = 0.0;
    }

    if(("" + y).equals("NaN")) {
      y = 0.0;
    }

    // Fill is read as 0x-prefixed hex, the word nofill, or a decimal RGB integer, and an absent or
    // empty fill counts as black. Any other non-numeric value makes Integer.parseInt throw.
    String rawFill = attrs.getValue("fill");
    if (SVGUtil.isEmpty(rawFill)) {
      rawFill = "0x000000";
    }
    String fillC;
    if (rawFill.startsWith("0x")) {
      fillC = "#" + rawFill.substring(2);
    } else if (rawFill.equals("nofill")) {
      fillC = "none";
    } else {
      // Color keeps the low 24 bits, the mask drops alpha, and the loop left-pads to six digits.
      // For example, 255 gives ff, which becomes #0000ff.
      String hex = Integer.toHexString((new Color(Integer.parseInt(rawFill)).getRGB() & 0xFFFFFF));
      while (hex.length() < 6) {
          hex = "0" + hex;
      }
      fillC = "#" + hex;
    }

    // Line colors follow the fill rules, except that 0 and none give black and there is no nofill
    // case.
    String rawLineColor = attrs.getValue("linec");
    if (SVGUtil.isEmpty(rawLineColor)) {
      rawLineColor = "0x000000";
    }
    String lineC;

    if (rawLineColor.equals("") || rawLineColor.equals("0") || rawLineColor.equals("none")) {
      lineC = "#000000"; //default to black
    } else if (rawLineColor.startsWith("0x")) {
        lineC = "#" + rawLineColor.substring(2);
    } else {
      String hex = Integer.toHexString((new Color(Integer.parseInt(rawLineColor)).getRGB() & 0xFFFFFF));
      while (hex.length() < 6) {
          hex = "0" + hex;
      }
      lineC = "#" + hex;
    }

    ht.put("width", Double.valueOf(width));
    ht.put("height", Double.valueOf(height));

    // Each coordinate keeps the -10000 default only when its raw attribute is the literal text
    // NaN. Otherwise the shifted value above is used, including the 0 substituted for a computed
    // NaN.
    dx = new Double("-10000.00");
    dy = new Double("-10000.00");

    if(!attrs.getValue("x").equals("NaN")) {
      dx = x;
    }

    if(!attrs.getValue("y").equals("NaN")) {
      dy = y;
    }

    ht.put("x", dx);
    ht.put("y", dy);
    ht.put("fillC", fillC);
    ht.put("lineC", lineC);
    // Line width and rotation stay strings, defaulting to 1 and 0.0 when absent or empty.
    String lw = attrs.getValue("linew");
    if (SVGUtil.isEmpty(lw)) {
      lw = "1";
    }
    ht.put("lineW",lw);
    String rot = attrs.getValue("rot");
    if (SVGUtil.isEmpty(rot)) {
      rot = "0.0";
    }
    ht.put("rot",rot);

    if (!SVGUtil.isEmpty(attrs.getValue("dshad"))) {
      // Any dshad value other than true stores false and skips the offsets. A true shadow requires
      // dsx and dsy, and a NaN in either becomes 0.
      boolean dropShadowOn = (attrs.getValue("dshad").equals("true"))?true:false;
      ht.put("dropShadowOn", Boolean.valueOf(dropShadowOn));

      if (dropShadowOn) {
        Double dsx = Double.valueOf(attrs.getValue("dsx"));
        Double dsy = Double.valueOf(attrs.getValue("dsy"));

        if (dsx.isNaN()) {
          dsx = Double.valueOf(0);
        }
        if (dsy.isNaN()) {
          dsy = Double.valueOf(0);
        }
        ht.put("dsx", dsx);
        ht.put("dsy",dsy);

        // The second offset pair is read only when ds2x is present, but then ds2y must be present
        // too or Double.valueOf throws.
        if (attrs.getValue("ds2x")!=null) {
          Double ds2x = Double.valueOf(attrs.getValue("ds2x"));
          Double ds2y = Double.valueOf(attrs.getValue("ds2y"));
          if (ds2x.isNaN()) {
            ds2x = Double.valueOf(0);
          }
          if (ds2y.isNaN()) {
            ds2y = Double.valueOf(0);
          }
          ht.put("ds2x", ds2x);
          ht.put("ds2y", ds2y);
        }


      }
    }

    // gradientOn is always stored, and it is true only for the exact text true.
    if (!SVGUtil.isEmpty(attrs.getValue("gradon"))) {
        boolean gradientOn = (attrs.getValue("gradon").equals("true"))?true:false;

        ht.put("gradientOn", Boolean.valueOf(gradientOn));
    } else {
        ht.put("gradientOn", Boolean.FALSE);
    }

    return ht;
  }


}
