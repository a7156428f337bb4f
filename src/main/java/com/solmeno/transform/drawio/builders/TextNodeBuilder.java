/*
 * Turns an mxGraph cell's label text and style map into a GraphicNode that carries a TextGraphic,
 * a bounding box, a rotation and an optional text link. buildNode first asks the subclass through
 * canBuildNode. It then builds a styled HTML wrapper with buildHtml, which runs the text through
 * getHtml and the shared OWASP htmlPolicy. processHtml replaces %name% placeholders with cell
 * attributes. Finally it applies the style-map settings through setTextStyleProperties and
 * computes geometry with getNodePosition. The policy, style string and position helpers are static
 * and hold no state beyond the policy built once at class load.
 */
package com.solmeno.transform.drawio.builders;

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
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeVisitor;
import org.owasp.html.ElementPolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses decide which cells they handle and assign ids and graphic properties; everything else
 * about text conversion is shared here.
 */
public abstract class TextNodeBuilder extends NodeBuilder<GraphicNode> {

  private static final Logger logger = LoggerFactory.getLogger(TextNodeBuilder.class);

  /**
   * Returning false makes buildNode return null without creating a node.
   */
  abstract protected boolean canBuildNode(Parameters parameters);

  /**
   * Runs after the TextGraphic is attached to the node and before style properties and position
   * are applied.
   */
  abstract protected void setNodeIdAndGraphicProperties(Parameters parameters, GraphicNode textNode);

  @Override
  public GraphicNode buildNode(Parameters parameters) {
    // The default entry point keeps rotation, including the -90 degrees used for vertical text.
    return buildNode(parameters, true);
  }

  /**
   * When allowRotation is false, the rotation is still computed by getNodePosition but never set
   * on the transform.
   */
  public GraphicNode buildNode(Parameters parameters, boolean allowRotation) {
    if (!canBuildNode(parameters)) {
      return null;
    }

    GraphicNode textNode = new GraphicNode();

    // The cast throws ClassCastException if the parameters hold a cell that is not an mxCell.
    final mxCell cell = (mxCell) parameters.cell;

    final String html = buildHtml(parameters, parameters.styleMap);
    final String processedHTML = processHtml(html, cell);

    final TextGraphic textGraphic = TextGraphic.fromHtml(processedHTML);
    final TextStyle style = textGraphic.getStyle();

    textNode.setGraphic(textGraphic);
    setNodeIdAndGraphicProperties(parameters, textNode);

    // This must precede getNodePosition, which reads the horizontal position set here to decide
    // whether to recentre a widened box.
    setTextStyleProperties(parameters, style);

    final NodePosition nodePosition = getNodePosition(parameters, style);

    textNode.getBoundingBox().setMinMax(nodePosition.boundingBox);

    if (allowRotation) {
      textNode.getTransform().setRotation(new UnitValue(nodePosition.rotation, Unit.degree));
    }

    // If its a link, create a textlink
    if (parameters.isTextLinkNode) {
      createLinkMap(textNode, parameters);
    }

    return textNode;
  }

  /**
   * Adds nothing when the link URL is empty. Otherwise the link box takes its min from the node's
   * position and shifts its max by that same position.
   */
  private static void createLinkMap(final GraphicNode node, final Parameters parameters) {
    if (parameters.linkUrl.isEmpty()) {
      return;
    }
    final BoundingBox bb = new BoundingBox(node.getBoundingBox());
    final Point pos = node.getTransform().getPosition();
    // Create new bounding box that exists in the whole canvas
    bb.setMin(pos);
    bb.setMax(bb.getMax().add(pos));

    final TextLink link = new TextLink();
    link.setUrl(parameters.linkUrl);
    link.setBoundingBox(bb);

    node.getTextLinks().add(link);
  }

