/*
 * Image helpers: the per-axis scale between two sizes, clamping a pixel size to area and edge
 * limits, and building base64 data URLs.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.Dimension;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class ImageUtils {

    private static final int MAX_IMAGE_AREA = 1048576;
    private static final int MAX_DIMENSION = 2048;
    private static final int MIN_DIMENSION = 15;


    /**
     * Returns end divided by start on each axis as a ratio point; a zero start width or height
     * gives an infinite or NaN component.
     */
    public static Point computeScale(Dimension start, Dimension end) {
        return new Point(
                end.getWidth() / start.getWidth(),
                end.getHeight() / start.getHeight(),
                Unit.ratio
        );
    }

    public static Dimension clampDimension(Dimension dimension, int max) {
        return clampDimension(dimension, MIN_DIMENSION, max);
    }

    /**
     * Caller bounds can only be tightened: min is raised to at least 15 and max lowered to at most
     * 2048. An oversized area is scaled down first, keeping the aspect ratio; then each side is
     * clamped on its own, which can change the ratio.
     */
    public static Dimension clampDimension(Dimension dimension, int min, int max) {

        if(min < MIN_DIMENSION) {
            min = MIN_DIMENSION;
        }

        if(max > MAX_DIMENSION) {
            max = MAX_DIMENSION;
        }

        Dimension resultDimension = new Dimension(dimension);

        int area = resultDimension.width * resultDimension.height;

        // Example: 2000x1000 has area 2,000,000 and ratio 0.5. Height becomes (int)sqrt(524,288) =
        // 724 and width (int)(724 / 0.5) = 1448, both within the edge limits.
        if(area > MAX_IMAGE_AREA) {
            double aspectRatio = resultDimension.getHeight() / resultDimension.getWidth();
            resultDimension.height = (int)Math.sqrt(MAX_IMAGE_AREA * aspectRatio);
            resultDimension.width = (int)(resultDimension.height / aspectRatio);
        }

        if(resultDimension.width > max) {
            resultDimension.width = max;
        }
        else if(resultDimension.width < min) {
            resultDimension.width = min;
        }

        if(resultDimension.height > max) {
            resultDimension.height = max;
        }
        else if(resultDimension.height < min) {
            resultDimension.height = min;
        }

        return resultDimension;

    }

    public static Dimension clampDimension(Dimension dimension) {
        return clampDimension(dimension, MIN_DIMENSION, MAX_DIMENSION);
    }



    public static String getDataUrl(byte[] imageBytes, MimeType mimeType) throws UnsupportedEncodingException {
        return getDataUrl(imageBytes, mimeType.getContentType());
    }

    /**
     * Produces "data:<type>;base64,<payload>"; base64 output is ASCII, so decoding it as UTF-8
     * leaves it unchanged.
     */
    public static String getDataUrl(byte[] imageBytes, String mimeType) throws UnsupportedEncodingException {
        return "data:" + mimeType +
                ";base64," +
                new String(Base64.encodeBase64(imageBytes), "UTF-8")
        ;
    }


}
