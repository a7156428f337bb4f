/*
 * Turns an HTML cell label into stacked text nodes under a parent node. The label is parsed with
 * jsoup, and hr elements and br elements styled exactly border-style:solid act as dividers whose
 * count decides how the cell height is split. populateElementInfo gives each non-divider element
 * and non-blank text node a full-width slot: the first gets a fixed header band and the rest get
 * equal shares of the remaining height. parseHtml then builds a rectangle-wrapped text node for
 * each element that has text and a bare text node for each text node. With no dividers, one node
 * comes from the inherited buildNode instead.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.drawio.mapping.shapes.IShapeMapping;
import com.solmeno.transform.tools.IdUtils;
import com.mxgraph.model.mxGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class HtmlBuilder extends TextNodeBuilder {

    /**
     * Height in pixels of the first slot; it is taken off the cell height before the remainder is
     * divided by the number of dividers.
     */
    private static final double HEADER_HEIGHT = 30.0;

    protected void parseHtml(Parameters parameters, GraphicNode parentNode, IShapeMapping mapping) {
        Document doc = Jsoup.parse(parameters.cellText);
        Elements elements = doc.body().children();
        mxGeometry rootParentGeometry = parameters.cell.getGeometry();
        List<Node> nodes = doc.body().childNodes();
        // Only element children of body are counted, so dividers nested deeper do not split the
        // cell; with zero dividers the division below gives a non-finite value, which goes unused
        // because that case takes the first branch.
        int lines = countLineElements(elements);
        // For a 130-pixel cell with two dividers, each slot after the header is (130 - 30) / 2 =
        // 50 pixels.
        double childHeight = (rootParentGeometry.getHeight() - HEADER_HEIGHT) / lines;
        ArrayList<ElementInfo> elementInfos = populateElementInfo(nodes, rootParentGeometry, childHeight);

        // With no dividers the whole label becomes one node from the inherited buildNode, and
        // elementInfos is ignored.
        if (lines == 0) {
            GraphicNode textNode = buildNode(parameters);
            parentNode.getChildren().add(textNode);
        } else {
            for (ElementInfo elementInfo : elementInfos) {
                if (elementInfo.element instanceof Element) {
                    Element element = (Element) elementInfo.element;
                    if (!isLineElement(element)) {
                        String textContent = element.text();
                        if (!textContent.isEmpty()) {
                            element.attr("style");
                            // Lines is nonzero inside this branch, so the rectangle wrapper is
                            // built here; the element's outer HTML keeps its tags and attributes.
                            GraphicNode requiredNode = lines == 0 ? buildTextNodeNoWrapper(elementInfo) : buildWrapperNode(element.outerHtml(), elementInfo);
                            if (requiredNode != null) {
                                parentNode.getChildren().add(requiredNode);
                            }
                        }
                    }
                } else if (elementInfo.element instanceof TextNode) {
                    TextNode textNode = (TextNode) elementInfo.element;
                    if (!textNode.isBlank()) {
                        GraphicNode requiredNode = null;
                        requiredNode = buildTextNodeNoWrapper(elementInfo);
                        if (requiredNode != null) {
                            parentNode.getChildren().add(requiredNode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks body's child nodes in order and stacks kept nodes from the top: the first kept node
     * gets y 0 and HEADER_HEIGHT, and each later one starts where the previous one ended and gets
     * childHeight. Continuing the example, the nodes <b>Title</b>, <hr>, <p>A</p>, <hr>, <p>B</p>
     * give Title y 0 height 30, A y 30 height 50 and B y 80 height 50.
     */
    private ArrayList<ElementInfo> populateElementInfo(List<Node> nodes, mxGeometry rootParentGeometry, double childHeight) {
        ArrayList<ElementInfo> elementInfos = new ArrayList<>();
        int index = 0;
        double previousChildHeight = 0;
        for (Node node : nodes) {
            double x = 0;
            double y = (index == 0) ? 0 : previousChildHeight;
            double height = (index == 0) ? HEADER_HEIGHT : childHeight;
            double width = rootParentGeometry.getWidth();
            if (node instanceof Element) {
                Element element = (Element) node;
                // Dividers only separate slots; they take no space and do not advance the index.
                if (!isLineElement(element)) {
                    ElementInfo info = new ElementInfo(x, y, height, width, element);
                    elementInfos.add(info);
                    previousChildHeight = y + ((index == 0) ? HEADER_HEIGHT : childHeight);
                    index++;
                }
            } else if (node instanceof TextNode) {
                // Non-element children other than TextNodes, such as comments, are skipped.
                TextNode textNode = (TextNode) node;
                if (!textNode.isBlank()) {
                    ElementInfo info = new ElementInfo(x, y, height, width, textNode);
                    elementInfos.add(info);
                    // Text nodes advance the running offset and index like elements, so a text
                    // node in the first slot takes the header.
                    previousChildHeight = y + ((index == 0) ? HEADER_HEIGHT : childHeight);
                    index++;
                }
            }
        }
        return elementInfos;
    }

    /**
     * parseHtml parses parameters.cellText directly, after getHtml has run on the same label and
     * style map.
     */
    public void buildNodes(Parameters parameters, GraphicNode parentNode, IShapeMapping mapping) {
        getHtml(parameters.cellText, parameters.styleMap);
        parseHtml(parameters, parentNode, mapping);
    }

    /**
     * The box starts at the entry's y offset and spans the entry's width and height.
     */
    protected GraphicNode buildTextNodeNoWrapper(ElementInfo elementInfo) {
        // The node's outer HTML is wrapped in a pre-wrap paragraph whose style is built from an
        // empty map, so no style from the label's attributes reaches the paragraph's style
        // attribute.
        String text = elementInfo.element.outerHtml();
        String styleString = buildStyleString(new HashMap<>());
        String htmlContent = buildHtmlContent(text, styleString);
        GraphicNode textNode = createTextNode(htmlContent);
        NodePosition position = new NodePosition(new BoundingBox(new Point(0, elementInfo.y, Unit.pixel), new Point(elementInfo.width, elementInfo.y + elementInfo.height, Unit.pixel)), 0);
        textNode.getBoundingBox().setMinMax(position.boundingBox);
        return textNode;
    }

    /**
     * Splits a CSS declaration string into a map of trimmed property names to values, and returns
     * an empty map for null or blank input. For "color: red; font:1px a:b;;bad" the result is
     * color=red and font=1px a:b: the split with limit 2 keeps later colons in the value, and the
     * empty and colon-less declarations are dropped. A repeated key keeps its last value.
     */
    protected Map<String, String> parseStyleString(String styleString) {
        if (styleString == null || styleString.trim().isEmpty()) {
            return new HashMap<>();
        }
        Map<String, String> styleMap = new HashMap<>();
        String[] declarations = styleString.split(";");
        for (String declaration : declarations) {
            String[] keyValue = declaration.split(":", 2);
            if (keyValue.length == 2) {
                String key = keyValue[0].trim();
                String value = keyValue[1].trim();
                if (!key.isEmpty() && !value.isEmpty()) {
                    styleMap.put(key, value);
                }
            }
        }
        return styleMap;
    }

    /**
     * Builds a basic rectangle sized to the slot and puts a text node with the same slot box
     * inside it; only the rectangle is returned, so the caller adds just the wrapper.
     */
    protected GraphicNode buildWrapperNode(String text, ElementInfo elementInfo) {
        GraphicNode parentRectangle = buildRootNode("com.solmeno.shape.basic.basic_v1.default.rectangle", "com.solmeno.stencil.rectangle.basic_v1", elementInfo);
        String styleString = buildStyleString(new HashMap<>());
        String htmlContent = buildHtmlContent(text, styleString);
        GraphicNode textNode = createTextNode(htmlContent);
        NodePosition position = new NodePosition(new BoundingBox(new Point(0, elementInfo.y, Unit.pixel), new Point(elementInfo.width, elementInfo.y + elementInfo.height, Unit.pixel)), 0);
        textNode.getBoundingBox().setMinMax(position.boundingBox);
        parentRectangle.getChildren().add(textNode);
        return parentRectangle;
    }

    /**
     * The text node is positioned at 0,0; its extent comes only from the bounding box that the
     * callers set afterwards.
     */
    protected GraphicNode createTextNode(String text) {
        GraphicNode textNode = new GraphicNode();
        var textGraphic = TextGraphic.fromHtml(text);
        textNode.setGraphic(textGraphic);
        textNode.getTransform().setPosition(new Point(0, 0, Unit.pixel));
        return textNode;
    }

    /**
     * The style string is written directly before white-space:pre-wrap;, so a non-empty one needs
     * its own trailing semicolon; the text is inserted as is, as markup inside the paragraph.
     */
    private String buildHtmlContent(String text, String styleString) {
        var sanitizedHtmlBuilder = new StringBuilder("<p");
        sanitizedHtmlBuilder.append(" style=\"" + styleString + "white-space:pre-wrap;\"");
        sanitizedHtmlBuilder.append(">").append(text).append("</p>");
        return sanitizedHtmlBuilder.toString();
    }

    protected boolean isLineElement(Element element) {
        // The br style must equal border-style:solid exactly, so added spacing or extra
        // declarations make it an ordinary element; every hr counts as a divider.
        return ("br".equals(element.tagName()) && "border-style:solid".equals(element.attr("style"))) || "hr".equals(element.tagName());
    }

    /**
     * jsoup's Elements is an ArrayList of Element, so body().children() is passed here directly.
     */
    protected int countLineElements(ArrayList<Element> elemment) {
        int lineCount = 0;
        for (Element element : elemment) {
            if (isLineElement(element)) {
                lineCount++;
            }
        }
        return lineCount;
    }

    @Override
    protected boolean canBuildNode(Parameters parameters) {
        return true;
    }

    @Override
    protected void setNodeIdAndGraphicProperties(Parameters parameters, GraphicNode textNode) {
        // Left blank: the ID and graphic properties are set in buildRootNode.
    }

    /**
     * Creates a shape node with a fresh UUID, an empty ShapeStyle and zero rotation. The library
     * id is the type id without its last dot segment, so
     * com.solmeno.shape.basic.basic_v1.default.rectangle gives
     * com.solmeno.shape.basic.basic_v1.default. The box runs from (x, y) to (width, y + height);
     * the slots built here all have x 0, so it spans the whole slot.
     */
    protected GraphicNode buildRootNode(String typeId, String shapeId, ElementInfo elementInfo) {
        var node = new GraphicNode();
        node.setId(IdUtils.getNewUUID());

        Graphic graphic = null;
        var shapeGraphic = new ShapeGraphic();
        shapeGraphic.setStyle(new ShapeStyle());
        graphic = shapeGraphic;

        NodePosition position = new NodePosition(new BoundingBox(new Point(elementInfo.x, elementInfo.y, Unit.pixel), new Point(elementInfo.width, elementInfo.y + elementInfo.height, Unit.pixel)), 0);

        GraphicProperties graphicProperties = graphic.getProperties();

        String[] typeIdSegments = typeId.split("\\.");
        String libraryId = String.join(".", ArrayUtils.subarray(typeIdSegments, 0, typeIdSegments.length - 1));

        graphicProperties.setType(typeId);
        graphicProperties.setLibrary(libraryId);
        graphicProperties.setShape(shapeId);

        node.setGraphic(graphic);
        node.getBoundingBox().setMinMax(position.boundingBox);
        node.getTransform().setRotation(new UnitValue(0, Unit.degree));
        return node;
    }

    /**
     * Pixel geometry of one kept child's slot; element holds either a jsoup Element or a TextNode.
     */
    private class ElementInfo {
        double x;
        double y;
        double height;
        double width;
        Node element;

        public ElementInfo(double x, double y, double height, double width, Node element) {
            this.x = x;
            this.y = y;
            this.height = height;
            this.width = width;
            this.element = element;
        }
    }
}
