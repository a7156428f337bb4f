/*
 * Builds an EmbeddedGraphic around the SVG resource /svg/stencil-viewbox-only.svg, asks it for an
 * image data URL, decodes the base64 PNG and checks its size and pixel colours. imageOf takes a
 * box from (minX, minY) to (maxX, maxY) in pixels and a crop flag. The two tests compare scaling
 * the whole drawing into the box with cutting the box out of a one-to-one rendering.
 */
package com.solmeno.transform.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/** EmbeddedGraphic.getImageDataUrl renders its SVG data through the Batik transcoder. */
class EmbeddedGraphicImageTest {

    static BufferedImage imageOf(double minX, double minY, double maxX, double maxY, boolean crop) throws Exception {
        EmbeddedGraphic graphic = new EmbeddedGraphic();
        graphic.setId("stencil");
        graphic.setMimeType(MimeType.IMAGE_SVG);
        graphic.setData(IOUtils.toString(EmbeddedGraphicImageTest.class.getResourceAsStream("/svg/stencil-viewbox-only.svg"),
                StandardCharsets.UTF_8));
        graphic.setBoundingBox(new BoundingBox(new Point(minX, minY, Unit.pixel), new Point(maxX, maxY, Unit.pixel)));
        graphic.setCropImage(crop);
        String url = graphic.getImageDataUrl();
        assertTrue(url.startsWith("data:image/png;base64,"), url);
        // The base64 payload starts after the first comma of the data URL.
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1))));
    }

    @Test
    void svgDataGivesPngDataUrlOfTheBoxSize() throws Exception {
        BufferedImage image = imageOf(0, 0, 40, 40, false);
        assertEquals(40, image.getWidth());
        assertEquals(40, image.getHeight());
        // the green triangle fills the upper right half of the 100x100 viewBox, scaled to 40x40
        assertEquals(0xFF00AA00, image.getRGB(35, 5));
        // Shifting the pixel value right by 24 keeps only the alpha byte, so 0 means fully
        // transparent in the lower-left half.
        assertEquals(0, image.getRGB(5, 35) >>> 24);
    }

    @Test
    void croppedBoxRendersUserUnitsOneToOne() throws Exception {
        // user units 0..30 are drawn 1:1, then the 10..30 square is cut out
        BufferedImage image = imageOf(10, 10, 30, 30, true);
        // The box spans 30 − 10 = 20 pixels in each direction.
        assertEquals(20, image.getWidth());
        assertEquals(20, image.getHeight());
        // The offset of 10 maps pixel (5,2) to user point (15,12) and pixel (2,8) to user point
        // (12,18), which lie on opposite sides of the triangle's diagonal.
        assertEquals(0xFF00AA00, image.getRGB(5, 2));
        assertEquals(0, image.getRGB(2, 8) >>> 24);
    }
}
