package com.solmeno.transform;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.UnitValue;

import org.w3c.dom.Node;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import java.awt.Color;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers shared by the importers and exporters.
 */
public final class TransformUtils {

    private static final double EPSILON = 1e-6;

    private TransformUtils() {
    }

    /**
     * Reads "#rgb", "#rrggbb", "0x..." (hex), a plain decimal RGB int, "rgb(r,g,b)" and "rgba(r,g,b,a)" (a from 0 to 1).
     * Anything else (null, "none", "nofill", ...) throws an unchecked exception.
     */
    public static Color stringToColor(String value) {
        if (value == null) {
            throw new IllegalArgumentException("No colour given");
        }
        String s = value.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("#")) {
            String hex = s.substring(1);
            if (hex.length() == 3) {
                hex = new String(new char[] {hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1),
                        hex.charAt(2), hex.charAt(2)});
            }
            if (hex.length() != 6) {
                throw new IllegalArgumentException("Not a colour: " + value);
            }
            return new Color(Integer.parseInt(hex, 16));
        }
        if (lower.startsWith("0x")) {
            return new Color(Integer.parseInt(s.substring(2), 16));
        }
        if (lower.startsWith("rgb")) {
            int open = s.indexOf('(');
            int close = s.lastIndexOf(')');
            if (open < 0 || close < open) {
                throw new IllegalArgumentException("Not a colour: " + value);
            }
            String[] parts = s.substring(open + 1, close).split(",");
            if (parts.length != 3 && parts.length != 4) {
                throw new IllegalArgumentException("Not a colour: " + value);
            }
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            int a = parts.length == 4 ? (int) Math.round(Double.parseDouble(parts[3].trim()) * 255) : 255;
            return new Color(r, g, b, a);
        }
        return new Color(Integer.parseInt(s));
    }

    /** The prefix followed by the six lower-case hex digits of the RGB value; null for a null colour. */
    public static String colorToString(Color color, String prefix) {
        if (color == null) {
            return null;
        }
        return prefix + String.format(Locale.ROOT, "%06x", color.getRGB() & 0xFFFFFF);
    }

    public static String colorToString(Color color) {
        return colorToString(color, "");
    }

    /** The value with a fixed number of decimals and '.' as separator. */
    public static String toString(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    public static boolean similar(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A new map with the entries of base, then those of overrides. Either may be null. */
    public static Map<String, Object> mergeMaps(Map<String, Object> base, Map<String, Object> overrides) {
        Map<String, Object> result = new HashMap<>();
        if (base != null) {
            result.putAll(base);
        }
        if (overrides != null) {
            result.putAll(overrides);
        }
        return result;
    }

    /**
     * Stable insertion sort in place. An element only moves before another when the comparator says it is
     * smaller, so a comparator that breaks the contract never makes it throw.
     */
    public static <T> void sort(List<T> list, Comparator<? super T> c) {
        @SuppressWarnings("unchecked")
        T[] items = (T[]) list.toArray();
        for (int i = 1; i < items.length; i++) {
            T x = items[i];
            int j = i;
            while (j > 0 && c.compare(x, items[j - 1]) < 0) {
                items[j] = items[j - 1];
                j--;
            }
            items[j] = x;
        }
        ListIterator<T> it = list.listIterator();
        for (T item : items) {
            it.next();
            it.set(item);
        }
    }

    /** The corners of a regular polygon on a circle around (0,0), the k-th at the angle 2*pi*k/sides. */
    public static Point[] computePolyPoints(int sides, UnitValue radius) {
        double r = radius.getValue();
        Point[] points = new Point[sides];
        for (int k = 0; k < sides; k++) {
            double angle = 2 * Math.PI * k / sides;
            points[k] = new Point(r * Math.cos(angle), r * Math.sin(angle), radius.getUnit());
        }
        return points;
    }

    /** The node as XML text, without XML declaration and without indentation. */
    public static String getXmlContentAsString(Node node) throws TransformerException {
        StringWriter sw = new StringWriter();
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "no");
        t.transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }
}
