/*
 * Renders a classpath SVG sample with SvgImageDirectTransformer to PNG and to JPEG, decodes each
 * result with ImageIO, and checks the size and chosen pixels. A truncated SVG must fail with
 * ExportException.
 */
package com.solmeno.transform.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class SvgImageDirectTransformerTest {

    /**
     * Also asserts that the transformer declares SVG as its input and the requested type as its
     * output, before writing into an in-memory buffer and decoding it.
     */
    static BufferedImage render(MimeType type, InputStream svg) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SvgImageDirectTransformer transformer = new SvgImageDirectTransformer(type);
        assertEquals(MimeType.IMAGE_SVG, transformer.getInputMimeType());
        assertEquals(type, transformer.getOutputMimeType());
        transformer.transform(svg, out, new TransformerOptions());
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * getResourceAsStream returns null if the resource is not on the test classpath; the stream is
     * not closed here.
     */
    static InputStream sample() {
        return SvgImageDirectTransformerTest.class.getResourceAsStream("/svg/sample.svg");
    }

    @Test
    void svgToPng() throws Exception {
        BufferedImage image = render(MimeType.IMAGE_PNG, sample());
        assertEquals(200, image.getWidth());
        assertEquals(120, image.getHeight());
        // getRGB returns ARGB, so 0xFFFF0000 is opaque pure red.
        assertEquals(0xFFFF0000, image.getRGB(160, 80));
        // The unsigned shift isolates alpha; 0 means the PNG kept a fully transparent background.
        assertEquals(0, image.getRGB(199, 0) >>> 24, "transparent corner");
    }

    @Test
    void svgToJpeg() throws Exception {
        BufferedImage image = render(MimeType.IMAGE_JPEG, sample());
        assertEquals(200, image.getWidth());
        assertEquals(120, image.getHeight());
        // JPEG has no alpha channel, so the corner is checked for white instead: blue is the low
        // byte, red is bits 16 to 23.
        int corner = image.getRGB(199, 0);
        assertEquals(0xFF, corner & 0xFF, "white corner");
        assertEquals(0xFF, (corner >> 16) & 0xFF, "white corner");
    }

    @Test
    void brokenSvgIsAnExportError() {
        // The rect and svg elements are never closed, so the XML cannot be parsed.
        InputStream broken = new ByteArrayInputStream("<svg xmlns=\"http://www.w3.org/2000/svg\"><rect>".getBytes(StandardCharsets.UTF_8));
        assertThrows(ExportException.class, () -> render(MimeType.IMAGE_PNG, broken));
    }
}