  /**
   * Placeholders are substituted after sanitizing, per jsoup text node. Inserted values are
   * therefore set as plain text and escaped on output, except line breaks, which are restored
   * below.
   */
  private static String processHtml(String html, final mxCell cell) {
    final Document document = Jsoup.parse(html);
    document.body().traverse(new NodeVisitor() {
      @Override
      public void head(Node node, int depth) {
        if (node instanceof TextNode) {
          TextNode textNode = (TextNode) node;
          String text = textNode.text();
          // The lazy quantifier takes the shortest %...% pair, so "Hi %name% and %age%" looks up
          // "name" and then "age". The bound of text length only caps how long a name can be, and
          // a name cannot span a newline.
          Pattern pattern = Pattern.compile("%(.{1," + text.length() + "}?)%", Pattern.MULTILINE);
          Matcher matcher = pattern.matcher(text);

          StringBuffer sb = new StringBuffer();
          while (matcher.find()) {
            String placeholder = matcher.group(0);
            String attributeName = matcher.group(1);
            // A null attribute value keeps the original %...% text in place.
            String attributeValue = cell.getAttribute(attributeName);

            // quoteReplacement stops $ or \ in attribute values from being read as group
            // references.
            matcher.appendReplacement(sb,
                Matcher.quoteReplacement(attributeValue != null ? attributeValue : placeholder));
          }
          matcher.appendTail(sb);
          String modifiedText = sb.toString().replace("\n", "<br>");

          textNode.text(modifiedText);
        }
      }

      @Override
      public void tail(Node node, int i) {
        //Unused
      }
    });
    // This also turns any literal "<br>" typed into the label or attribute text back into a real
    // line break.
    return document.body().html().replace("&lt;br&gt;", "<br>");
  }

  protected void setTextStyleProperties(Parameters parameters, TextStyle textStyle) {
    final Map<String, String> styleMap = parameters.styleMap;

    // Horizontal overflow on both sides is set for edges, for edge labels whose parent is a line,
    // and for text cells inside a swimlane or child-stack parent.
    if (parameters.cell.isEdge() ||
        (parameters.hasParentLine && parameters.isEdgeLabel) ||
        (parameters.isTextCell && (("swimlane".equals(parameters.parentShapeName)
            || parameters.isParentShapeWithChildStack)))) {
      textStyle.setHorizontalOverflow(HorizontalOverflow.both);
    }

    final String verticalAlignmentString = StyleUtils.styleStringOrDefault(styleMap.get("verticalAlign"),
        "middle");
    // The style value must match a VerticalAlignment constant name exactly, otherwise valueOf
    // throws IllegalArgumentException.
    textStyle.setVerticalAlignment(VerticalAlignment.valueOf(verticalAlignmentString));

    final String horizontalLabelPositionString = StyleUtils.styleStringOrDefault(styleMap.get("labelPosition"),
        "center");

    // Any value other than "left" or "right", including the default "center", leaves the
    // horizontal position unchanged.
    if ("left".equals(horizontalLabelPositionString)) {
      textStyle.setHorizontalPosition(HorizontalPosition.left);
    } else if ("right".equals(horizontalLabelPositionString)) {
      textStyle.setHorizontalPosition(HorizontalPosition.right);
    }

    final String verticalLabelPositionString = StyleUtils.styleStringOrDefault(
        styleMap.get("verticalLabelPosition"), "middle");
    if ("top".equals(verticalLabelPositionString)) {
      textStyle.setVerticalPosition(VerticalPosition.above);
    } else if ("bottom".equals(verticalLabelPositionString)) {
      textStyle.setVerticalPosition(VerticalPosition.below);
    }

    // A folder shape always puts the label below, overriding verticalLabelPosition.
    if (styleMap.get("shape") != null && styleMap.get("shape").equals("folder")) {
      textStyle.setVerticalPosition(VerticalPosition.below);
    }
  }

