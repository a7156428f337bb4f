/*
 * Converts style attribute strings into strings, booleans, doubles or AWT colors, falling back to
 * a caller-supplied default when the string is blank. Colors first pass through a small name map,
 * then Color.decode. A decode failure is written to both the batch report and the log, and the
 * default is used instead.
 */
package com.solmeno.transform.drawio.styles;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleUtils {

    private static final Logger logger = LoggerFactory.getLogger(StyleUtils.class);
    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    /**
     * Keys must be lowercase, because lookups lowercase the input first.
     */
    public static final Map<String,String> colorNameMap = new HashMap<String,String>();
    static {
        colorNameMap.put("black",   "#000000");
        colorNameMap.put("white",   "#FFFFFF");
        colorNameMap.put("default", "#FFFFFF");
        colorNameMap.put("initial", "#FFFFFF");
    }

    public static String styleStringOrDefault(String styleString, String defaultValue) {
        if (StringUtils.isBlank(styleString)) {
            return defaultValue;
        }
        return styleString;
    }

    /**
     * With default true, only "0" gives false, so "false" still yields true. With default false,
     * only "1" gives true.
     */
    public static boolean styleStringToBoolean(String styleString, boolean defaultValue) {
        if (StringUtils.isBlank(styleString)) {
            return defaultValue;
        } else if (defaultValue) // default value is true
            return !"0".equals(styleString);
        return "1".equals(styleString); // default value is false
    }

    public static double styleStringToDouble(String styleString, double defaultValue) {
        if (StringUtils.isBlank(styleString)) {
            return defaultValue;
        }
        // Non-numeric text throws NumberFormatException to the caller.
        return Double.parseDouble(styleString);
    }

    public static Color styleStringToColor(String styleString, Color noneColor, Color defaultColor) {
        // Null fails this equals check and reaches the blank check, which returns the default
        // color.
        if ("none".equals(styleString)) {
            return copy(noneColor);
        }
        if (StringUtils.isBlank(styleString)) {
            return copy(defaultColor);
        }
        if ("inherit".equals(styleString)) {
            return copy(defaultColor);
        }
        // Lookup ignores case: "White" becomes "#FFFFFF". Unmapped names such as "red" go to
        // decode, fail, and return the default.
        if (colorNameMap.containsKey(styleString.toLowerCase())) {
            styleString = colorNameMap.get(styleString.toLowerCase());
        }

        try {
            return Color.decode(styleString);
        } catch (Exception e) {
            batchConverterLogHandler.addReportMessage("Exception occured "+ e + "while decoding color value for " + styleString);
            logger.error("Invalid color value: " + styleString);
            return copy(defaultColor);
        }
    }

    /**
     * Null passes through, so callers may supply null as the none or default color.
     */
    private static Color copy(Color c) {
        if (c == null) {
            return null;
        }
        // return a new instance so the given color is not shared with callers
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

}
