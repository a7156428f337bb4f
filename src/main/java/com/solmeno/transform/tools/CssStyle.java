/*
 * Holds the text-related declarations of a CSS style attribute in a map keyed by property. parse
 * splits the attribute into declarations and passes each supported one to set, which checks the
 * value against its property's pattern. The getters turn the kept strings into colours, sizes,
 * families, alignment and flags. toString writes the kept values back in a fixed order.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text properties of a CSS style attribute. parse keeps only the supported properties whose
 * values look valid, and toString writes just those back, so it also serves as the sanitiser of
 * style attributes.
 */
public class CssStyle {

    /**
     * Supported properties, in the order toString writes them.
     */
    public enum CssAttribute {
        /**
         * Family names may hold letters, digits, underscores, spaces, commas, quotes and hyphens,
         * so "'My Font', serif" passes, while any value with parentheses or a colon is dropped.
         */
        fontFamily("font-family", Pattern.compile("[\\w\\s,'\"-]+")),
        color("color", CssStyle.COLOR_VALUE),
        backgroundColor("background-color", CssStyle.COLOR_VALUE),
        /**
         * A number with an optional unit, or a keyword such as x-large; getFontSize later reads
         * only px, pt and bare numbers.
         */
        fontSize("font-size", Pattern.compile("[0-9]*\\.?[0-9]+\\s*(px|pt|em|rem|%)?|[a-z-]+")),
        /**
         * A word or exactly three digits: bold and 600 pass, 50 does not.
         */
        fontWeight("font-weight", Pattern.compile("[a-z]+|[0-9]{3}")),
        fontStyle("font-style", Pattern.compile("[a-z]+")),
        textDecoration("text-decoration", Pattern.compile("[a-z -]+")),
        textAlign("text-align", Pattern.compile("[a-z-]+"));

        private final String cssName;
        private final Pattern validValue;

        CssAttribute(String cssName, Pattern validValue) {
            this.cssName = cssName;
            this.validValue = validValue;
        }

        public String getCssName() {
            return cssName;
        }

        /**
         * Matches the already lowercased name exactly and gives null for an unsupported property.
         */
        static CssAttribute fromCssName(String name) {
            for (CssAttribute attribute : values()) {
                if (attribute.cssName.equals(name)) {
                    return attribute;
                }
            }
            return null;
        }
    }

    /**
     * The bare-word branch keeps named colours such as red, which getFontColor cannot convert and
     * so returns as null.
     */
    private static final Pattern COLOR_VALUE = Pattern.compile(
            "#[0-9a-fA-F]{3}|#[0-9a-fA-F]{6}|rgba?\\(\\s*[0-9.%]+\\s*,\\s*[0-9.%]+\\s*,\\s*[0-9.%]+\\s*(,\\s*[0-9.%]+\\s*)?\\)|[a-zA-Z]+");
    private static final Pattern RGB = Pattern.compile(
            "rgba?\\(\\s*([0-9.]+%?)\\s*,\\s*([0-9.]+%?)\\s*,\\s*([0-9.]+%?)\\s*(?:,\\s*([0-9.]+%?)\\s*)?\\)");
    /**
     * A number with an optional px or pt suffix; any other unit makes getFontSize return null.
     */
    private static final Pattern SIZE = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*(px|pt)?");

    /**
     * An EnumMap iterates in CssAttribute order, so the order of toString does not depend on the
     * order of the input.
     */
    private final Map<CssAttribute, String> values = new EnumMap<>(CssAttribute.class);

    /**
     * Reads "name:value;..." declarations; null or "" gives an empty style. Unsupported
     * properties and invalid values are dropped.
     */
    public static CssStyle parse(String css) {
        CssStyle style = new CssStyle();
        if (css == null) {
            return style;
        }
        // A later declaration of the same property replaces an earlier one, and an invalid later
        // one removes it.
        for (String declaration : css.split(";")) {
            int colon = declaration.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // Property names are matched case-insensitively, and the value is everything after the
            // first colon.
            CssAttribute attribute = CssAttribute.fromCssName(declaration.substring(0, colon).trim().toLowerCase(Locale.ROOT));
            if (attribute != null) {
                style.set(attribute, declaration.substring(colon + 1));
            }
        }
        return style;
    }

    /**
     * Sets a property; a value that does not look valid for it removes the property instead.
     */
    public void set(CssAttribute attribute, String value) {
        // A trailing !important is stripped in any letter case, so "bold !important" is stored as
        // bold.
        String trimmed = (value != null) ? value.trim().replaceAll("(?i)\\s*!important$", "") : "";
        if (!trimmed.isEmpty() && attribute.validValue.matcher(trimmed).matches()) {
            values.put(attribute, trimmed);
        } else {
            values.remove(attribute);
        }
    }

