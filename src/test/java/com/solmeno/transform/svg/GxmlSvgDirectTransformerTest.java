/*
 * Feeds hand-written GXML pages to GxmlSvgDirectTransformer and parses the SVG output
 * namespace-aware to check its elements and attributes. page opens a stage with a 400x260 pageObj
 * around the given objects. Callers close </stage> themselves, so embedded resources or a log can
 * follow the page. label wraps text in the CDATA HTML form used for labels. The tests that swap
 * SolmenoSVGShapeBuilder's shared shape defs put them back in a finally block, so later tests see
 * the shipped library again.
 */
package com.solmeno.transform.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.importer.ImportException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class GxmlSvgDirectTransformerTest {

    static final String SVG_NS = "http://www.w3.org/2000/svg";

    /**
     * Centred Arial 12 black text inside one paragraph, the form the label parser reads.
     */
    static String label(String text) {
        return "<text><![CDATA[<P ALIGN=\"CENTER\"><FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">" + text
                + "</FONT></P>]]></text>";
    }

    /**
     * The stage element is left open on purpose.
     */
    static String page(String objects) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stage version=\"2.0\">\n"
                + "  <pageObj width=\"400\" height=\"260\" fill=\"0xFFFFFF\" border=\"0\">\n    <objects>\n"
                + objects + "\n    </objects>\n  </pageObj>\n";
    }

    static String render(String gxml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each call uses a fresh transformer and default options.
        new GxmlSvgDirectTransformer().transform(new ByteArrayInputStream(gxml.getBytes(StandardCharsets.UTF_8)), out,
                new TransformerOptions());
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Parses namespace-aware, so a malformed or namespace-less SVG fails here. */
    static Document parse(String svg) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new InputSource(new StringReader(svg)));
    }

    static NodeList svgElements(Document doc, String name) {
        return doc.getElementsByTagNameNS(SVG_NS, name);
    }

    @Test
    void rendersRectangleEllipseTextAndLine() throws Exception {
        // 16711680 is 0xFF0000, so a decimal colour is accepted and written as #ff0000, while the
        // hex input 0xCCE5FF comes out as #CCE5FF.
        Document doc = parse(render(page(
                "<object class=\"rectangle\" order=\"1\" x=\"139\" y=\"100\" width=\"160\" height=\"60\" fill=\"0xCCE5FF\" linec=\"0x003366\" linew=\"2\" rot=\"0\">"
                + label("Hello") + "</object>\n"
                + "<object class=\"ellipse\" order=\"2\" x=\"339\" y=\"100\" width=\"80\" height=\"60\" fill=\"16711680\" linec=\"0\" linew=\"1\" rot=\"0\"/>\n"
                + "<object class=\"text_shape\" order=\"3\" x=\"139\" y=\"200\" width=\"120\" height=\"40\" rot=\"0\">" + label("Note") + "</object>\n"
                + "<object class=\"TheStraightLine\" order=\"4\" x=\"39\" y=\"40\" path=\"60,160;300,160\" linep=\"0\" linec=\"0x000000\" linew=\"1\" beginStyle=\"0\" endStyle=\"2\" numSegs=\"1\"/>")
                + "</stage>"));

        Element root = doc.getDocumentElement();
        assertEquals("svg", root.getLocalName());
        assertEquals(SVG_NS, root.getNamespaceURI());
        assertEquals("400", root.getAttribute("width"));
        assertEquals("260", root.getAttribute("height"));
        boolean rectangle = false;
        // The loop accepts any rect with the expected fill, so other rect elements in the output
        // do not disturb the check.
        NodeList rects = svgElements(doc, "rect");
        for (int i = 0; i < rects.getLength(); i++) {
            rectangle |= "#CCE5FF".equals(((Element) rects.item(i)).getAttribute("fill"));
        }
        assertTrue(rectangle, "the rectangle with its fill");
        assertEquals("#ff0000", ((Element) svgElements(doc, "ellipse").item(0)).getAttribute("fill"));
        // The straight line object must produce exactly one line element.
        assertEquals(1, svgElements(doc, "line").getLength());
        String text = root.getTextContent();
        assertTrue(text.contains("Hello") && text.contains("Note"), text);
    }

    @Test
    void symbolWithoutTextIsClosedAndRotated() throws Exception {
        String svg = render(page(
                "<symbol skinId=\"skins.basic\" symbolId=\"box\" order=\"1\" x=\"200\" y=\"100\" width=\"80\" height=\"60\" fillColor=\"0xCCFFCC\" lineColor=\"0x006600\" rotation=\"90\"/>"
                + "<object class=\"rectangle\" order=\"2\" x=\"139\" y=\"200\" width=\"60\" height=\"30\" fill=\"0xCCE5FF\" linec=\"0x003366\" linew=\"1\" rot=\"0\"/>")
                + "</stage>");
        Document doc = parse(svg);
        // The count expects both the symbol and the rectangle to be drawn through use elements.
        assertEquals(2, svgElements(doc, "use").getLength());
        // The rotation pivot (40, 30) is half of the symbol's width of 80 and height of 60, that
        // is, its centre in its own coordinates.
        assertTrue(svg.contains("rotate(90 40 30)"), svg);
    }

    @Test
    void imageShapeDrawsEmbeddedResourceAndContentAfterThePageIsIgnored() throws Exception {
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        // the labelled shape comes last, so text after the page would reach it
        Document doc = parse(render(page(
                "<object class=\"SolmenoImageShape\" order=\"3\" x=\"339\" y=\"140\" width=\"40\" height=\"40\" embeddedResourceId=\"missing.png\" rot=\"0\"/>"
                + "<object class=\"SolmenoImageShape\" order=\"2\" x=\"239\" y=\"140\" width=\"40\" height=\"40\" embeddedResourceId=\"1.png\" rot=\"0\"/>"
                + "<object class=\"rectangle\" order=\"1\" x=\"139\" y=\"100\" width=\"160\" height=\"60\" fill=\"0xCCE5FF\" linec=\"0x003366\" linew=\"2\" rot=\"0\">"
                + label("Hello") + "</object>")
                + "<embeddedResources><embeddedResource id=\"1.png\" mimeType=\"image/png\" data=\"" + png + "\"/></embeddedResources>"
                + "<log><warning nodeId=\"1\" message=\"m\"><exception>java.lang.Exception: failed</exception></warning></log></stage>"));

        // Only the image whose id is found in embeddedResources is drawn; missing.png produces no
        // image element.
        NodeList images = svgElements(doc, "image");
        assertEquals(1, images.getLength());
        assertEquals("data:image/png;base64," + png,
                ((Element) images.item(0)).getAttributeNS("http://www.w3.org/1999/xlink", "href"));
        // The exception text in the trailing log must not end up in the label text.
        assertTrue(!doc.getDocumentElement().getTextContent().contains("failed"));
    }

    @Test
    void svgLibraryShapeIsScaledAndPainted() throws Exception {
        // The builder instance is taken before the shipped defs are saved and replaced with a
        // library holding only t_box.
        SolmenoSVGShapeBuilder builder = SolmenoSVGShapeBuilder.getInstance();
        StringBuffer shipped = SolmenoSVGShapeBuilder.getSVGShapeDefs();
        SolmenoSVGShapeBuilder.setSVGShapeDefs(new StringBuffer(
                "<shapes><symbol id=\"t_box\" viewBox=\"0 0 100 50\"><rect x=\"0\" y=\"0\" width=\"100\" height=\"50\"/>"
                + "<path d=\"M0,0L100,50\" fill=\"none\" stroke-width=\"3\"/></symbol></shapes>"));
        try {
            Document doc = parse(render(page(
                    "<object class=\"SolmenoSVGShape\" svg_id=\"t_box\" order=\"1\" x=\"139\" y=\"90\" width=\"200\" height=\"100\" fill=\"0xFFFFCC\" linec=\"0x0000FF\" linew=\"4\" rot=\"0\" gradon=\"false\"/>")
                    + "</stage>"));
            // Item 0 is the root svg element, and item 1 is the one nested for the shape.
            Element nested = (Element) svgElements(doc, "svg").item(1);
            // The viewBox is written with double values.
            assertEquals("0 0 100.0 50.0", nested.getAttribute("viewBox"));
            assertEquals("200.0", nested.getAttribute("width"));
            Element rect = (Element) nested.getElementsByTagNameNS(SVG_NS, "rect").item(0);
            assertEquals("#FFFFCC", rect.getAttribute("fill"));
            assertEquals("#0000FF", rect.getAttribute("stroke"));
            // linew 4 becomes 2.0 in user units, because the symbol is scaled by 200/100 = 2, and
            // 4 / 2 = 2 keeps the drawn stroke 4 pixels wide.
            assertEquals("2.0", rect.getAttribute("stroke-width"));
            // A path with its own fill="none" keeps it instead of taking the object's fill.
            assertEquals("none", ((Element) nested.getElementsByTagNameNS(SVG_NS, "path").item(0)).getAttribute("fill"));
        } finally {
            SolmenoSVGShapeBuilder.setSVGShapeDefs(shipped);
        }
    }

    @Test
    void svgLibraryShapeWithAnUnknownSymbolLeavesTheRestDrawn() throws Exception {
        // Same setup as above, except that the object asks for a symbol id missing from the
        // library.
        SolmenoSVGShapeBuilder.getInstance();
        StringBuffer shipped = SolmenoSVGShapeBuilder.getSVGShapeDefs();
        SolmenoSVGShapeBuilder.setSVGShapeDefs(new StringBuffer(
                "<shapes><symbol id=\"t_box\" viewBox=\"0 0 100 50\"><rect x=\"0\" y=\"0\" width=\"100\" height=\"50\"/></symbol></shapes>"));
        try {
            String svg = render(page(
                    "<object class=\"SolmenoSVGShape\" svg_id=\"missing\" order=\"1\" x=\"139\" y=\"90\" width=\"200\" height=\"100\" fill=\"0xFFFFCC\" linec=\"0x0000FF\" linew=\"4\" rot=\"0\" gradon=\"false\"/>"
                    + "<object class=\"rectangle\" order=\"2\" x=\"139\" y=\"200\" width=\"60\" height=\"30\" fill=\"0xCCE5FF\" linec=\"0x003366\" linew=\"1\" rot=\"0\"/>")
                    + "</stage>");
            // The rectangle that follows must still be drawn with its fill.
            assertTrue(svg.contains("#CCE5FF"), svg);
        } finally {
            SolmenoSVGShapeBuilder.setSVGShapeDefs(shipped);
        }
    }

    @Test
    void secondFontOfAParagraphKeepsItsOwnStyle() throws Exception {
        String svg = render(page(
                "<object class=\"rectangle\" order=\"1\" x=\"139\" y=\"100\" width=\"200\" height=\"60\" fill=\"0xFFFFFF\" linec=\"0x000000\" linew=\"1\" rot=\"0\">"
                + "<text><![CDATA[<P ALIGN=\"CENTER\"><FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">Red</FONT><FONT FACE=\"Arial\" SIZE=\"20\" COLOR=\"#FF0000\">Blue</FONT></P>]]></text></object>")
                + "</stage>");
        // The element holding Blue must carry font-size 20 and fill #FF0000 before its closing
        // bracket. (?s) lets .* run across line breaks.
        assertTrue(svg.matches("(?s).*font-size='20'[^>]*fill='#FF0000'[^>]*>Blue<.*"), svg);
    }

    @Test
    void lineBreaksInsideTagsAndTextAreWhitespace() throws Exception {
        // Newlines appear inside the object tag, between attributes, and inside the label text.
        Document doc = parse(render(page("<object\nclass=\"rectangle\" order=\"1\" x=\"139\" y=\"100\" width=\"200\" height=\"60\" fill=\"0xCCE5FF\"\nlinec=\"0x003366\" linew=\"1\" rot=\"0\">"
                + label("Two\nwords") + "</object>") + "</stage>"));
        // The newline in the label is rendered as a single space.
        assertTrue(doc.getDocumentElement().getTextContent().contains("Two words"), doc.getDocumentElement().getTextContent());
    }

    @Test
    void malformedGxmlIsAnImportError() {
        // The object tag is never closed and the stage has no end tag, so the XML is not well
        // formed.
        assertThrows(ImportException.class, () -> render(page("<object class=\"rectangle\" order=\"1\">")));
    }
}
