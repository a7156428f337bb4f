package com.solmeno.transform.tools;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.TextBlock;
import com.solmeno.transform.diagram.graphic.TextBlockStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextParagraph;
import com.solmeno.transform.util.xml.DOMUtil;
import com.solmeno.transform.util.xml.XmlUtil;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;
import com.solmeno.transform.warnings.types.ImportValueUnsupportedWarning;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * Converts back and forth between the {@link TextGraphic} and the Flash text XML format.
 */
public class FlashTextConverter {
  
  // ---- text format

  private static final String PARAGRAPH= "P";
  private static final String BOLD = "B";
  private static final String ITALIC = "I";
  private static final String UNDERLINE = "U";
  private static final String URL = "A";
  private static final String FONT = "FONT";
  
  private static final String PARAGRAPH_ALIGN = "ALIGN";
  
  private static final String FONT_FACE = "FACE";
  private static final String FONT_SIZE = "SIZE";
  
  private static final String FONT_COLOR = "COLOR";
  private static final String FONT_BACKGROUND_COLOR = "BACKGROUND_COLOR";
  private static final String FONT_BACKGROUND_OPACITY = "BACKGROUND_OPACITY";
  
  private static final String FONT_LETTERSPACING = "LETTERSPACING";
  private static final String FONT_KERNING = "KERNING";
  
  private static final String URL_SOURCE = "HREF";
  private static final String URL_TARGET = "TARGET";

  private static final String ROOT = "text";

  /**
   * Maps lower-cased font names to one of the supported faces; keys must be lower case because
   * getSupportedFont lower-cases its argument before the lookup.
   */
  private static final Map<String, String> fontMap;
  
  static {
    fontMap = new HashMap<String, String>();
    fontMap.put("times", "Times");
    fontMap.put("times new roman", "Times");
    fontMap.put("verdana", "Verdana");
    fontMap.put("tahoma", "Verdana");
    fontMap.put("arial", "Arial");
    fontMap.put("arial black", "Arial");
    fontMap.put("arial unicode ms", "Arial");
    fontMap.put("helvetica", "Helvetica");
    fontMap.put("calibri", "Helvetica");
    fontMap.put("courier", "Courier");
    fontMap.put("courier new", "Courier");
  }
  private static final String defaultFont = "Arial";
  
  private static final Logger logger = LoggerFactory.getLogger(FlashTextConverter.class);
  
  /**
   * Resolves a font name case-insensitively, falling back to defaultFont; for example "Tahoma"
   * becomes "tahoma" and maps to "Verdana", while "Georgia" has no entry and yields "Arial".
   */
  public static String getSupportedFont(String fontName) {
    fontName = fontName.toLowerCase();
    String newFontName = fontMap.get(fontName);
    if(newFontName == null) {
      newFontName = defaultFont;
    }
    return newFontName;
  }
  
  private static Element convertTextBlock(TextBlock textBlock, Document document, String prepend) {
    
    TextBlockStyle style = textBlock.getStyle();
    
    Element font = document.createElement(FONT);
    // leafStyle always points at the innermost element created so far, so each optional wrapper
    // and finally the text node go inside the previous one.
    Element leafStyle = font;
    
    String color = TransformUtils.colorToString(style.getColor(), "#").toUpperCase();
    String bkgColor = null;
    String bkgOpacity = null;
    
    if(style.getBackgroundColor() != null) {
      bkgColor = TransformUtils.colorToString(style.getBackgroundColor(), "#").toUpperCase();
      // opacity is written as a fraction of 255, the inverse of how it is read back
      bkgOpacity = TransformUtils.toString(style.getBackgroundColor().getAlpha() / 255.0, 2);
    }
    
    String face = getSupportedFont(style.getFont());
    
    // Pixel values are truncated, not rounded, so a 12.7px size is written as "12"; fractional
    // sizes do not survive a round trip.
    String size = Integer.toString((int)(style.getSize().getValue(Unit.pixel)));
    String kerning = Integer.toString((int)(style.getKerning().getValue(Unit.pixel)));
    String letterSpacing = Integer.toString((int)(style.getLetterSpacing().getValue(Unit.pixel)));
    
    font.setAttribute(FONT_COLOR, color);
    if(bkgColor != null) {
      font.setAttribute(FONT_BACKGROUND_COLOR, bkgColor);
      font.setAttribute(FONT_BACKGROUND_OPACITY, bkgOpacity);
    }
    font.setAttribute(FONT_FACE, face);
    font.setAttribute(FONT_SIZE, size);
    font.setAttribute(FONT_KERNING, kerning);
    font.setAttribute(FONT_LETTERSPACING, letterSpacing);
    
    // The link target is always written as "_new"; the reader ignores TARGET, so only HREF is read
    // back.
    if(style.getUrl() != null) {
      Element url = document.createElement(URL);
      url.setAttribute(URL_SOURCE, style.getUrl());
      url.setAttribute(URL_TARGET, "_new");
      leafStyle.appendChild(url);
      leafStyle = url;
    }
    
    if(style.isBold()) {
      Element bold = document.createElement(BOLD);
      leafStyle.appendChild(bold);
      leafStyle = bold;
    }
    if(style.isItalic()) {
      Element italic = document.createElement(ITALIC);
      leafStyle.appendChild(italic);
      leafStyle = italic;
    }
    if(style.isUnderline()) {
      Element underline = document.createElement(UNDERLINE);
      leafStyle.appendChild(underline);
      leafStyle = underline;
    }
    
    // prepend holds the bullet prefix for the first written block of a bulleted paragraph and is
    // empty otherwise.
    Text text = document.createTextNode(prepend + textBlock.getText());
    leafStyle.appendChild(text);

    return font;
  }
  
