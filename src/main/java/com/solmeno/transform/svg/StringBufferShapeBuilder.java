/*
 * Turns one symbol-based shape, described by SAX attributes, into SVG text built from DOM
 * documents. run first writes a <defs> block holding colour-matrix filters for the fill and line
 * colours and one <symbol> per layer of the requested symbol, skipping any name already in the
 * caller's lists. It then appends a transformed <g> with one <use> per layer. Definitions and
 * built symbols sit in static maps, so each is loaded and built once and shared by every instance.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.util.xml.DOMUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class StringBufferShapeBuilder implements ShapeBuilder {

  private static final Logger logger = LoggerFactory.getLogger(StringBufferShapeBuilder.class);

  /**
   * Built symbol documents keyed by library id, ".", symbol id; static, so shared by all instances
   * and never cleared here, and cloned on every read.
   */
  private static Map<String, Document> symbolCache = new HashMap<String, Document>();
  /**
   * Symbol definition documents keyed by library id alone; a null DAO result is thrown as an error
   * rather than stored.
   */
  private static Map<String, Document> symbolDefinitionCache = new HashMap<String, Document>();

  private SVGSymbolDAO symbolDAO;

  public StringBufferShapeBuilder(SVGSymbolDAO symbolDAO) {
    this.symbolDAO = symbolDAO;
  }

  /**
   * Writes the color filter and symbol declarations into a <defs/> block,
   * then appends a group that <use/>s those symbols, leaving the group open.
   *
   * @param curObj
   * @param xmlAttributes
   * @param svgFragment
   * @param definedSymbols
   * @param definedColorFilters
   */
  @Override
  public void run(ObjectSVGBean curObj, Attributes xmlAttributes, StringBuffer svgFragment, List<String> definedSymbols,
      List<String> definedColorFilters) {
    // Both ids together form the key used for de-duplication, for the symbol cache and for every
    // generated layer id.
    String symbolLibraryId = xmlAttributes.getValue("skinId");
    String symbolId = xmlAttributes.getValue("symbolId");


    /////////////////////////////////////////////////////////////
    //  Define the symbols
    /////////////////////////////////////////////////////////////
    
    svgFragment.append("<defs>");

    // Define the used color filters declarations
    List<String> colors = new ArrayList<String>();
    // Equal fill and line colours are handled by the loop below: the first pass records the filter
    // name in definedColorFilters, so the second pass skips it.
    colors.add(this.getColor(xmlAttributes.getValue("fillColor")));
    colors.add(this.getColor(xmlAttributes.getValue("lineColor")));
    for (String color : colors) {
      if (!definedColorFilters.contains(getColorFilterName(color))) {
        addColorFilter(color, svgFragment, definedColorFilters);
      }
    }

    // Define the used symbols declarations
    String key = symbolLibraryId + "." + symbolId;
    // definedSymbols belongs to the caller and is updated here, so a symbol emitted earlier in the
    // same output is referenced by later <use> elements without being declared again.
    if (!definedSymbols.contains(key)) {
      addSymbol(symbolLibraryId, symbolId, svgFragment);
      definedSymbols.add(key);
    }

    svgFragment.append("</defs>");

    logger.debug(svgFragment.toString());
    
    /////////////////////////////////////////////////////////////
    //  Use the symbols
    /////////////////////////////////////////////////////////////
    
    Document gDocument = useSymbol(symbolLibraryId, symbolId, xmlAttributes);
    String gString = DOMUtil.toString(gDocument, true);
    // Drops the trailing "</g>" so the group stays open for the caller to add children and close;
    // this relies on the serialized group ending exactly in that tag.
    svgFragment.append(gString.substring(0, gString.length() - "</g>".length()));
  }


  private void addColorFilter(String color, StringBuffer svgFragment, List<String> definedColorFilters) {
    String colorFilterName = getColorFilterName(color);
    Document colorFilterDocument = createColorFilter(color);
    svgFragment.append(DOMUtil.toString(colorFilterDocument, true));
    definedColorFilters.add(colorFilterName);
  }

  private String getColorFilterName(String filterColor) {
    // Drops the leading character, so "#009900" gives "colorFilter-009900", the id that useSymbol
    // points to with url(#...).
    return "colorFilter-" + filterColor.substring(1, filterColor.length());
  }

  /**
   * Generates a filter declaration:
   *
   * <filter id="colorFilter-f7f6f6" filterUnits="objectBoundingBox">
   *     <feColorMatrix type="matrix" in="SourceGraphic" values="0.9686 0.0000 0.0000 0.0000 0.0000
   *         0.0000 0.9647 0.0000 0.0000 0.0000
   *         0.0000 0.0000 0.9647 0.0000 0.0000
   *         0.0000 0.0000 0.0000 1.0000 0.0000"
   *     />
   * </filter>
   *
   * @param filterColor something like #009900
   * @return the filter declaration
   */
  private Document createColorFilter(String filterColor) {
    Document colorFilterDocument = DOMUtil.createDocument();
    Element filterElement = colorFilterDocument.createElement("filter");
    filterElement.setAttribute("id", getColorFilterName(filterColor));
    filterElement.setAttribute("filterUnits", "objectBoundingBox");

    Element feColorMatrixElement = colorFilterDocument.createElement("feColorMatrix");
    feColorMatrixElement.setAttribute("type", "matrix");
    feColorMatrixElement.setAttribute("in", "SourceGraphic");
    feColorMatrixElement.setAttribute("values",
        SVGUtil.hexToColorMatrix(filterColor));

    filterElement.appendChild(feColorMatrixElement);

    colorFilterDocument.appendChild(filterElement);
    return colorFilterDocument;
  }

  /**
   * Emits each <symbol> of a cloned cached document, one per layer, into the defs block.
   */
  private void addSymbol(String symbolLibraryId, String symbolId, StringBuffer svgFragment) {
    Document solmenoSymbolDocument = getSolmenoSymbol(symbolLibraryId, symbolId);

    NodeList symbolNodes = solmenoSymbolDocument.getElementsByTagName("symbol");
    for (int i = 0; i < symbolNodes.getLength(); i++) {
      svgFragment.append(DOMUtil.toString(symbolNodes.item(i), true));
    }
  }

  /**
   * Loads a library's definition document from the DAO on first use and serves later calls from
   * the static map.
   */
  private Document getSymbolDefinition(String symbolLibraryId) {
    if (!symbolDefinitionCache.containsKey(symbolLibraryId)) {
      Document symbolDefinitionDocument = this.symbolDAO
          .getSymbolDefinition(symbolLibraryId);
      if (symbolDefinitionDocument == null) {
        throw new SVGException("No symbol definition found for symbolLibraryId=" + symbolLibraryId);
      }
      symbolDefinitionCache.put(symbolLibraryId, symbolDefinitionDocument);
    }

    return symbolDefinitionCache.get(symbolLibraryId);
  }

  private Element getSymbolDefinitionElement(String symbolLibraryId, String symbolId) {
    Document symbolDefinitionDocument = getSymbolDefinition(symbolLibraryId);
    NodeList symbolNodes = symbolDefinitionDocument.getElementsByTagName("symbol");
    for (int i = 0; i < symbolNodes.getLength(); i++) {
      Element symbolElement = (Element) symbolNodes.item(i);
      String id = symbolElement.getAttribute("symbolId");
      // Ids are compared ignoring case, and the first matching <symbol> in document order wins;
      // with no match an SVGException is thrown.
      if (symbolId.equalsIgnoreCase(id)) {
        return symbolElement;
      }
    }

    throw new SVGException("No symbol definition found for symbolId=" + symbolId);
  }


  private Document getSolmenoSymbol(String symbolLibraryId, String symbolId) {
    String key = symbolLibraryId + "." + symbolId;
    if (!symbolCache.containsKey(key)) {
      Document symbolDocument = buildSolmenoSymbolDocument(symbolLibraryId, symbolId);
      symbolCache.put(key, symbolDocument);
    }

    Document symbol = symbolCache.get(key);
    // A deep clone is returned so callers can move or alter its nodes without touching the cached
    // copy.
    return (Document) symbol.cloneNode(true);
  }

  private Document buildSolmenoSymbolDocument(String symbolLibraryId, String symbolId) {
    Document solmenoSymbolDocument = DOMUtil.createDocument();
    Element solmenoSymbolElement = solmenoSymbolDocument.createElement("solmenoSymbol");
    solmenoSymbolDocument.appendChild(solmenoSymbolElement);

    Element symbolDefinitionElement = getSymbolDefinitionElement(symbolLibraryId, symbolId);
    // getElementsByTagName lists all descendant layers in document order, and useSymbol walks the
    // same list, so the symbol built for index i pairs with the <use> for index i.
    NodeList layerNodes = symbolDefinitionElement.getElementsByTagName("layer");

    for (int i = 0; i < layerNodes.getLength(); i++) {
      Element layerElement = (Element) layerNodes.item(i);

      Element symbolElement = solmenoSymbolDocument.createElement("symbol");
      symbolElement.setAttribute("id", getLayerName(symbolLibraryId, symbolId, i));
      solmenoSymbolElement.appendChild(symbolElement);

      buildSymbolElement(symbolLibraryId, solmenoSymbolDocument, layerElement, symbolElement);
    }

    return solmenoSymbolDocument;
  }

  private void buildSymbolElement(String symbolLibraryId, Document solmenoSymbolDocument, Element layerElement,
      Element symbolElement) {
    String src = layerElement.getAttribute("src");
    Document asset = symbolDAO.getAsset(symbolLibraryId, src);

    Element svgElement = asset.getDocumentElement();
    // The viewBox comes from the asset's root, and preserveAspectRatio none lets each <use>
    // stretch the layer to the size computed in useSymbol.
    symbolElement.setAttribute("viewBox", svgElement.getAttribute("viewBox"));
    symbolElement.setAttribute("preserveAspectRatio", "none");

    NodeList assetChildNodes = asset.getDocumentElement().getChildNodes();
    for (int i = 0; i < assetChildNodes.getLength(); i++) {
      Node assetChildNode = assetChildNodes.item(i);
      if (assetChildNode.getNodeType() == Node.ELEMENT_NODE) {
        String elementName = assetChildNode.getNodeName();
        // Children of a <defs> are copied straight into the symbol without their wrapper, text
        // nodes included. Other top-level elements are copied whole, and top-level non-element
        // nodes are skipped. importNode is needed because the nodes belong to the asset document.
        if (elementName.equalsIgnoreCase("defs")) {
          NodeList defsChildNodes = assetChildNode.getChildNodes();
          for (int x = 0; x < defsChildNodes.getLength(); x++) {
            Node defsChildNode = defsChildNodes.item(x);
            Node node = solmenoSymbolDocument.importNode(defsChildNode, true);
            symbolElement.appendChild(node);
          }
          debugXml(solmenoSymbolDocument);
        } else {
          Node dupe = solmenoSymbolDocument.importNode(assetChildNode, true);
          symbolElement.appendChild(dupe);
          debugXml(solmenoSymbolDocument);
        }
      }
    }
  }

  private Document useSymbol(String symbolLibraryId, String symbolId, Attributes xmlAttributes) {

    String rot = xmlAttributes.getValue("rotation");
    if (SVGUtil.isEmpty(rot)) {
      rot = "0";
    }

    // x and y are taken as the shape's centre. Example: width 50.6 and x 100.4 give parentWidth
    // 51, 51/2 truncated to 25 by long division, and parentX round(75.4) = 75.
    long parentWidth = Math.round(Double.parseDouble(xmlAttributes.getValue("width")));
    long parentHeight = Math.round(Double.parseDouble(xmlAttributes.getValue("height")));
    
    long parentX = Math.round(Double.parseDouble(xmlAttributes.getValue("x")) - (parentWidth/2));
    long parentY = Math.round(Double.parseDouble(xmlAttributes.getValue("y")) - (parentHeight/2));
    
    String fillColor = this.getColor(xmlAttributes.getValue("fillColor"));
    String lineColor = this.getColor(xmlAttributes.getValue("lineColor"));

    Document gDocument = DOMUtil.createDocument();
    Element gElement = gDocument.createElement("g");
    gDocument.appendChild(gElement);

    StringBuilder transformString = new StringBuilder();
    transformString.append("translate(").append(parentX).append(",").append(parentY).append(") ");
    // The rotation pivot is the box centre in the translated frame, e.g. 25 for width 51.
    long rotWidth = Math.round(parentWidth/2);
    long rotHeight = Math.round(parentHeight/2);
    transformString.append("rotate(").append(rot).append(" ").append(rotWidth).append(" ").append(rotHeight).append(")");

    gElement.setAttribute("transform", transformString.toString());

    Element symbolDefinitionElement = getSymbolDefinitionElement(symbolLibraryId, symbolId);
    NodeList layerNodes = symbolDefinitionElement.getElementsByTagName("layer");

    for (int i = 0; i < layerNodes.getLength(); i++) {
      Element layerElement = (Element) layerNodes.item(i);

      String layerWidth = layerElement.getAttribute("width");
      String layerHeight = layerElement.getAttribute("height");
      String layerX = layerElement.getAttribute("x");
      String layerY = layerElement.getAttribute("y");
      
      // Widths and x offsets resolve against the parent width, heights and y offsets against the
      // parent height.
      long useWidth = getValueFromConstraint(parentWidth, layerWidth);
      long useHeight = getValueFromConstraint(parentHeight, layerHeight);
      long useX = getValueFromConstraint(parentWidth, layerX);
      long useY = getValueFromConstraint(parentHeight, layerY);

      
      Element useElement = gDocument.createElement("use");
      // The href matches the symbol id that buildSolmenoSymbolDocument built for the same index i.
      useElement.setAttributeNS("http://www.w3.org/1999/xlink", "xlink:href", "#" + getLayerName(symbolLibraryId, symbolId, i));
      useElement.setAttribute("width", String.valueOf(useWidth));
      useElement.setAttribute("height", String.valueOf(useHeight));
      useElement.setAttribute("x", String.valueOf(useX));
      useElement.setAttribute("y", String.valueOf(useY));
      gElement.appendChild(useElement);

      // Only "fill" and "line", in any letter case, attach a filter; run declared those filters
      // from the same two colours.
      String colorize = layerElement.getAttribute("colorized");
      if ("fill".equalsIgnoreCase(colorize)) {
        useElement.setAttribute("filter", "url(#" + getColorFilterName(fillColor) + ")");
      } else if ("line".equalsIgnoreCase(colorize)) {
        useElement.setAttribute("filter", "url(#" + getColorFilterName(lineColor) + ")");
      }
    }

    return gDocument;
  }

  /**
   * A plain number is parsed as is; a ${...} expression starts from parentValue, whatever name it
   * holds, then may divide and add or subtract. Example: "${width / 2 + 3}" with parent 51 loses
   * its spaces, becomes 25.5, then 28.5, and rounds to 29.
   */
  private long getValueFromConstraint(long parentValue, String constraint) {
    double val;
    if (constraint.contains("${")) {
      constraint = StringUtils.replace(constraint, " ", "");
      val = parentValue;
      // The divisor is the text between '/' and '}', cut at the first '+' or '-' so that a
      // following offset is not parsed with it.
      if (constraint.contains("/")) {
        val = val / Double.parseDouble(StringUtils.split(constraint.substring(constraint.indexOf("/") + 1, constraint.indexOf("}")), "+-")[0]);
      }

      // A '-' anywhere wins over '+', and the offset runs from the first '-' to the closing brace.
      if (constraint.contains("-")) {
        val = val - Double.parseDouble(constraint.substring(constraint.indexOf("-") + 1, constraint.indexOf("}")));
      } else if (constraint.contains("+")) {
        val = val + Double.parseDouble(constraint.substring(constraint.indexOf("+") + 1, constraint.indexOf("}")));
      }
    }
    else {
      val = Double.parseDouble(constraint);
    }
    
    return Math.round(val);
  }
  
  private String getLayerName(String symbolLibraryId, String symbolId, int layerId) {
    return symbolLibraryId + "." + symbolId + ".layer" + layerId;
  }

  /**
   * Gets a hex color, or none if the input color is empty, or nofill
   *
   * @param rawFill
   * @return #C9DDEE or none
   */
   protected String getColor(String rawFill) {
     // Takes "0x" hex or a decimal RGB integer. Example: "255" becomes Color(255), whose getRGB
     // includes alpha; masking leaves ff, padded to "#0000ff". "0xC9DDEE" simply becomes
     // "#C9DDEE".
     if (SVGUtil.isEmpty(rawFill) || rawFill.equals("nofill")) {
      return "none";
    }
    if (rawFill.startsWith("0x")) {
      return "#" + rawFill.substring(2);
    }
    String hex = Integer.toHexString(new Color(Integer.parseInt(rawFill)).getRGB() & 0xFFFFFF);
    while (hex.length() < 6) {
      hex = "0" + hex;
    }
    return "#" + hex;
  }

  private void debugXml(Document document) {
    if (logger.isDebugEnabled()) {
      logger.debug(DOMUtil.toString(document, true));
    }
  }
}
