/*
 * Turns a diagram block's label into a positioned text node for a scene, with the label's markup
 * turned into sanitised, styled HTML. buildNode picks the label text from the cell, a path in the
 * block or a literal, and builds the HTML with buildHtml. It then applies text styles and computes
 * geometry, and finally hands the node to JEXL overrides. The label properties and resolved text
 * are kept in instance fields between steps, so getNodePosition relies on buildNode having set
 * realText first. The static policy rewrites allowed tags into spans with inline CSS so that
 * formatting survives as style attributes.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.mapping.shapes.IShapeMapping;
import com.solmeno.transform.lucidchart.styles.StyleUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.owasp.html.ElementPolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses decide whether a block gets a text node and how its id and graphic properties are
 * set; this class supplies the shared text, style and geometry steps.
 */
public abstract class TextNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger LOG = LoggerFactory.getLogger(TextNodeBuilder.class);

    /**
     * Set only by the two-argument buildNode and never cleared, so a later one-argument call on
     * the same instance reuses the last properties given.
     */
    private IShapeMapping.ILabelProperties labelProperties;
    /**
     * Resolved label text for the node being built, read again by getNodePosition to measure word
     * lengths.
     */
    private String realText = null;

    /**
     * Returning false makes buildNode return null before any work is done.
     */
    protected abstract boolean canBuildNode(Parameters params);
    /**
     * Called after the graphic is attached to the node, so implementations can reach it through
     * the node.
     */
    protected abstract void setNodeIdAndGraphicProperties(Parameters params, GraphicNode retNode);

    /**
     * Stores the label properties before delegating, so every later step of the build sees them.
     */
    public GraphicNode buildNode(Parameters params, IShapeMapping.ILabelProperties labelProperties) {
        this.labelProperties = labelProperties;
        return buildNode(params);
    }

    protected IShapeMapping.ILabelProperties getLabelProperties() {
        return labelProperties;
    }

    @Override
    public GraphicNode buildNode(Parameters params) {
        // A null result means no node for this block; callers must handle it.
        if (!canBuildNode(params)) {
            return null;
        }

        GraphicNode textNode = new GraphicNode();
        realText = params.cellText;
        // Label text falls back in order: cell text, then the value at the mapping's path in the
        // block, then the mapping's literal; a blank result at every step yields no node.
        if (StringUtils.isBlank(realText) && labelProperties != null && labelProperties.getPath() != null) {
            realText = params.jpBlock.read(labelProperties.getPath(), JsonPrimitive.class).getAsString();
        }
        if (StringUtils.isBlank(realText) && labelProperties != null && labelProperties.getLiteral() != null) {
            realText = labelProperties.getLiteral();
        }
        if (StringUtils.isBlank(realText)) {
            return null;
        }
        
        // HTML is built from the resolved text, so path or literal labels get the same escaping,
        // modifiers and sanitising as cell text.
        String html = buildHtml(realText, params.block, params.styleMap);
        TextGraphic textGraphic = TextGraphic.fromHtml(html);
        TextStyle style = textGraphic.getStyle();

        textNode.setGraphic(textGraphic);
        
        // ID Attributes
        setNodeIdAndGraphicProperties(params, textNode);

        // Text Styles
        setTextStyleProperties(params, style);

        // Geometry
        NodePosition nodePosition = getNodePosition(params, style);
        // Geometry is computed after the text styles are set, because the centring step reads the
        // horizontal position chosen there.
        textNode.getBoundingBox().setMinMax(nodePosition.boundingBox);
        textNode.getTransform().setRotation(new UnitValue(nodePosition.rotation, Unit.degree));

        // Apply JEXL definitions for overrides
        IShapeMapping.IJEXLDefinitions JEXLDefs = Optional.ofNullable(labelProperties).map(IShapeMapping.ILabelProperties::getJEXLDefinitions).orElse(null);
        if (JEXLDefs != null) {
            applyJEXLDefinitions(JEXLDefs, params, textNode, null, textGraphic);
        }

        return textNode;
    }

    protected void setTextStyleProperties(Parameters params, TextStyle textStyle) {
        final Map<String, String> styleMap = params.styleMap;

        // Line labels may overflow on both sides rather than being clipped to the box.
        if (params.isLine) {
            textStyle.setHorizontalOverflow(HorizontalOverflow.both);
        }

        // A mapping's vAlign wins over the style's verticalAlign, which defaults to middle; the
        // string must match a VerticalAlignment constant name exactly or valueOf throws
        // IllegalArgumentException.
        final String verticalAlignmentString = Optional.ofNullable(labelProperties)
                .map(IShapeMapping.ILabelProperties::getVAlign)
                .orElse(StyleUtils.styleStringOrDefault(styleMap.get("verticalAlign"), "middle"));
        textStyle.setVerticalAlignment(VerticalAlignment.valueOf(verticalAlignmentString));

        // Only left and right change the horizontal position; center or any other value leaves the
        // style's existing position untouched.
        String horizontalLabelPositionString = StyleUtils.styleStringOrDefault(styleMap.get("labelPosition"), "center");
        if (labelProperties != null && StringUtils.isNotBlank(labelProperties.getHAlign())) {
            horizontalLabelPositionString = labelProperties.getHAlign();
        }
        if ("left".equals(horizontalLabelPositionString)) {
            textStyle.setHorizontalPosition(HorizontalPosition.left);
        } else if ("right".equals(horizontalLabelPositionString)) {
            textStyle.setHorizontalPosition(HorizontalPosition.right);
        }

        // top maps to above and bottom to below; middle or any other value leaves the vertical
        // position as it was.
        String verticalLabelPositionString = StyleUtils.styleStringOrDefault(styleMap.get("verticalLabelPosition"), "middle");
        if (labelProperties != null && StringUtils.isNotBlank(labelProperties.getVPosition())) {
            verticalLabelPositionString = labelProperties.getVPosition();
            LOG.debug("Got verticalLabelPositionString from mapping = {}", verticalLabelPositionString);
        }
        if ("top".equals(verticalLabelPositionString)) {
            textStyle.setVerticalPosition(VerticalPosition.above);
        } else if ("bottom".equals(verticalLabelPositionString)) {
            textStyle.setVerticalPosition(VerticalPosition.below);
        }
    }

    /**
     * Wraps the label in a paragraph carrying the block's font style, after running the inner
     * markup through the sanitising policy.
     */
    protected String buildHtml(String text, JsonObject block, Map<String, String> styleMap) {
        String styleString = buildStyleString(styleMap);
        // With the html style flag the text is treated as markup and its entities are decoded;
        // otherwise it is escaped so any tags show as literal text.
        final boolean textIsHtml = StyleUtils.styleStringToBoolean(styleMap.get("html"), false);
        final String elementText = textIsHtml ?
                StringEscapeUtils.unescapeHtml4(text) : StringEscapeUtils.escapeHtml4(text);
        String wrappingTag = "p";

        /* replace all U 2028 char with new line. */
        String newElementText = elementText.replaceAll("[\\u2028]", "\n");
        StringBuilder rawHtmlBuilder = new StringBuilder();
        final ArrayList<String> fontStyleTags = new ArrayList<>();
        // Bold, italic and underline are opened in that fixed order and closed in reverse, for
        // example <b><i>text</i></b>, so the tags always nest properly.
        Arrays.asList("b", "i", "u").forEach(mod -> {
            if (JsonUtils.hasTextModifier(block, mod)) {
                fontStyleTags.add(mod);
            }
        });
        for (String fontStyleTag : fontStyleTags) {
            rawHtmlBuilder.append("<" + fontStyleTag + ">");
        }
        rawHtmlBuilder.append(newElementText);
        Collections.reverse(fontStyleTags);
        for (String fontStyleTag : fontStyleTags) {
            rawHtmlBuilder.append("</" + fontStyleTag + ">");
        }
        
        String rawHtml = rawHtmlBuilder.toString();
        // Sanitising turns the b, i and u tags added above into styled spans, as the policy below
        // defines.
        String sanitizedHtml = htmlPolicy.sanitize(rawHtml);
        // The wrapper is added after sanitising, so it stays a p element instead of being
        // rewritten to a span; pre-wrap keeps the newlines inserted for U+2028.
        StringBuilder sanitizedHtmlBuilder = new StringBuilder("<" + wrappingTag);
        // The style string is escaped so that quotes from style values cannot end the attribute.
        sanitizedHtmlBuilder.append(" style=\"" + StringEscapeUtils.escapeHtml4(styleString) + "white-space:pre-wrap;\"");
        sanitizedHtmlBuilder.append(">");
        sanitizedHtmlBuilder.append(sanitizedHtml);
        sanitizedHtmlBuilder.append("</" + wrappingTag + ">");

        return sanitizedHtmlBuilder.toString();
    }

    /**
     * HTML parsing scrubber to make sure we only allow certain html tags into the label
     */
    protected static PolicyFactory htmlPolicy = new HtmlPolicyBuilder()
      
      .allowElements("a", "div", "span", "p", "br", "b", "u", "i", "em", "font", "h1", "h2", "h3", "h4", "h5", "h6", "hr")

      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            // div becomes a span shown as a block, so line breaks between blocks are kept.
            addStyleString(attrs, "display: block");
            return "span";
        }
      }, "div")

      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            // A horizontal rule becomes a plain line break; its attributes are not used.
            return "br";
        }
      }, "hr")

      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            // A font colour attribute is moved into inline CSS, since the element becomes a span.
            final String color = getAttrValue(attrs, "color");
            if (color != null) {
                addStyleString(attrs, "color: " + color);
            }
            return "span";
        }
      }, "font")

      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            // These margins give the span a paragraph's spacing, so nested paragraphs still look
            // like paragraphs.
            addStyleString(attrs, "display: block; margin-block-start: 1em; margin-block-end: 1em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "p")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-weight: bold");
            return "span";
        }
      }, "b")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-style: italic");
            return "span";
        }
      }, "i", "em")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "text-decoration: underline");
            return "span";
        }
      }, "u")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            // Each heading level becomes a block span with its own font size and margins, from 2em
            // for h1 down to 0.67em for h6, with h6 also in upper case.
            addStyleString(attrs, "font-size: 2em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 0.67em; margin-block-end: 0.67em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h1")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-size: 1.5em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility;display: block; margin-block-start: 0.83em; margin-block-end: 0.83em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h2")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-size: 1.17em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1em; margin-block-end: 1em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h3")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-size: 1em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1.33em; margin-block-end: 1.33em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h4")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-size: 0.83em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1.67em; margin-block-end: 1.67em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h5")
      
      .allowElements(new ElementPolicy() {
        @Override
        public String apply(String elementName, List<String> attrs) {
            addStyleString(attrs, "font-size: 0.67em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; text-transform: uppercase; display: block; margin-block-start: 2.33em; margin-block-end: 2.33em; margin-inline-start: 0px; margin-inline-end: 0px;");
            return "span";
        }
      }, "h6")
      
      .allowStandardUrlProtocols()
      .allowAttributes("style").globally()
      .allowAttributes("color").onElements("font")
      .allowAttributes("href").onElements("a")
      .allowAttributes("target").matching(Pattern.compile("_blank")).onElements("a")
      .requireRelNofollowOnLinks()
      .toFactory();

    /**
     * The attribute list alternates names and values, so a style value sits just after its name;
     * an existing value gets the new CSS appended after a semicolon.
     */
    protected static void addStyleString(List<String> attrs, String styleString) {
        final int styleIndex = attrs.indexOf("style");
        if (styleIndex < 0) {
            attrs.add("style");
            attrs.add(styleString);
        } else {
            attrs.set(styleIndex + 1, String.format("%s; %s", attrs.get(styleIndex + 1), styleString));
        }
    }
    
    /**
     * Returns null when the attribute is absent; otherwise the value that follows the name.
     */
    protected static String getAttrValue(List<String> attrs, String name) {
        final int index = attrs.indexOf(name);
        if (index < 0) {
            return null;
        }
        return attrs.get(index + 1);
    }

    /**
     * Builds the inline CSS for the wrapping paragraph from the style map, with defaults of
     * Helvetica, black and 12.
     */
    protected String buildStyleString(Map<String, String> styleMap) {
        StringBuilder styleBuilder = new StringBuilder();

        final String fontFamily = StyleUtils.styleStringOrDefault(styleMap.get("fontFamily"), "Helvetica");
        final String fontColorString = StyleUtils.styleStringOrDefault(styleMap.get("fontColor"), "#000000");
        final double fontSize = StyleUtils.styleStringToDouble(styleMap.get("fontSize"), 12.0);

        String textAlign = StyleUtils.styleStringOrDefault(styleMap.get("align"), "center");
        // A non-blank HTML text alignment from the mapping replaces the style's align value, which
        // defaults to center.
        if (labelProperties != null && StringUtils.isNotBlank(labelProperties.getHTMLTextAlign())) {
            textAlign = labelProperties.getHTMLTextAlign();
        }
        styleBuilder.append("text-align: " + textAlign + ";");

        styleBuilder.append("font-family: " + fontFamily + ";");
        styleBuilder.append("color: " + fontColorString + ";");
        styleBuilder.append("font-size: " + fontSize + "px;");
        // Line height is the font size plus two pixels; font size 12 gives font-size:
        // 12.0px;line-height: 14.0px;.
        styleBuilder.append("line-height: " + (fontSize + 2) + "px;");

        styleBuilder.append("text-decoration: none;");

        return styleBuilder.toString();
    }

    /**
     * Box starts at the block's size, is widened so the longest word fits, and is then shrunk by
     * the margins on each side.
     */
    private NodePosition getNodePosition(Parameters params, TextStyle style) {
        final double width = JsonUtils.getGeometryValue(params.block, "w");
        double height = JsonUtils.getGeometryValue(params.block, "h");
        // a positive label height from the mapping overrides the block height
        if (this.labelProperties != null && this.labelProperties.getHeight() > 0) {
            height = this.labelProperties.getHeight();
        }
        boolean isVerticalText = false;

        Map<String, String> styleMap = params.styleMap;

        // Each side's margin is the global spacing, default 2, plus that side's own extra spacing,
        // default 0.
        final double marginGlobal = StyleUtils.styleStringToDouble(styleMap.get("spacing"), 2.0);

        final double marginTop = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingTop"), 0.0);
        final double marginBottom = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingBottom"), 0.0);

        final double marginLeft = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingLeft"), 0.0);
        final double marginRight = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingRight"), 0.0);

        // For vertical text the width and height are swapped, the box is shifted and the rotation
        // is -90 degrees; otherwise it starts at the origin with no rotation.
        double x = isVerticalText ? width - height : 0.0;
        double y = isVerticalText ? (height - width) / 2.0 : 0.0;

        double w = isVerticalText ? height : width;
        double h = isVerticalText ? width : height;
        final double rotation = isVerticalText ? -90.0 : 0.0;

        StyleUtils.styleStringToDouble(styleMap.get("Rotation"), 0.0);

        boolean wrapWhitespace = "fit".equals(StyleUtils.styleStringOrDefault(styleMap.get("TextWrap"), "none"));
        wrapWhitespace = true;//always wrap

        // Widen the box so that the longest word (or the whole text when not wrapping) fits on a line
        Document doc = Jsoup.parse(realText);
        String text = doc.body().text();
        // Words split on hyphens and whitespace. split can return no elements, for example for
        // text made only of hyphens, in which case the longest word length is 0.
        String[] words = text.split("[-\\s]");
        // For "data-flow chart" the words are data, flow and chart, so the total length is 13 and
        // the longest word is 5.
        int totalTextLength = Arrays.stream(words).mapToInt(String::length).sum();
        int maxWordLength = Arrays.stream(words).mapToInt(String::length).max().orElse(0);
        double fontSize = StyleUtils.styleStringToDouble(params.styleMap.get("fontSize"), 12.0);
        
        // When wrapping, only the longest word must fit on a line; otherwise the whole text length
        // is used.
        int minCharWidth = wrapWhitespace ? maxWordLength : totalTextLength;
        // approximate a character's width as 0.85 times the font size
        double scaledMinWidth = Math.max(w, fontSize * minCharWidth * 0.85);
        double deltaW = scaledMinWidth - w;

        w += deltaW;
        if (!params.isTextCell) {
            // keep the widened box centred when no horizontal position is set
            HorizontalPosition hPosition = style.getHorizontalPosition();
            if (hPosition == HorizontalPosition.none) {
                // Continuing the example, x moves from 0 to -5.5, so the extra 11 pixels are split
                // evenly on both sides.
                x -= deltaW / 2;
            }
        }
        // With default spacing 2 the box shrinks by 2 on every side: x -5.5 becomes -3.5, w 51
        // becomes 47, and a height of 30 gives y from 2 to 28.
        y += marginTop;
        h -= (marginBottom + marginTop);
        x += marginLeft;
        w -= (marginRight + marginLeft);

        BoundingBox box = new BoundingBox();
        box.setMinMax(new Point(x, y, Unit.pixel), new Point(x + w, y + h, Unit.pixel));

        return new NodePosition(box, rotation);
    }

    /**
     * Pairs the bounding box with its rotation in degrees so getNodePosition can return both
     * together.
     */
    private static class NodePosition {
        public final BoundingBox boundingBox;
        public final double rotation;

        NodePosition(BoundingBox boundingBox, double rotation) {
            this.boundingBox = new BoundingBox(boundingBox);
            this.rotation = rotation;
        }
    }
}
