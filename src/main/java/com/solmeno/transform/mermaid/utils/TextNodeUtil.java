package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.BoxDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.LoopDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextNodeUtil {

    private static final Logger log = LoggerFactory.getLogger(TextNodeUtil.class);

    public static void getDefaultTextGraphic(TextGraphic textGraphic) {
        textGraphic.getStyle().setVerticalAlignment(VerticalAlignment.middle);
        textGraphic.getStyle().setHorizontalPosition(HorizontalPosition.none);
        textGraphic.getStyle().setVerticalPosition(VerticalPosition.center);
        textGraphic.getStyle().setOuterBottomMargin(new UnitValue(2, Unit.pixel));
        textGraphic.getStyle().setOuterTopMargin(new UnitValue(6, Unit.pixel));
        textGraphic.getStyle().setOuterLeftMargin(new UnitValue(6, Unit.pixel));
        textGraphic.getStyle().setOuterRightMargin(new UnitValue(6, Unit.pixel));
        textGraphic.getStyle().setRightMargin(new UnitValue(4, Unit.pixel));
        textGraphic.getStyle().setLeftMargin(new UnitValue(4, Unit.pixel));
        textGraphic.getStyle().setBottomMargin(new UnitValue(8, Unit.pixel));
        textGraphic.getStyle().setTopMargin(new UnitValue(8, Unit.pixel));
        textGraphic.getStyle().getTextOffset().setXY(new Point(2d, 0d, Unit.pixel));
    }

    public static TextGraphic getHtmlTextGraphic(String textStr) {
        TextGraphic textGraphic = TextGraphic.fromHtml(textStr);
        getDefaultTextGraphic(textGraphic);
        return textGraphic;
    }

    /**
     * creates and return a node text graphic
     *
     * @param textValue is the text that we want to set it inside the label
     * @return GraphicNode with the text value
     */
    public static GraphicNode generateTextNode(String textValue, double width, double height, String Color, String textAlign, String fontSize) {
        GraphicNode textGraphicNode = new GraphicNode();
        Color = Color.replace(" !important", "");
        String html = textValue.contains("<span") ? textValue : buildHtml(textValue, Color, width, textAlign, fontSize);
        setTextNodeLabel(textGraphicNode, html);
        textGraphicNode.getGraphic().getProperties().setBoundingBox(new Point(width, height, Unit.pixel));
        return textGraphicNode;
    }

    public static GraphicNode setTextNodeLabel(GraphicNode textGraphicNode, String textValue) {
        TextGraphic textGraphic = getHtmlTextGraphic(textValue);
        textGraphicNode.setGraphic(textGraphic);
        return textGraphicNode;
    }

    private static String adjustTextSizeAndAlignment(String textValue, double width) {
        String[] splitOnLineBreak = textValue.split("<br>");
        StringBuilder resultString = new StringBuilder();

        for (int i = 0; i < splitOnLineBreak.length; i++) {
            String line = splitOnLineBreak[i];
            double charWidth = 0.0;
            int prevspaceindex = 0, oldprevspaceindex = 0;
            for (int j = 0; j < line.length(); j++) {
                j = tokenEnd(line, j);
                charWidth += MermaidConstants.TextProperties.CHAR_WIDTH;
                if (line.charAt(j) == ' ') {
                    prevspaceindex = j;
                }
                if (charWidth >= width) {
                    if (line.charAt(j) != ' ' && prevspaceindex != 0 && prevspaceindex != oldprevspaceindex) {
                        line = line.substring(0, prevspaceindex + 1) + "<br>" + line.substring(prevspaceindex + 1);
                        j = prevspaceindex + 4;
                        oldprevspaceindex = prevspaceindex;
                    } else {
                        line = line.substring(0, j + 1) + "<br>" + line.substring(j + 1);
                        j = j + 4;
                    }
                    charWidth = 0.0;
                }
            }
            resultString.append(line).append(splitOnLineBreak.length > 1 && i < splitOnLineBreak.length - 1 ? "<br>" : "");
        }

        return resultString.toString();
    }

    private static int tokenEnd(String line, int j) {
        if (line.startsWith("&ensp;", j)) {
            return j + 5;
        }
        int end = line.startsWith("ﬂ°", j) ? line.indexOf("¶ß", j) : -1;
        return end < 0 ? j : end + 1;
    }

    /**
     * creates the html text string from a mermaid text string
     *
     * @param textValue with the mermaid text
     * @return String of text inside <p> </p>
     */
    public static String buildHtml(String textValue, String Color, double width, String textAlign, String fontSize) {
        StringBuilder html = new StringBuilder();
        Pattern boldRegex = Pattern.compile("\\*\\*[^ *](?:.*?[^ *])??\\*\\*");
        Pattern italicRegex = Pattern.compile("_[^ ](?:.*?[^ ])??_");
        Pattern italicRegexStar = Pattern.compile("\\*[^ *](?:.*?[^ *])??\\*");
        Pattern escapeCharactersRegex = Pattern.compile("[ﬂ][°][°][A-Za-z0-9]+[¶][ß]");
        Pattern quoteRegex = Pattern.compile("[ﬂ][°]quot[¶][ß]");

        Pattern boldRegexSingle = Pattern.compile("\\*\\*[^ *]\\*\\*");
        Pattern italicRegexSingle = Pattern.compile("_(.)_");
        Pattern italicRegexStarSingle = Pattern.compile("\\*[^ *]\\*");

        textValue = textValue.replace("\\n", "<br>");
        textValue = textValue.replace("\n", "<br>");
        textValue = textValue.replace("<br/>", "<br>");
        textValue = textValue.replace("ﬂ°nbsp¶ß", "&ensp;");
        textValue = adjustTextSizeAndAlignment(textValue, width);

        // using matcher to iterate over the regex pattern occurrences
        Matcher matcherBold = boldRegex.matcher(textValue);
        while (matcherBold.find()) {
            String bold = matcherBold.group();
            textValue = textValue.replace(bold, "<span style=\"font-weight:bold\">" + bold.substring(2, bold.length() - 2) + "</span>");
        }
        Matcher matcherBoldSingle = boldRegexSingle.matcher(textValue);
        while (matcherBoldSingle.find()) {
            String bold = matcherBoldSingle.group();
            textValue = textValue.replace(bold, "<span style=\"font-weight:bold\">" + bold.substring(2, bold.length() - 2) + "</span>");
        }

        Matcher matcherItalic = italicRegex.matcher(textValue);
        while (matcherItalic.find()) {
            String italic = matcherItalic.group();
            textValue = textValue.replace(italic, "<span style=\"font-style:italic\">" + italic.substring(1, italic.length() - 1) + "</span>");
        }
        Matcher matcherItalicSingle = italicRegexSingle.matcher(textValue);
        while (matcherItalicSingle.find()) {
            String italic = matcherItalicSingle.group();
            textValue = textValue.replace(italic, "<span style=\"font-style:italic\">" + italic.substring(1, italic.length() - 1) + "</span>");
        }
        Matcher matcherItalicStar = italicRegexStar.matcher(textValue);
        while (matcherItalicStar.find()) {
            String italicStar = matcherItalicStar.group();
            textValue = textValue.replace(italicStar, "<span style=\"font-style:italic\">" + italicStar.substring(1, italicStar.length() - 1) + "</span>");
        }
        Matcher matcherItalicStarSingle = italicRegexStarSingle.matcher(textValue);
        while (matcherItalicStarSingle.find()) {
            String italicStar = matcherItalicStarSingle.group();
            textValue = textValue.replace(italicStar, "<span style=\"font-style:italic\">" + italicStar.substring(1, italicStar.length() - 1) + "</span>");
        }

        Matcher matcherEscapeCharacters = escapeCharactersRegex.matcher(textValue);
        while (matcherEscapeCharacters.find()) {
            String escape = matcherEscapeCharacters.group();
            textValue = textValue.replace(escape, "&#" + escape.substring(3, escape.length() - 2) + ";");
        }

        Matcher matcherQuote = quoteRegex.matcher(textValue);
        while (matcherQuote.find()) {
            String quote = matcherQuote.group();
            textValue = textValue.replace(quote, "\"");
        }

        html.append("<p style=\"text-align: ").append(textAlign).append(";font-size: ").append(fontSize).append("px").append(";")
                .append("color:" + Color).append(";\">");
        html.append(textValue);
        html.append("</p>");
        return html.toString().trim();
    }

    /**
     * Adds horizontal padding to the text graphic by setting the
     * left and right margins to the given padding.
     *
     * @param textGraphic is the text graphic that we want to add the padding to.
     */
    public static void addHorizontalPadding(TextGraphic textGraphic, UnitValue padding) {
        textGraphic.getStyle().setRightMargin(padding);
        textGraphic.getStyle().setLeftMargin(padding);
    }

    /**
     * Adds vertical padding to the text graphic by setting the
     * top and bottom margin to the given padding.
     *
     * @param textGraphic is the text graphic that we want to add the padding to.
     */
    public static void addVerticalPadding(TextGraphic textGraphic, UnitValue padding) {
        textGraphic.getStyle().setTopMargin(padding);
        textGraphic.getStyle().setBottomMargin(padding);
    }

    /**
     * aligns the text of group nodes, boxes and loops to the top
     *
     * @param basicTextDTO is the element the text belongs to
     */
    public static void adjustTextPosition(BaseTextDTO basicTextDTO, GraphicNode textNode) {
        boolean isMermaidGroupNode = basicTextDTO instanceof MermaidNodeDTO && ((((MermaidNodeDTO) basicTextDTO).getValue().getIsGroup() != null && ((MermaidNodeDTO) basicTextDTO).getValue().getIsGroup()) || (((MermaidNodeDTO) basicTextDTO).getValue().getClusterNode() != null && ((MermaidNodeDTO) basicTextDTO).getValue().getClusterNode()));
        if (isMermaidGroupNode || basicTextDTO instanceof BoxDTO || basicTextDTO instanceof LoopDTO) {
            ((TextGraphic) textNode.getGraphic()).getStyle().setVerticalAlignment(VerticalAlignment.top);
        }
    }

    /**
     * Splits the given text based on line breaks and returns an array of paragraphs.
     *
     * @param text The input text to be split into paragraphs.
     * @return An array of paragraphs as strings.
     */
    public static String[] splitText(String text) {
        if (text == null || text.isEmpty()) {
            // If the input text is null or empty, return an empty array.
            return new String[0];
        }
        // If there are no line breaks in the text, treat the whole text as a single paragraph.
        if (!text.contains("<br>") && !text.contains("\n") && !text.contains("<br/>") && !text.contains("\\n")) {
            return new String[]{text};
        }
        // Split the text using different line break patterns and return an array of paragraphs.
        return text.split("<br>|\\n|<br/>|\\\\n");
    }
}