    public boolean isDefined(CssAttribute attribute) {
        return values.containsKey(attribute);
    }

    /**
     * #RGB, #RRGGBB, rgb() or rgba(); null when absent or in another form.
     */
    public Color getFontColor() {
        return toColor(values.get(CssAttribute.color));
    }

    /**
     * "12px" (or a bare number) in pixels, "10pt" in points; null when absent or in another unit.
     */
    public UnitValue getFontSize() {
        String value = values.get(CssAttribute.fontSize);
        if (value == null) {
            return null;
        }
        Matcher m = SIZE.matcher(value);
        if (!m.matches()) {
            return null;
        }
        // "10 pt" gives 10 points; "12" and "12px" both give 12 pixels.
        Unit unit = "pt".equals(m.group(2)) ? Unit.point : Unit.pixel;
        return new UnitValue(Double.parseDouble(m.group(1)), unit);
    }

    /**
     * The comma-separated families with quotes removed; null when absent.
     */
    public String[] getFontFamily() {
        String value = values.get(CssAttribute.fontFamily);
        if (value == null) {
            return null;
        }
        List<String> families = new ArrayList<>();
        for (String family : value.split(",")) {
            // "'A B', serif" gives A B and serif; names made only of quotes are dropped, which can
            // leave an empty array.
            String name = family.replace("\"", "").replace("'", "").trim();
            if (!name.isEmpty()) {
                families.add(name);
            }
        }
        return families.toArray(new String[0]);
    }

    /**
     * left, right, center, or justified (for "justify" and "justified"); null otherwise.
     */
    public HorizontalAlignment getTextAlignment() {
        String value = values.get(CssAttribute.textAlign);
        if (value == null) {
            return null;
        }
        switch (value.toLowerCase(Locale.ROOT)) {
            case "left":
                return HorizontalAlignment.left;
            case "right":
                return HorizontalAlignment.right;
            case "center":
                return HorizontalAlignment.center;
            case "justify":
            case "justified":
                return HorizontalAlignment.justified;
            default:
                return null;
        }
    }

    /**
     * bold, bolder, or a numeric weight of 600 or more.
     */
    public boolean isBold() {
        String value = values.get(CssAttribute.fontWeight);
        if (value == null) {
            return false;
        }
        value = value.toLowerCase(Locale.ROOT);
        if (value.equals("bold") || value.equals("bolder")) {
            return true;
        }
        // The digits check keeps parseInt away from words such as lighter; 600 counts as bold,
        // while 400 and normal do not.
        return value.matches("[0-9]+") && Integer.parseInt(value) >= 600;
    }

    public boolean isItalic() {
        String value = values.get(CssAttribute.fontStyle);
        return value != null && (value.equalsIgnoreCase("italic") || value.equalsIgnoreCase("oblique"));
    }

    public boolean isUnderline() {
        String value = values.get(CssAttribute.textDecoration);
        // Also matches inside combined values such as underline line-through.
        return value != null && value.toLowerCase(Locale.ROOT).contains("underline");
    }

    /**
     * The kept properties as "name:value;" declarations, in CssAttribute order.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<CssAttribute, String> entry : values.entrySet()) {
            sb.append(entry.getKey().cssName).append(':').append(entry.getValue()).append(';');
        }
        return sb.toString();
    }

    private static Color toColor(String value) {
        if (value == null) {
            return null;
        }
        if (value.startsWith("#")) {
            String hex = value.substring(1);
            if (hex.length() == 3) {
                // #f80 expands to ff8800 by doubling each digit.
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            // The Color(int) constructor makes an opaque colour, so hex values never carry alpha.
            return new Color(Integer.parseInt(hex, 16));
        }
        Matcher m = RGB.matcher(value);
        if (m.matches()) {
            int r = channel(m.group(1));
            int g = channel(m.group(2));
            int b = channel(m.group(3));
            int a = 255;
            if (m.group(4) != null) {
                String alpha = m.group(4);
                double ratio = alpha.endsWith("%")
                        ? Double.parseDouble(alpha.substring(0, alpha.length() - 1)) / 100.0
                        : Double.parseDouble(alpha);
                // The alpha is clamped to 0..1 and then scaled: 0.5 or 50% gives round(127.5) =
                // 128.
                a = (int) Math.round(Math.max(0, Math.min(1, ratio)) * 255);
            }
            return new Color(r, g, b, a);
        }
        return null;
    }

    private static int channel(String value) {
        double v = value.endsWith("%")
                ? Double.parseDouble(value.substring(0, value.length() - 1)) * 255 / 100.0
                : Double.parseDouble(value);
        // Channels are clamped to 0..255: 100% gives 255, 300 gives 255, and 50% gives
        // round(127.5) = 128.
        return (int) Math.round(Math.max(0, Math.min(255, v)));
    }
}
