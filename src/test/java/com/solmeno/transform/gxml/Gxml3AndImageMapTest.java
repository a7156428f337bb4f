/*
 * Checks the GXML 3 upgrade and the image map generator on parsed documents and small inline XML.
 * The upgrade tests run GxmlToGxml3Transformer on a DOM in place. They then read the root version,
 * the first object element and the first embeddedResource element through the image and
 * resourceElement helpers. One upgrade test serves the image bytes from a local HTTP server, so
 * the upgrade has to fetch them. The map tests call ImageMapGenerator.create with the input, a map
 * name, a flag and a scale, and compare the markup it returns.
 */
package com.solmeno.transform.gxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmeno.transform.util.xml.DOMUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 005 jobs: GxmlToGxml3Transformer and gxml.ImageMapGenerator. */
class Gxml3AndImageMapTest {

    /**
     * Base64 image payload, also used by GxmlTransformTest. Embedded resources are expected to
     * hold exactly these characters after a data:image/png;base64, prefix.
     */
    static final String DOT = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    /**
     * Reads a classpath file under /gxml/ as UTF-8. If the resource is missing,
     * getResourceAsStream returns null and readAllBytes throws NullPointerException instead of
     * returning text.
     */
    static String resource(String name) throws Exception {
        try (InputStream in = Gxml3AndImageMapTest.class.getResourceAsStream("/gxml/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns the first object element in document order, or null on an empty list. The upgrade
     * tests rely on the image being the first object.
     */
    static Element image(Document document) {
        return (Element) document.getElementsByTagName("object").item(0);
    }

    static Element resourceElement(Document document) {
        return (Element) document.getElementsByTagName("embeddedResource").item(0);
    }

    @Test
    void upgradeEmbedsInlineImageDataAndDropsUnusedResources() throws Exception {
        Document document = DOMUtil.toDocument(resource("gxml3-upgrade-input.gxml"));
        // The transform changes the given Document, so the assertions below read the same
        // instance.
        new GxmlToGxml3Transformer(null).transform(document);

        assertEquals("3.0", document.getDocumentElement().getAttribute("version"));
        // A count of exactly one is how the test sees that resources no image refers to were
        // removed.
        assertEquals(1, document.getElementsByTagName("embeddedResource").getLength());
        Element resource = resourceElement(document);
        // The image must point at the kept resource through its embeddedResourceId.
        assertEquals(image(document).getAttribute("embeddedResourceId"), resource.getAttribute("id"));
        assertEquals("data:image/png;base64," + DOT, resource.getAttribute("imageData"));
    }

    @Test
    void upgradeFetchesHttpImage() throws Exception {
        byte[] png = Base64.getDecoder().decode(DOT);
        // Port 0 lets the OS pick a free port, which is read back from getAddress() to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dot.png", exchange -> {
            // The declared length equals the byte count, so the body is sent as a fixed-length
            // response; close() ends the exchange.
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/dot.png";
            // A version 2.0 stage whose only image refers to the served URL through src and has no
            // embedded resource yet.
            Document document = DOMUtil.toDocument("<stage version=\"2.0\"><pageObj><objects>"
                + "<object class=\"SolmenoImageShape\" src=\"" + url + "\"/></objects></pageObj></stage>");
            new GxmlToGxml3Transformer(null).transform(document);

            assertEquals("3.0", document.getDocumentElement().getAttribute("version"));
            Element resource = resourceElement(document);
            assertEquals("data:image/png;base64," + DOT, resource.getAttribute("imageData"));
            assertEquals(resource.getAttribute("id"), image(document).getAttribute("embeddedResourceId"));
        } finally {
            // Runs even when an assertion fails, so the server thread and port are released.
            server.stop(0);
        }
    }

    @Test
    void imageMapFromLinkElementsIsScaled() throws Exception {
        String xml = resource("roundtrip.gxml");
        ImageMapGenerator generator = new ImageMapGenerator();

        // At scale 1.0 the link rectangle is copied unchanged, and the href is repeated as the
        // title.
        assertEquals("<map id=\"m\" name=\"m\"><area shape=\"rect\" coords=\"10,10,110,50\" href=\"https://example.com/start\""
            + " title=\"https://example.com/start\"/></map>", generator.create(xml, "m", true, 1.0f));
        // Scale 2.0 doubles each coordinate, so 10,10,110,50 becomes 20,20,220,100.
        assertTrue(generator.create(xml, "m", true, 2.0f).contains("coords=\"20,20,220,100\""));
        // Input that is not a GXML stage yields an empty string, not an empty map element.
        assertEquals("", generator.create("{\"stage\":{}}", "m", true, 1.0f));
        // attributes separated by line breaks only
        assertTrue(generator.create("<stage version=\"2.0\">\n<link\nshape=\"rect\"\ncoords=\"1,2,3,4\"\nhref=\"https://e.com/\"/>\n</stage>", "m", true, 1.0f)
            .contains("coords=\"1,2,3,4\""));
    }

    /**
     * Version 1.0 template whose %s fills the text's linkMap, a semicolon-separated list of
     * rectangles matched to anchors in the CDATA HTML, which holds one anchor.
     */
    static final String V1 = "<stage version=\"1.0\"><pageObj><objects><object class=\"rectangle\">"
        + "<text linkMap=\"%s\"><![CDATA[<P><A HREF=\"https://example.com/a\">a</A></P>]]></text>"
        + "</object></objects></pageObj></stage>";

    @Test
    void version1ImageMapReadsTextLinkMaps() {
        ImageMapGenerator generator = new ImageMapGenerator();
        // One rectangle for one anchor gives a single area carrying that anchor's href.
        assertEquals("<map id=\"m\" name=\"m\"><area shape=\"rect\" coords=\"2,2,40,14\" href=\"https://example.com/a\""
            + " title=\"https://example.com/a\"/></map>", generator.create(String.format(V1, "2,2,40,14"), "m", true, 1.0f));
        // more link rectangles than anchors in the text
        assertThrows(ImageMapException.class,
            () -> generator.create(String.format(V1, "2,2,40,14;1,1,2,2"), "m", true, 1.0f));
    }

    @Test
    void svgImageMapFromTextAnchors() {
        // Adds position, size and text alignment to the object and a font wrapper to the
        // paragraph, so the text layout has what it needs to place the anchor.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + String.format(V1, "2,2,40,14")
            .replace("<object class=\"rectangle\">",
                "<object class=\"rectangle\" order=\"1\" x=\"139\" y=\"90\" width=\"200\" height=\"100\""
                    + " text-vertical-pos=\"middle\" text-horizontal-pos=\"center\">")
            .replace("<P>", "<P ALIGN=\"CENTER\"><FONT FACE=\"Arial\" SIZE=\"12\" COLOR=\"#000000\">")
            .replace("</P>", "</FONT></P>");
        // With the flag false, the result is compared on single-quoted attributes rather than an
        // exact string.
        String map = new ImageMapGenerator().create(xml, "m", false, 1.0f);

        assertTrue(map.contains("href='https://example.com/a'"), map);
        // The XML declaration of the input must not be carried into the map.
        assertFalse(map.contains("<?xml"), map);
        // without a version the text anchors are used for a PNG map too
        assertEquals(map, new ImageMapGenerator().create(xml.replace(" version=\"1.0\">", ">"), "m", true, 1.0f));
    }
}
