/*
 * Builds a GXML page holding one labelled rectangle, converts it with StandardTransformerService
 * from SOLMENO_XML to IMAGE_PNG, then decodes the bytes with ImageIO to check the image size and
 * one pixel inside the rectangle's fill.
 */
package com.solmeno.transform.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The service has no GXML to PNG transformer: its router chains gxml -> svg -> png. */
class GxmlToPngRouteTest {

    @Test
    void gxmlToPngThroughTheRouter() throws Exception {
        // The page and label helpers come from GxmlSvgDirectTransformerTest; the closing stage tag
        // is appended here, after page returns.
        String gxml = GxmlSvgDirectTransformerTest.page(
                "<object class=\"rectangle\" order=\"1\" x=\"139\" y=\"100\" width=\"160\" height=\"60\" fill=\"0xCCE5FF\" linec=\"0x003366\" linew=\"2\" rot=\"0\">"
                + GxmlSvgDirectTransformerTest.label("Hello") + "</object>") + "</stage>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardTransformerService().transform(new ByteArrayInputStream(gxml.getBytes(StandardCharsets.UTF_8)),
                MimeType.SOLMENO_XML, out, MimeType.IMAGE_PNG, new TransformerOptions());
        // ImageIO.read returns null when the bytes are not a readable image, so a failed
        // conversion shows up as a NullPointerException on the size checks.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(400, image.getWidth());
        assertEquals(260, image.getHeight());
        // inside the rectangle (translated to 20,30)
        assertEquals(0xFFCCE5FF, image.getRGB(30, 40));
    }
}