  protected static String getHtml(final String text, final Map<String, String> styleMap) {

    buildStyleString(styleMap);
    final boolean textIsHtml = StyleUtils.styleStringToBoolean(styleMap.get("html"), false);
    // With html=1 the text is already markup, so entities are unescaped for the sanitizer to see
    // the tags. Otherwise it is escaped so it renders literally.
    final String elementText = textIsHtml ? StringEscapeUtils.unescapeHtml4(text) : StringEscapeUtils.escapeHtml4(text);

    final StringBuilder rawHtmlBuilder = new StringBuilder();
    // fontStyle is a bit mask. For example, 5 sets bold (1) and underline (4), giving
    // "<b><u>text</u></b>"; a value such as "3.0" is truncated to 3.
    final int fontStyle = (int) StyleUtils.styleStringToDouble(styleMap.get("fontStyle"), 0);
    final boolean isBold = (fontStyle & 0x1) > 0;
    final boolean isItalic = (fontStyle & 0x2) > 0;
    final boolean isUnderline = (fontStyle & 0x4) > 0;

    if (isBold) {
      rawHtmlBuilder.append("<b>");
    }

    if (isItalic) {
      rawHtmlBuilder.append("<i>");
    }

    if (isUnderline) {
      rawHtmlBuilder.append("<u>");
    }

    rawHtmlBuilder.append(elementText);

    if (isUnderline) {
      rawHtmlBuilder.append("</u>");
    }

    if (isItalic) {
      rawHtmlBuilder.append("</i>");
    }

    if (isBold) {
      rawHtmlBuilder.append("</b>");
    }

    String rawHtml = rawHtmlBuilder.toString();

    // Opening div tags and li items are preceded by line breaks and newlines become <br>, so block
    // and list structure survives as line breaks.
    if (rawHtml.contains("<li>") || rawHtml.contains("\n") || rawHtml.contains("<div>")) {
      rawHtml = rawHtml.replace("<div>", "<br>");
      rawHtml = rawHtml.replace("<li>", "<br><li>");
      rawHtml = rawHtml.replace("\n", "<br>");
    }

    // Runs like "<<include>>" become "&lt;&lt;include&gt;&gt;", so the sanitizer keeps them as
    // text instead of treating them as tags.
    rawHtml = rawHtml.replace("<<", "&lt;&lt;");
    rawHtml = rawHtml.replace(">>", "&gt;&gt;");
    
    // The policy rewrites the formatting tags into styled spans and drops elements and attributes
    // it does not allow.
    return htmlPolicy.sanitize(rawHtml);
  }

  /**
   * Only the label fragment goes through the sanitizer. The outer p, a and span wrapper built here
   * carries the cell-wide CSS from buildStyleString, escaped for use inside a quoted attribute.
   */
  protected static String buildHtml(final Parameters parameters, final Map<String, String> styleMap) {
    // Sanitize Html
    final String sanitizedHtml = getHtml(parameters.cellText, styleMap);
    // StyleString
    final String styleString = StringEscapeUtils.escapeHtml4(buildStyleString(styleMap));
    // Build
    final StringBuilder sanitizedHtmlBuilder = new StringBuilder();
    if (parameters.isTextLinkNode) {
      // The URL is HTML-escaped so quotes in it cannot end the href attribute.
      sanitizedHtmlBuilder.append("<p> <a href=\"" + StringEscapeUtils.escapeHtml4(parameters.linkUrl) + "\">");
      // white-space:pre-wrap is appended straight after styleString, which always ends with ";".
      sanitizedHtmlBuilder.append("<span style=\"" + styleString + "white-space:pre-wrap;\"");
      sanitizedHtmlBuilder.append(">").append(sanitizedHtml);
      sanitizedHtmlBuilder.append("</span></a></p>");
    } else {
      sanitizedHtmlBuilder.append("<p style=\"" + styleString + "white-space:pre-wrap;\"");
      sanitizedHtmlBuilder.append(">").append(sanitizedHtml);
      sanitizedHtmlBuilder.append("</p>");
    }
    return sanitizedHtmlBuilder.toString();
  }