  /**
   * Produces one P element whose ALIGN attribute is the upper-cased alignment, which
   * createTextGraphic lower-cases again before resolving the enum constant.
   */
  private static Element convertParagraph(TextParagraph textParagraph, Document document) {
    
    Element paragraph = document.createElement(PARAGRAPH);
    
    // justified alignments are written as left alignment
    HorizontalAlignment alignment = textParagraph.getStyle().getAlignment();
    if(alignment == HorizontalAlignment.justified || alignment == HorizontalAlignment.forcedJustified) {
      alignment = HorizontalAlignment.left;
    }
    
    paragraph.setAttribute(PARAGRAPH_ALIGN, alignment.toString().toUpperCase());
    
    // add a simple bullet ([space] [bullet] [space]) before the first non-empty block
    String prepend = "";
    if(textParagraph.getStyle().isBullet()) {
      prepend = " \u2022 ";
    }
    
    // Blocks with empty text produce no FONT element, so the bullet moves on to the next non-empty
    // block; a paragraph whose blocks are all empty is written as a bare P element.
    for(TextBlock textBlock : textParagraph.getTextBlocks()) {
      if(textBlock.getText().length() > 0) {
        paragraph.appendChild(convertTextBlock(textBlock, document, prepend));
        prepend = "";
      }
    }
    
    return paragraph;
  }
  
  /**
   * Paragraphs are appended in order; a serialization failure is rethrown as an IOException and
   * the partial result is discarded.
   */
  public static String createTextString(TextGraphic textGraphic) throws IOException {
  
    StringBuilder result = new StringBuilder();
    for(TextParagraph textParagraph : textGraphic.getParagraphs()) {
      
      // one document per paragraph; the results are concatenated without a wrapping element
      Document document = DOMUtil.createDocument();
      document.appendChild(convertParagraph(textParagraph, document));
      try {
        String content = TransformUtils.getXmlContentAsString(document);
        result.append(content);
      } catch(TransformerException e) {
        throw new IOException(e);
      }
    }
    
    return result.toString();
  }

  /**
   * Parses markup of the form produced by createTextString; malformed XML yields a warning and an
   * empty TextGraphic instead of an exception, while I/O errors still propagate.
   */
  public static TextGraphic createTextGraphic(String text, WarningHandler warningHandler) throws IOException {
    
    ByteArrayInputStream stream = null;
    try {
      // The input is a run of sibling P elements with no single root, so it is wrapped in a text
      // element to make it a well-formed document.
      text = "<" + ROOT + ">" + text + "</" + ROOT + ">";
      
      // remove characters that are not allowed in XML
      text = XmlUtil.getFilteredXMLContent(text).toString();

      stream = new ByteArrayInputStream(text.getBytes("UTF-8"));
      
      Document document = DOMUtil.getDocumentBuilder().parse(stream);
      
      Node root = document.getDocumentElement();
      
      TextBlockStyle currentStyle = new TextBlockStyle();
      TextGraphic textGraphic = new TextGraphic();
      
      // Only element children of the root become paragraphs, whatever their tag name; text lying
      // directly between paragraphs is dropped.
      for(int i=0;i < root.getChildNodes().getLength();i++) {
        
        Node node = root.getChildNodes().item(i);
        if(node.getNodeType() == Node.ELEMENT_NODE) {
          TextParagraph textParagraph = new TextParagraph();
  
          Node align  = node.getAttributes().getNamedItem(PARAGRAPH_ALIGN);
          if(align != null) {
            // ALIGN is lower-cased to match the enum constant names, e.g. "LEFT" becomes left; a
            // paragraph without ALIGN keeps its default alignment.
            String alignString = align.getNodeValue().toLowerCase();
            HorizontalAlignment alignment = HorizontalAlignment.valueOf(alignString);
            textParagraph.getStyle().setAlignment(alignment);
          }
          
          // Every paragraph is populated starting from the same currentStyle, which this loop
          // never replaces; nested elements derive new style instances from it.
          populateTextParagraph(textParagraph, node.getChildNodes(), currentStyle, warningHandler);
          textGraphic.getParagraphs().add(textParagraph);
        }
      }
      
      return textGraphic;
      
    } catch(SAXException e) {
      warningHandler.warn(new ActionFailedWarning("Failed to parse text.", e));
      return new TextGraphic();
    } finally {
      if(stream != null) stream.close();
    }
  }
  
