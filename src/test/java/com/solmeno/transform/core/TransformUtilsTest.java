/*
 * Tests the colour parsing and printing in TransformUtils across its textual forms, and its sort
 * with a comparator that is not symmetric. The sort test builds the expected order by hand: every
 * Line first, then the rest, and each group keeps its input order.
 */
package com.solmeno.transform.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solmeno.transform.TransformUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

class TransformUtilsTest {

    @Test
    void readsEveryColourFormTheFormatsWrite() {
        Color red = new Color(255, 0, 0);
        assertEquals(red, TransformUtils.stringToColor("#ff0000"));
        assertEquals(red, TransformUtils.stringToColor("#F00"));
        assertEquals(red, TransformUtils.stringToColor("0xff0000"));
        // A single hex digit after 0x is read as the whole value 0, which is black.
        assertEquals(Color.black, TransformUtils.stringToColor("0x0"));
        // A plain decimal string is the packed RGB value: 255 * 65536 = 16711680, which is red.
        assertEquals(red, TransformUtils.stringToColor("16711680"));
        assertEquals(red, TransformUtils.stringToColor("rgb(255, 0, 0)"));
        // Alpha 0.5 of 255 is 127.5, which becomes 128.
        assertEquals(new Color(255, 0, 0, 128), TransformUtils.stringToColor("rgba(255,0,0,0.5)"));
        // Null, the no-fill words, a bare word and a two-digit hex value all have to throw.
        for (String bad : new String[] {null, "none", "nofill", "abc", "#12"}) {
            assertThrows(RuntimeException.class, () -> TransformUtils.stringToColor(bad));
        }
        // The alpha of 9 is dropped, and only the three RGB bytes follow the given prefix.
        assertEquals("0x010203", TransformUtils.colorToString(new Color(1, 2, 3, 9), "0x"));
        assertNull(TransformUtils.colorToString(null));
    }

    private static final class Line {
        final int id;
        Line(int id) { this.id = id; }
    }

    @Test
    void sortPutsLinesFirstStablyWithTheExportersInconsistentComparator() {
        // Same shape as the GXML exporter's connectLines comparator: 1 for every non-line first argument.
        Comparator<Object> linesFirst = (o1, o2) -> {
            // Two lines compare equal and a Line as first argument is less, but anything else
            // gives 1 even when the second argument is a Line, so compare(a, b) and compare(b, a)
            // can both be 1.
            if (o1 instanceof Line && o2 instanceof Line) {
                return 0;
            } else if (o1 instanceof Line) {
                return -1;
            } else {
                return 1;
            }
        };
        List<Object> objects = new ArrayList<>();
        List<Object> expected = new ArrayList<>();
        List<Object> others = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // i*7%3 is zero exactly when i is a multiple of 3, so 67 of the 200 items are Lines,
            // spread between Integers.
            Object o = (i * 7 % 3 == 0) ? new Line(i) : Integer.valueOf(i);
            objects.add(o);
            (o instanceof Line ? expected : others).add(o);
        }
        expected.addAll(others);

        // The list is sorted in place; the assertion needs each group's relative order kept,
        // because expected was filled in input order.
        TransformUtils.sort(objects, linesFirst);

        assertEquals(expected, objects);
    }
}