  /**
   * Built once in the static initializer and shared by all builders. div, font, p, b, i, em, u and
   * h1–h6 are renamed to span with equivalent inline CSS appended to their style attribute; hr
   * becomes br.
   */
  protected static PolicyFactory htmlPolicy;
  static {
    htmlPolicy = new HtmlPolicyBuilder()
    .allowElements("a", "div","span", "p", "br", "b", "u", "i", "em", "font", "h1", "h2", "h3", 
    		"h4", "h5", "h6", "hr")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        // display: block keeps the line-breaking effect of the div after it becomes a span.
        addStyleString(attrs, "display: block");
        return "span";
      }
    }, "div")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        return "br";
      }
    }, "hr")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        // The font color attribute is copied into CSS because the element becomes a span and color
        // is allowed only on font.
        String color = getAttrValue(attrs, "color");
        if (color != null) {
          addStyleString(attrs, "color: " + color );
        }
        return "span";
      }
    }, "font")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        // Block display and vertical margins keep the paragraph spacing once the p becomes a span.
        addStyleString(attrs, "display: block; margin-block-start: 1em; margin-block-end: 1em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "p") 
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-weight: bold");
        return "span";
      }
    }, "b") 
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-style: italic");
        return "span";
      }
    }, "i","em")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "text-decoration: underline");
        return "span";
      }
    }, "u")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        // Each heading level gets its own size, weight and margin values so headings still differ
        // visually as spans.
        addStyleString(attrs, "font-size: 2em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 0.67em; margin-block-end: 0.67em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "h1")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-size: 1.5em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility;display: block; margin-block-start: 0.83em; margin-block-end: 0.83em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "h2")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-size: 1.17em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1em; margin-block-end: 1em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "h3")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-size: 1em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1.33em; margin-block-end: 1.33em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "h4")
    .allowElements(new ElementPolicy() {
      public String apply(String elementName, List<String> attrs) {
        addStyleString(attrs, "font-size: 0.83em;line-height: 1.2;font-weight: bold;text-rendering: optimizelegibility; display: block; margin-block-start: 1.67em; margin-block-end: 1.67em; margin-inline-start: 0px; margin-inline-end: 0px;");
        return "span";
      }
    }, "h5")
    .allowElements(new ElementPolicy() {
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
  }
  
  /**
   * attrs is a flat name, value, name, value list. An existing style is extended, so "color: red"
   * plus "font-weight: bold" becomes "color: red; font-weight: bold".
   */
  protected static void addStyleString( List<String> attrs, String styleString) {
    int styleIndex = attrs.indexOf("style");
    if (styleIndex < 0) {
      attrs.add("style");
      attrs.add(styleString);
    }  else {
      attrs.set(styleIndex+1, String.format("%s; %s", attrs.get(styleIndex+1), styleString));
    }
  }
  
  /**
   * Reads the value following the name in the same flat list, or returns null when the attribute
   * is absent.
   */
  protected static String getAttrValue(List<String> attrs, String name) {
    int index = attrs.indexOf(name);
    if (index < 0) {
      return null;
    }  else {
      return attrs.get(index+1);
    }
  }
  
  /**
   * Defaults are Helvetica, #000000, 12px and centred text. Line height is font size plus 2, so
   * fontSize 12 yields "font-size: 12.0px;line-height: 14.0px;".
   */
  protected static String buildStyleString(final Map<String, String> styleMap) {
    final StringBuilder styleBuilder = new StringBuilder();

    final String fontFamily = StyleUtils.styleStringOrDefault(styleMap.get("fontFamily"), "Helvetica");
    String fontColorString = StyleUtils.styleStringOrDefault(styleMap.get("fontColor"), "#000000");
    
    // A name found in the color map is replaced by its mapped value, except "default" and
    // "initial", which become black.
    if (StyleUtils.colorNameMap.containsKey(fontColorString.toLowerCase())){
      fontColorString= !fontColorString.equals("default")&& !fontColorString.equals("initial")? 
          StyleUtils.colorNameMap.get(fontColorString.toLowerCase()): "#000000";
    }
    
    final double fontSize = StyleUtils.styleStringToDouble(styleMap.get("fontSize"), 12.0);
    final String textAlign = StyleUtils.styleStringOrDefault(styleMap.get("align"), "center");

    styleBuilder.append("text-align: " + textAlign + ";");
    styleBuilder.append("font-family: " + fontFamily + ";");
    styleBuilder.append("color: " + fontColorString + ";");
    styleBuilder.append("font-size: " + fontSize + "px;");
    styleBuilder.append("line-height: " + (fontSize + 2) + "px;");
    styleBuilder.append("text-decoration: none;");
    
    return styleBuilder.toString();
  }

  /**
   * Computes the label box in pixels from the cell geometry, swapping width and height for
   * vertical text and widening the box for long text. The box is then shrunk by the margins.
   */
  protected static NodePosition getNodePosition(final Parameters parameters, TextStyle style) {
    final mxGeometry geometry = parameters.cell.getGeometry();
    final boolean isVerticalText = !StyleUtils.styleStringToBoolean(parameters.styleMap.get("horizontal"), true);
    final Map<String, String> styleMap = parameters.styleMap;
    final double marginGlobal = StyleUtils.styleStringToDouble(styleMap.get("spacing"), 2);
    final double marginTop = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingTop"), 0);
    final double marginBottom = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingBottom"), 0);
    final double marginLeft = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingLeft"), 0);
    final double marginRight = marginGlobal + StyleUtils.styleStringToDouble(styleMap.get("spacingRight"), 0);
    // Edge labels ignore the style's rotation.
    final double textRotationValue = parameters.isEdgeLabel ?  0 : StyleUtils.styleStringToDouble(styleMap.get("rotation"), 0);

    final boolean isTextCellWithoutSwimlaneParent = parameters.isTextCell &&
        !"swimlane".equals(parameters.parentShapeName);
    // Vertical text (horizontal=0) uses a box of swapped size rotated -90 degrees. A 40x100 cell
    // gives x=-60, y=30, w=100, h=40. Text cells not in a swimlane use the geometry's x and y; all
    // other cells start at 0.
    double x = isVerticalText
        ? geometry.getWidth() - geometry.getHeight()
        : isTextCellWithoutSwimlaneParent ? geometry.getX() : 0;
    double y = isVerticalText
        ? (geometry.getHeight() - geometry.getWidth()) / 2.0
        : isTextCellWithoutSwimlaneParent ? geometry.getY() : 0;

    double w = isVerticalText
        ? geometry.getHeight()
        : geometry.getWidth();
    double h = isVerticalText
        ? geometry.getWidth()
        : geometry.getHeight();

    final double rotation = isVerticalText
        ? -90.0
        : textRotationValue;

    final boolean wrapWhitespace = "wrap".equals(StyleUtils.styleStringOrDefault(
        styleMap.get("whiteSpace"), "none"));

    String[] words = null;

    if (parameters.cellText != null) {
      final Document doc = Jsoup.parse(parameters.cellText);
      final String text = doc.body().text();
      // Splitting on hyphens and whitespace drops those characters from the counts; consecutive
      // separators yield empty strings that add 0.
      words = text.split("[-\\s]");
    }

    final int totalTextLength = words != null ? Arrays.stream(words).mapToInt(String::length).sum() : 0;
    final int maxWordLength = words != null && words.length > 0 ? Collections.max(Arrays.asList(words),
        Comparator.comparing(String::length)).length() : 0;

    final double fontSize = StyleUtils.styleStringToDouble(parameters.styleMap.get("fontSize"), 12.0);

    // Width is estimated at 0.85 × fontSize per character: the longest word when wrapping,
    // otherwise all characters. For "Hello world" at 12px with no wrap, 12×10×0.85=102, so a width
    // of 80 grows by 22.
    final int minCharWidth = wrapWhitespace ? maxWordLength : totalTextLength;
    final double deltaW = Math.max(w, fontSize * minCharWidth * 0.85) - w;
    w += deltaW;

    if (!parameters.isTextCell) {
      final HorizontalPosition hPosition = style.getHorizontalPosition();
      // Only labels without a horizontal position are recentred, by half the growth (11 in the
      // example); left and right labels keep their x.
      if (hPosition == HorizontalPosition.none) {
        x -= deltaW / 2;
      }
    }

    // Margins are the global spacing (default 2) plus each side's extra. With defaults, x and y
    // move by 2 while w and h shrink by 4.
    y += marginTop;
    h -= marginBottom + marginTop;
    x += marginLeft;
    w -= marginRight + marginLeft;

    final BoundingBox box = new BoundingBox();
    box.setMinMax(new Point(x, y, Unit.pixel), new Point(x + w, y + h, Unit.pixel));

    return new NodePosition(box, rotation);
  }

  /**
   * Carries a copy of the computed box, so later changes to the caller's box do not affect it.
   */
  static protected class NodePosition {
    public final BoundingBox boundingBox;
    public final double rotation;

    NodePosition(BoundingBox boundingBox, double rotation) {
      this.boundingBox = new BoundingBox(boundingBox);
      this.rotation = rotation;
    }
  }
}
