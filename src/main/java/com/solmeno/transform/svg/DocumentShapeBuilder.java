/*
 * Draws a shape as an SVG use of a library symbol inside a DOM Document. run first copies the
 * symbol's definition, fetched from SVGSymbolDAO, into the document's defs once per skinId.name
 * id. It then appends to the root a g carrying the shape's transform, with a use pointing at that
 * id. The record of copied ids lives on the builder, not on the Document, so a symbol copied once
 * is not copied into a later document passed to the same builder.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.util.xml.DOMUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;

public class DocumentShapeBuilder {

    private static final Logger logger = LoggerFactory.getLogger(DocumentShapeBuilder.class);

    /**
     * Ids already copied into defs; an id is added only after its children are imported, so a
     * failed lookup is tried again on the next call.
     */
    private List<String> definedSymbols = new ArrayList<String>();
    private SVGSymbolDAO symbolDAO;
    public DocumentShapeBuilder(SVGSymbolDAO symbolDAO) {
        this.symbolDAO = symbolDAO;
    }

    private List<String> definedColorFilters = new ArrayList<String>();


    public void run(ObjectSVGBean curObj, Attributes xmlAttributes, Document svg) {

        String symbolLibrary = xmlAttributes.getValue("skinId");
        String symbolName = xmlAttributes.getValue("name");

        addSymbolDefinition(symbolLibrary, symbolName, svg);

        debugXml(svg);

        //Now we can create the symbol=>use mapping
        useSymbol(curObj, xmlAttributes, svg);

    }

    private void addSymbolDefinition(String symbolPackage, String symbolName, Document svg) {
        String symbol = symbolPackage + "." + symbolName;

        if (definedSymbols.contains(symbol)) {
            return;
        }

        Element defsElement;
        NodeList defsNodes = svg.getElementsByTagName("defs");
        // The first defs anywhere in the document is reused; without one, a new defs is appended
        // to the root element.
        if (defsNodes.getLength() > 0) {
            defsElement = (Element) defsNodes.item(0);
        } else {
            defsElement = svg.createElement("defs");
            svg.getDocumentElement().appendChild(defsElement);
        }

        // The id, e.g. skinId "basic" and name "box" giving "basic.box", is the same string
        // useSymbol puts in the href.
        Document symbolDefinitionElement = symbolDAO.getSymbolDefinition(symbol);

        // Copies the children of the first solmenoSymbol element, not the element itself; a
        // definition without one throws NullPointerException.
        NodeList symbolNodes = symbolDefinitionElement.getElementsByTagName("solmenoSymbol").item(0).getChildNodes();

        // Add each child node to our target defs element
        for (int i=0;i<symbolNodes.getLength();i++) {

            Node symbolNode = symbolNodes.item(i);
            //deep clone so that we don't reset the pointer to the symbol document
            Node dupe = svg.importNode(symbolNode, true);
            // importNode makes this document the owner of the copy, which appendChild requires.
            defsElement.appendChild(dupe);
        }

        //Now mark this symbol as done
        definedSymbols.add(symbol);
    }

    private void useSymbol(ObjectSVGBean curObj, Attributes xmlAttributes, Document svg) {

        //Get 'g' attributes from xml
        double width = Double.parseDouble(xmlAttributes.getValue("width"));
        double height = Double.parseDouble(xmlAttributes.getValue("height"));
        // Example: x 200 and width 100 give 200 - 39 - 50 = 111.
        double x = Double.parseDouble(xmlAttributes.getValue("x")) - 39 - width/2;// 39 is the diff between drawn image and the image in the library
        double y = Double.parseDouble(xmlAttributes.getValue("y")) - 40 - height/2;// 40 is the diff between drawn image and the image in the library
        String fillC = getFillColor(xmlAttributes.getValue("fill"));
        String rawLineC = xmlAttributes.getValue("linec");

        // A linec of "none" makes the stroke match the fill colour; any other value is converted.
        String lineC = fillC;
        if (!"none".equals(rawLineC)) {
            lineC = getLineColor(rawLineC);
        }
        //Build the 'g' tag for this object
        Element gElement = svg.createElement("g");
        StringBuffer gBuffer = new StringBuffer();
        gBuffer.append("translate(").append(x).append(",").append(y).append(")");
        String rot = xmlAttributes.getValue("rot");
        // A rot of "NaN" becomes 0; any other string goes into the transform as given, and a
        // missing rot throws NullPointerException.
        if (rot.equals("NaN"))
            rot = "0";
        gBuffer.append(" rotate(").append(rot).append(" ").append(width/2).append(" ").append(height/2).append(")");
        gElement.setAttribute("transform",gBuffer.toString());

        // Now we can create the use
        String symbolLibrary = xmlAttributes.getValue("skinId");
        String symbolName = xmlAttributes.getValue("name");
        String svgSymbolId =  symbolLibrary + "." + symbolName;

        Element useElement = svg.createElement("use");
        // Uses the same skinId.name string that addSymbolDefinition recorded for the definition.
        useElement.setAttribute("xlink:href", "#" + svgSymbolId);
        useElement.setAttribute("width", String.valueOf(width));
        useElement.setAttribute("height", String.valueOf(height));
        useElement.setAttribute("fill", fillC);
        useElement.setAttribute("stroke", lineC);
        gElement.appendChild(useElement);
        svg.getDocumentElement().appendChild(gElement);
    }

    private void debugXml(Document svg) {
        if ( logger.isDebugEnabled() ) {
            DOMUtil.toString(svg, true);
        }
    }

    protected String getFillColor(String rawFill) {
        if ( SVGUtil.isEmpty(rawFill) )
            return "none";

        String fillC = "";
        if (rawFill.startsWith("0x"))
            return rawFill;
        else if (rawFill.equals("nofill"))
            fillC = "none";
        else {
            // Decimal input converts as RGB with alpha masked off and is padded, but keeps an 0x
            // prefix, so "255" gives "0x0000ff". An empty fill gives "none", and 0x input is
            // returned as given.
            String hex = Integer.toHexString(new Color(Integer.parseInt(rawFill)).getRGB() & 0xffffff);
            //pad to six hex digits
            while (hex.length() < 6)
                hex = "0" + hex;
            fillC = "0x" + hex;

        }
        return fillC;
    }

    protected String getLineColor(String rawLineColor) {
        String lineC = "";

        if (SVGUtil.isEmpty(rawLineColor) || rawLineColor.equals("0"))
            lineC = "0x000000";
        else if (rawLineColor.startsWith("0x")) {
            // Hex input keeps its 0x form and empty or "0" gives "0x000000", while decimal input
            // gets a # prefix, e.g. "255" gives "#0000ff".
            return rawLineColor;
        }
        else {
            String hex = Integer.toHexString(new Color(Integer.parseInt(rawLineColor)).getRGB() & 0xffffff);
            //pad to six hex digits
            while (hex.length() < 6)
                hex = "0" + hex;
            lineC = "#" + hex;

        }
        return lineC;
    }
}
