/*
 * Turns mxGraph style string values into strings, booleans, doubles and Colors, falling back to a
 * caller-supplied default when the value is blank.
 */
package com.solmeno.transform.lucidchart.styles;

import java.awt.Color;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StyleUtils {

  private static final Logger logger = LoggerFactory.getLogger(StyleUtils.class);

  public static String styleStringOrDefault(final String styleString, final String defaultValue) {
    if (StringUtils.isBlank(styleString)) return defaultValue;
    return styleString;
  }

  public static boolean styleStringToBoolean(final String styleString, final boolean defaultValue) {
    if (StringUtils.isBlank(styleString)) return defaultValue;
    // The default decides the reading: with true, anything except "0" is true; with false, only
    // "1" is true; for example, "yes" follows the default.
    return defaultValue ? !"0".equals(styleString) : "1".equals(styleString);
  }

  public static double styleStringToDouble(final String styleString, final double defaultValue) {
    if (StringUtils.isBlank(styleString)) return defaultValue;
    // Non-numeric text throws NumberFormatException, which is not caught here.
    return Double.parseDouble(styleString);
  }

  public static Color styleStringToColor(
          final String styleString, final Color noneColor, final Color defaultColor) {
    // "none" is checked first and gives the none color; blank and "inherit" both give the default;
    // Color.decode accepts forms like "#FF0000" or "0xFF0000", and a parse failure is logged and
    // falls back to the default.
    if ("none".equals(styleString)) return copy(noneColor);
    if (StringUtils.isBlank(styleString)) return copy(defaultColor);

    if ("inherit".equals(styleString)) return copy(defaultColor);

    try {
      return Color.decode(styleString);
    } catch (final Exception e) {
      logger.error("Invalid color value: " + styleString, e);
      return copy(defaultColor);
    }
  }

  /**
   * Callers get a fresh Color with the same RGBA, or null when the input is null.
   */
  private static Color copy(final Color color) {
    if (color == null) {
      return null;
    }
    return new Color(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
  }
}
