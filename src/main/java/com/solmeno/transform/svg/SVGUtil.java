package com.solmeno.transform.svg;

import java.awt.Color;
import java.util.Locale;

/**
 * Static helpers shared by the SVG builders.
 */
public final class SVGUtil {

    private SVGUtil() {
    }

    /**
     * True for null and for text that is only whitespace.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The number in s; 0 when s is missing, not a number, NaN or infinite.
     */
    public static double getNormalizedDoubleFromString(String s) {
        if (isEmpty(s)) {
            return 0d;
        }
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? 0d : d;
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Escapes text for XML content and attributes; null gives "".
     */
    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A colour attribute as #rrggbb: empty or "0" is black, "0xRRGGBB" becomes "#RRGGBB", "#..." is
     * kept, anything else is a decimal RGB value.
     */
    public static String getHexColor(String raw) {
        if (isEmpty(raw) || raw.equals("0")) {
            return "#000000";
        }
        if (raw.startsWith("0x")) {
            return "#" + raw.substring(2);
        }
        if (raw.startsWith("#")) {
            return raw;
        }
        String hex = Integer.toHexString(new Color(Integer.parseInt(raw)).getRGB() & 0xFFFFFF);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return "#" + hex;
    }

    /**
     * The values of an feColorMatrix that multiplies red, green and blue by the channels of a
     * #rrggbb colour. A value that is not such a colour (e.g. "none") gives all zeros, which hides
     * the layer.
     */
    public static String hexToColorMatrix(String hex) {
        double r = 0, g = 0, b = 0, a = 0;
        if (hex != null && hex.matches("#[0-9a-fA-F]{6}")) {
            int rgb = Integer.parseInt(hex.substring(1), 16);
            r = ((rgb >> 16) & 0xFF) / 255d;
            g = ((rgb >> 8) & 0xFF) / 255d;
            b = (rgb & 0xFF) / 255d;
            a = 1;
        }
        return String.format(Locale.ROOT,
                "%.4f 0.0000 0.0000 0.0000 0.0000 "
                + "0.0000 %.4f 0.0000 0.0000 0.0000 "
                + "0.0000 0.0000 %.4f 0.0000 0.0000 "
                + "0.0000 0.0000 0.0000 %.4f 0.0000", r, g, b, a);
    }

    /**
     * True when a required value is missing: null, or holding "null" or "undefined".
     */
    public static boolean containsNull(String s) {
        return s == null || s.contains("null") || s.contains("undefined");
    }
}
