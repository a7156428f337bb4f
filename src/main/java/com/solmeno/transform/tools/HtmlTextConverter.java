/*
 * Converts rich text between a restricted HTML form and the TextGraphic model, in both directions.
 * sanitizeHtmlString runs incoming HTML through an OWASP policy that keeps only p, span, a and br,
 * plus a re-serialized style attribute. createTextGraphic parses HTML with jsoup and walks it with
 * NodeVisitor, which pushes and pops paragraphs and styled blocks on a TextGraphicBuilder.
 * createTextString goes the other way: it turns each TextParagraph into a p element with one
 * inline-styled span per text block. formatText rewrites runs of spaces with non-breaking spaces
 * so HTML whitespace collapsing does not shrink them.
 */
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
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ValueUnsupportedWarning;

import java.awt.Color;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.owasp.html.AttributePolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class HtmlTextConverter {

    /**
     * Non-breaking space (U+00A0); formatText inserts it into space runs, and fixNbsp writes it
     * out as the &nbsp; entity.
     */
    public static final char WHITESPACE = '\u00a0';

    private static final String ROOT             = "rooty";

    private static final String PARAGRAPH        = "p";
    private static final String SPAN             = "span";

    private static final String URL              = "a";
    private static final String URL_SOURCE       = "href";
    private static final String URL_TARGET       = "target";

    private static final String STYLE            = "style";
    private static final String BLANK_VALUE      = "_blank";

    private static final String FONT_FACE        = "font-family";
    private static final String FONT_SIZE        = "font-size";

    private static final String FONT_COLOR       = "color";
    private static final String BACKGROUND_COLOR = "background-color";

    private static final String FONT_UNDERLINE   = "text-decoration";
    private static final String FONT_ITALIC      = "font-style";
    private static final String FONT_BOLD        = "font-weight";

    private static final String PARAGRAPH_ALIGN  = "text-align";

    private static final String BOLD_STYLE_VALUE      = "bold";
    private static final String UNDERLINE_STYLE_VALUE = "underline";
    private static final String ITALIC_STYLE_VALUE    = "italic";

    @SuppressWarnings("unused")
    private static final Logger logger = LoggerFactory.getLogger(HtmlTextConverter.class);

    /**
     * Shared sanitizing policy, built once. It keeps only a, span, p and br, allows links only
     * with the listed URL schemes, keeps target only when it equals _blank, and gives every link
     * rel=nofollow.
     */
    private static PolicyFactory policy = new HtmlPolicyBuilder()
        .allowElements(URL, SPAN, PARAGRAPH, "br")
        .allowUrlProtocols("http", "https", "mailto", "file", "ftp", "notes")
        .allowAttributes(STYLE).matching(new AttributePolicy() {

            public String apply(String elementName, String attributeName, String value) {
                // The style value is parsed and serialized again, so only declarations that
                // CssStyle keeps come through.
                CssStyle style = CssStyle.parse(value);
                return style.toString();
            }

        }).onElements(URL, SPAN, PARAGRAPH)
        .allowAttributes(URL_SOURCE).onElements(URL)
        .allowAttributes(URL_TARGET).matching(Pattern.compile(BLANK_VALUE)).onElements(URL)
        .requireRelNofollowOnLinks()
        .toFactory();

    /**
     * Jsoup visitor that rebuilds the HTML as paragraphs and text blocks. head opens a paragraph
     * for p or div and a block for a or span, and tail closes the same kinds, so pushes and pops
     * on the builder stay paired along the tree.
     */
    private static class NodeVisitor implements org.jsoup.select.NodeVisitor {

        private TextGraphicBuilder builder;
        private WarningHandler warningHandler;

        /**
         * previousWasBr means the last element seen was a br, so the next text starts a new
         * paragraph. closeBr means that paragraph was opened after a br and has no tail event, so
         * it must be popped before another paragraph is pushed.
         */
        private boolean previousWasBr = false;
        private boolean closeBr = false;

        public NodeVisitor(TextGraphicBuilder builder, WarningHandler warningHandler) {
            this.builder = builder;
            this.warningHandler = warningHandler;
        }

        /**
         * A br only sets previousWasBr; the paragraph for the following line is opened here, when
         * the next a, span or text node arrives. Any earlier br paragraph is popped first because
         * it gets no tail event. For "x<br>y", the text y lands in a newly pushed paragraph with
         * closeBr set.
         */
        private void pushBrParagraph() {
            if(previousWasBr) {
                if(closeBr) {
                    closeBr = false;
                    builder.popParagraph();
                }
                builder.pushParagraph();
                closeBr = true;
            }
        }

        public void head(Node node, int depth) {
            CssStyle style = null;
            // HtmlUtils maps text nodes to TEXT and unrecognised tag names to UNKNOWN, which falls
            // to the default branch.
            switch(HtmlUtils.getNodeType(node)) {
            case div:
            case p:
                // A p or div ends a pending br paragraph before opening its own; otherwise the br
                // paragraph would stay pushed underneath it.
                if(closeBr) {
                    closeBr = false;
                    builder.popParagraph();
                }
                builder.pushParagraph();
                style = HtmlUtils.parseCss(node);
                previousWasBr = false;
                break;
            case a:
                pushBrParagraph();
                builder.pushBlock();
                // The href value becomes the URL of the block just pushed, so it applies only to
                // the link's content.
                builder.getCurrentBlockStyle().setUrl(HtmlUtils.getAttr(node, HtmlUtils.Attribute.href));
                style = HtmlUtils.parseCss(node);

                //deal with defaults (maybe this should be elsewhere?)
                if(style.getFontColor()==null) {
                    // Links with no colour of their own get a fixed default colour.
                    style.set(CssStyle.CssAttribute.color, "#0000FF");
                }
                previousWasBr = false;

                break;
            case span:
                pushBrParagraph();
                builder.pushBlock();
                style = HtmlUtils.parseCss(node);
                previousWasBr = false;
                break;
            case TEXT:
                pushBrParagraph();
                previousWasBr = false;
                // Text goes into whatever block and paragraph are currently open on the builder.
                builder.appendText(((TextNode)node).text());
                break;
            case br:
                previousWasBr = true;
                break;
            default:
                // Anything else, including body and unknown tags, is reported only when a handler
                // was given; jsoup still visits its children.
                if(warningHandler!=null) {
                    warningHandler.warn(new ValueUnsupportedWarning("html node ", "Node::nodeName()", node.nodeName()));
                }
                break;
            }
            // Only properties the style actually sets are copied, so absent ones leave the current
            // block style unchanged. Weight, style and decoration are tested with isDefined, the
            // rest by null.
            if(style!=null) {
                TextBlockStyle blockStyle = builder.getCurrentBlockStyle();
                if(style.isDefined(CssStyle.CssAttribute.fontWeight)) {
                    blockStyle.setBold(style.isBold());
                }
                if(style.isDefined(CssStyle.CssAttribute.fontStyle)) {
                    blockStyle.setItalic(style.isItalic());
                }
                if(style.isDefined(CssStyle.CssAttribute.textDecoration)) {
                    blockStyle.setUnderline(style.isUnderline());
                }
                Color    fontColor     = style.getFontColor();
                UnitValue fontSize      = style.getFontSize();
                String[] fontFamily    = style.getFontFamily();
                HorizontalAlignment textAlignment = style.getTextAlignment();
                if(fontColor != null) {
                    blockStyle.setColor(fontColor);
                }
                if(fontSize != null) {
                    blockStyle.setSize(fontSize);
                }
                if (fontFamily!=null && fontFamily.length > 0) {
                    // Only the first entry of the family list is used.
                    blockStyle.setFont(fontFamily[0]);
                }
                if(textAlignment != null) {
                    // Alignment is a paragraph property, so a text-align on a span or link changes
                    // the enclosing paragraph.
                    builder.getCurrentParagraphStyle().setAlignment(textAlignment);
                }
            }
        }

        /**
         * Closes what head opened: a paragraph for p or div, a block for a or span. Text and br
         * open nothing that needs closing here, since a br paragraph is closed later in head.
         */
        public void tail(Node node, int depth) {
            switch(HtmlUtils.getNodeType(node)) {
            case div:
            case p:
                previousWasBr = false;
                builder.popParagraph();
                break;
            case a:
            case span:
                previousWasBr = false;
                builder.popBlock();
                break;
            }
        }
    }

    /**
     * Same rules as the shared policy but with caller-given URL schemes; a new factory is built on
     * every call.
     */
    private static PolicyFactory createPolicy(String... urlProtocols) {
        return new HtmlPolicyBuilder()
            .allowElements(URL, SPAN, PARAGRAPH, "br")
            .allowUrlProtocols(urlProtocols)
            .allowAttributes(STYLE).matching(new AttributePolicy() {

                public String apply(String elementName, String attributeName, String value) {
                    CssStyle style = CssStyle.parse(value);
                    return style.toString();
                }

            }).onElements(URL, SPAN, PARAGRAPH)
            .allowAttributes(URL_SOURCE).onElements(URL)
            .allowAttributes(URL_TARGET).matching(Pattern.compile(BLANK_VALUE)).onElements(URL)
            .requireRelNofollowOnLinks()
            .toFactory();
    }

    /**
     * Writes every U+00A0 as the &nbsp; entity.
     */
    public static String fixNbsp(String sanitized) {
        return sanitized.replaceAll(Character.toString(WHITESPACE), "&nbsp;");
    }

    public static String sanitizeHtmlString(String html, WarningHandler warningHandler) {
        // Sanitizes with the shared policy, then writes non-breaking spaces as entities.
        return fixNbsp(policy.sanitize(html));
    }

    public static String sanitizeHtmlString(String html, WarningHandler warningHandler, String[] urlProtocols) {
        // Like the two-argument form, but links are restricted to the given URL schemes.
        return fixNbsp(createPolicy(urlProtocols).sanitize(html));
    }

    public static TextGraphic createTextGraphic(String text, WarningHandler warningHandler) throws IOException {
        // Only elements under body and their descendants are visited. compress is called on the
        // builder before the finished graphic is taken.
        Document doc = Jsoup.parse(text);
        TextGraphicBuilder builder = new TextGraphicBuilder();
        doc.body().children().traverse(new NodeVisitor(builder, warningHandler));
        builder.compress();
        return builder.getTextGraphic();
    }

    /**
     * Returns "key:value;", or an empty string when the value is null, so unset properties drop
     * out of the style attribute; e.g. ("font-size", "12px") gives "font-size:12px;".
     */
    private static String createStyle(String key, String value) {
        if(value != null) {
            return (key + ":" + value + ";");
        } else {
            return ("");
        }
    }

    public static String createTextString(TextGraphic textGraphic) throws IOException {

        StringBuilder result = new StringBuilder();

        //each paragraph is converted in its own document and appended as a top-level node
        for(TextParagraph textParagraph : textGraphic.getParagraphs()) {
            org.w3c.dom.Document document = DOMUtil.createDocument();
            document.appendChild(convertParagraph(textParagraph, document));
            try {
                // A serialization failure is rethrown as IOException, which ends the whole
                // conversion.
                String content = TransformUtils.getXmlContentAsString(document);
                result.append(content);
            } catch (TransformerException e) {
                throw new IOException(e);
            }
        }

        return result.toString();
    }

    /**
     * Builds one p element whose style holds only text-align. forcedJustified has no HTML
     * counterpart, so it is written as justified.
     */
    private static Element convertParagraph(TextParagraph textParagraph, org.w3c.dom.Document document) {
        Element paragraph = document.createElement(PARAGRAPH);
        HorizontalAlignment alignment = textParagraph.getStyle().getAlignment();
        if (alignment == HorizontalAlignment.forcedJustified) {
            alignment = HorizontalAlignment.justified;
        }
        paragraph.setAttribute(STYLE, createStyle(PARAGRAPH_ALIGN, alignment.toString()));

        // When the paragraph's string form is empty, a single span with one non-breaking space is
        // still written. It is styled like the first block when there is one, so the blank line
        // keeps that formatting.
        if(StringUtils.isEmpty(textParagraph.toString())) {
            //the empty paragraph/span is kept as a "position marker", holding a single nbsp
            Element span = null;
            //make sure this span has the style of the first text block
            if(textParagraph.getTextBlocks().size() > 0) {
                span = generateSpan(textParagraph.getTextBlocks().get(0), document);
            }
            else {
                span = document.createElement(SPAN);
            }
            Text text = document.createTextNode(Character.toString(WHITESPACE));
            span.appendChild(text);
            paragraph.appendChild(span);
        }
        else {
            for(TextBlock textBlock : textParagraph.getTextBlocks()) {
                // Blocks with empty text are skipped, so no empty spans are written.
                if(textBlock.getText().length() > 0) {
                    paragraph.appendChild(convertTextBlock(textBlock, document));
                }
            }
        }

        return paragraph;
    }

    /**
     * Rewrites U+0020 spaces so collapsing in HTML keeps their count; tabs and other whitespace
     * are copied unchanged. Each input character yields exactly one output character. A space held
     * back in START, END or PRE is written when the next letter or the end arrives. Examples: "a
     * b" stays "a b"; "a  b" gives "a", space, nbsp, "b"; "a   b" gives "a", space, nbsp, space,
     * "b"; "  x" gives nbsp, space, "x"; a lone " " gives one nbsp. Empty input gives an empty
     * string.
     */
    public static String formatText(String text) {
        StringBuilder result = new StringBuilder();
        final int STATE_LETTER      = 0x00;
        final int STATE_SPACE_START = 0x01;
        final int STATE_SPACE_MID   = 0x02;
        final int STATE_SPACE_END   = 0x03;
        final int STATE_INIT        = 0x04;
        final int STATE_SPACE_PRE   = 0x05;
        int state = STATE_INIT;
        for(int i=0; i<text.length(); ++i) {
            char value = text.charAt(i);
            switch(state) {
            case STATE_LETTER:
                if(value==' ') {
                    state = STATE_SPACE_START;
                }
                else {
                    result.append(value);
                }
                break;
            case STATE_SPACE_START:
                if(value==' ') {
                    result.append(value);
                    // Second space of an inner run: the held space and a non-breaking one are
                    // written together.
                    result.append(WHITESPACE);
                    state = STATE_SPACE_MID;
                }
                else {
                    result.append(' ');
                    result.append(value);
                    state = STATE_LETTER;
                }
                break;
            case STATE_SPACE_MID:
                if(value==' ') {
                    // From the third space on, each extra space writes one nbsp while one space
                    // stays held. That held space becomes a plain space before the next letter.
                    state = STATE_SPACE_END;
                }
                else {
                    result.append(value);
                    state = STATE_LETTER;
                }
                break;
            case STATE_SPACE_END:
                if(value==' ') {
                    result.append(WHITESPACE);
                }
                else {
                    result.append(' ');
                    result.append(value);
                    state = STATE_LETTER;
                }
                break;
            case STATE_INIT:
                if(value==' ') {
                    state = STATE_SPACE_PRE;
                }
                else {
                    result.append(value);
                    state = STATE_LETTER;
                }
                break;
            case STATE_SPACE_PRE:
                if(value==' ') {
                    // In a leading run, each space after the first writes an nbsp, and the held
                    // one becomes a plain space before the first letter.
                    result.append(WHITESPACE);
                    state = STATE_SPACE_PRE;
                }
                else {
                    result.append(' ');
                    result.append(value);
                    state = STATE_LETTER;
                }
                break;
            }
        }
        // At the end, a space held in END or PRE is written as non-breaking, since a plain
        // trailing space would collapse. One held in START stays a plain space.
        if(state==STATE_SPACE_END || state==STATE_SPACE_PRE) {
            result.append(WHITESPACE);
        }
        else if(state==STATE_SPACE_START) {
            result.append(" ");
        }
        return result.toString();
    }

    /**
     * Writes the block style as inline CSS in a fixed order: family, colour, background, size,
     * weight, style, decoration; null entries vanish through createStyle. Weight, style and
     * decoration appear only when set to true.
     */
    private static Element generateSpan(TextBlock textBlock, org.w3c.dom.Document document) {
        TextBlockStyle style = textBlock.getStyle();
        StringBuilder styleString = new StringBuilder();
        String face       = style.getFont();
        String color      = TransformUtils.colorToString(style.getColor(), "#").toUpperCase();
        String backgroundColor = colorToRgba(style.getBackgroundColor());
        // The size is truncated to whole pixels, e.g. 12.7 px gives "12px".
        String size       = Integer.toString((int)style.getSize().getValue(Unit.pixel))+"px";
        String bold       = style.isBold() ? BOLD_STYLE_VALUE : null;
        String italic     = style.isItalic() ? ITALIC_STYLE_VALUE : null;
        String underline  = style.isUnderline() ? UNDERLINE_STYLE_VALUE : null;
        //Add style attribute to the span
        Element span = document.createElement(SPAN);
        styleString.append(createStyle(FONT_FACE, face));
        styleString.append(createStyle(FONT_COLOR, color));
        styleString.append(createStyle(BACKGROUND_COLOR, backgroundColor));
        styleString.append(createStyle(FONT_SIZE, size));
        styleString.append(createStyle(FONT_BOLD, bold));
        styleString.append(createStyle(FONT_ITALIC, italic));
        styleString.append(createStyle(FONT_UNDERLINE, underline));
        span.setAttribute(STYLE, styleString.toString());
        return span;
    }

    /**
     * Writes the RGB channels, then alpha scaled to 0..1 and passed with precision 2; e.g. alpha
     * 255 gives 1.0 before formatting. A null colour returns null, so no background-color is
     * written.
     */
    private static String colorToRgba(Color c) {
        if (c == null) {
            return null;
        }
        return "rgba(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ", " + TransformUtils.toString(c.getAlpha() / 255.0, 2) + ")";
    }

    /**
     * The formatted text goes straight into the span, or into an a element nested in the span when
     * the block has a URL. Such links always get target _blank.
     */
    private static Element convertTextBlock(TextBlock textBlock, org.w3c.dom.Document document) {
        Element span = generateSpan(textBlock, document);
        Text text = document.createTextNode(HtmlTextConverter.formatText(textBlock.getText()));
        String url = textBlock.getStyle().getUrl();
        if(url!=null) {
            Element a = document.createElement(URL);
            a.setAttribute(URL_SOURCE, url);
            a.setAttribute(URL_TARGET, BLANK_VALUE);
            span.appendChild(a);
            a.appendChild(text);
        }
        else {
            span.appendChild(text);
        }
        return span;
    }
}