  /**
   * Depth-first walk that appends one TextBlock per text node in document order, each carrying the
   * style gathered from all enclosing elements; for FONT SIZE="14" around B around "Hi", the
   * single block "Hi" gets 14px and bold.
   */
  private static void populateTextParagraph(TextParagraph textParagraph, NodeList nodes, TextBlockStyle currentStyle, WarningHandler warningHandler) {
    
    // An element with no children still contributes an empty block, so an empty P reads back as a
    // paragraph with one empty block in the inherited style.
    if(nodes.getLength() == 0) {
      TextBlock textBlock = new TextBlock("", currentStyle);
      textParagraph.getTextBlocks().add(textBlock);
    }
    
    for(int i=0;i < nodes.getLength();i++) {
      
      Node node = nodes.item(i);

      if(node.getNodeType() == Node.TEXT_NODE) {
        String text = node.getTextContent();
        TextBlock textBlock = new TextBlock(text, currentStyle);
        textParagraph.getTextBlocks().add(textBlock);
      } else if(node.getNodeType() == Node.ELEMENT_NODE) {
        // Each element starts from a new style built from the inherited one and changes only what
        // its tag sets, so sibling elements do not affect each other.
        TextBlockStyle newStyle = new TextBlockStyle(currentStyle);
        String tag = node.getNodeName();
        // Tag names are compared case-sensitively; an unrecognized tag changes nothing, but its
        // children are still read with the inherited style.
        if(tag.equals(FONT)) {
          Node color = node.getAttributes().getNamedItem(FONT_COLOR);
          Node bkgColor = node.getAttributes().getNamedItem(FONT_BACKGROUND_COLOR);
          Node bkgOpacity = node.getAttributes().getNamedItem(FONT_BACKGROUND_OPACITY);
          Node face = node.getAttributes().getNamedItem(FONT_FACE);
          Node letterSpacing = node.getAttributes().getNamedItem(FONT_LETTERSPACING);
          Node size = node.getAttributes().getNamedItem(FONT_SIZE);
          Node kerning = node.getAttributes().getNamedItem(FONT_KERNING);
          
          if (color != null) {
            try {
              // A color that fails to parse is reported and the inherited color is kept.
              newStyle.setColor(TransformUtils.stringToColor(color.getNodeValue()));
            } catch (Exception e) {
              warningHandler.warn(new ImportValueUnsupportedWarning("text color", "Node::getNodeValue()", color.getNodeValue(), "FlashTextConverter"));
            }
          }
          
          if (bkgColor != null) {
            try {
              Color c = TransformUtils.stringToColor(bkgColor.getNodeValue());
              if(bkgOpacity != null) {
                // Opacity is scaled back to 0..255 and rounded to nearest, e.g. "0.50" gives
                // 255*0.5+0.5 = 128.0, alpha 128; without BACKGROUND_OPACITY the parsed color is
                // used unchanged.
                int alpha = (int)(255.0 * Double.parseDouble(bkgOpacity.getNodeValue()) + 0.5);
                c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
              }
              newStyle.setBackgroundColor(c);
            } catch (Exception e) {
              warningHandler.warn(new ImportValueUnsupportedWarning("text background color", "Node::getNodeValue()", bkgColor.getNodeValue(), "FlashTextConverter"));
            }
          }
          
          if(face != null) {
            // The face is stored as written, not narrowed through getSupportedFont.
            newStyle.setFont(face.getNodeValue());
          }
          if(letterSpacing != null) {
            newStyle.setLetterSpacing(new UnitValue(Double.parseDouble(letterSpacing.getNodeValue()), Unit.pixel));
          }
          if(size != null) {
            newStyle.setSize(new UnitValue(Double.parseDouble(size.getNodeValue()), Unit.pixel));
          }
          if(kerning != null) {
            newStyle.setKerning(new UnitValue(Double.parseDouble(kerning.getNodeValue()), Unit.pixel));
          }
          
        } else if(tag.equals(BOLD)) {
          newStyle.setBold(true);
        } else if(tag.equals(ITALIC)) {
          newStyle.setItalic(true);
        } else if(tag.equals(UNDERLINE)) {
          newStyle.setUnderline(true);
        } else if(tag.equals(URL)) {
          Node source = node.getAttributes().getNamedItem(URL_SOURCE);
          if(source != null) {
            newStyle.setUrl(source.getNodeValue());
          }
        }
        populateTextParagraph(textParagraph, node.getChildNodes(), newStyle, warningHandler);
      }
    }
  }
  
}
