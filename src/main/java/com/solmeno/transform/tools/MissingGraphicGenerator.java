/*
 * Fills an SVG template resource with a graphic's pixel size and wraps the result in an
 * EmbeddedGraphic with an SVG MIME type and a generated id. The template is read from the
 * classpath once and cached in a static field, and ids come from a static counter, so both are
 * shared by all callers.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.gxml.v2.GxmlUtil;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MissingGraphicGenerator {
    private static final String TEMPLATE_PATH = "/com/solmeno/transform/assets/missing_graphic.template";

    private static final String WIDTH = "{width}";
    private static final String HEIGHT = "{height}";

    private static final String WIDTH2 = "{width2}";
    private static final String HEIGHT2 = "{height2}";

    private static String template = null;
    private static int missingGraphicId = 0;

    /**
     * Loaded on first use; a read failure is rethrown unchecked and the stream is closed either
     * way. Because template stays null after a failure, the next call tries again.
     */
    private static String getTemplate() {
        if(template==null){
            InputStream inputStream = MissingGraphicGenerator.class.getResourceAsStream(TEMPLATE_PATH);
            try {
                template = IOUtils.toString(inputStream, "UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return template;
    }

    /**
     * The width2 and height2 placeholders get one less than the size, e.g. 100x40 gives 99 and 39.
     */
    public static String generateSvg(Point point) {
        Dimension dimension = GxmlUtil.toDimension(point);
        int x = dimension.width;
        int y = dimension.height;
        return getTemplate()
                .replace(WIDTH, String.valueOf(x))
                .replace(HEIGHT, String.valueOf(y))
                .replace(WIDTH2, String.valueOf(x - 1))
                .replace(HEIGHT2, String.valueOf(y - 1))
                ;
    }

    public static String generateSvg(Graphic graphic) {
        return generateSvg(graphic.getProperties().getBoundingBox().getDimensions());
    }

    public static String generateImageDataUrl(Graphic graphic) {
        EmbeddedGraphic embeddedGraphic = generateEmbeddedGraphic(graphic);
        try {
            // Any failure while building the data URL is rethrown unchecked.
            return embeddedGraphic.getImageDataUrl();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static EmbeddedGraphic generateEmbeddedGraphic(Graphic graphic) {
        // Ids run missing.graphic.0.svg, missing.graphic.1.svg and so on, counting across all
        // calls for the life of the class.
        String id = "missing.graphic." + missingGraphicId + ".svg";
        missingGraphicId++;
        EmbeddedGraphic embeddedGraphic = new EmbeddedGraphic();
        embeddedGraphic.setBoundingBox(graphic.getProperties().getBoundingBox());
        embeddedGraphic.setData(generateSvg(graphic));
        embeddedGraphic.setId(id);
        embeddedGraphic.setMimeType(MimeType.IMAGE_SVG);
        return embeddedGraphic;
    }

}
