/*
 * Asks the LibraryManager singleton for graphics of the built-in libraries, checks the class and
 * properties of what it creates, and then checks the failure paths. assertCreates holds the checks
 * shared by every entry, so each library entry takes one line. The missing-index checks show where
 * the lookup stops: 0 when the library is unknown, 1 when only the type is unknown.
 */
package com.solmeno.transform.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;

import org.junit.jupiter.api.Test;

/**
 * The shipped libraries give each library and type its own Graphic class, tagged with the type,
 * library and stencil, and not marked custom.
 */
class LibraryManagerTest {

    /**
     * Type ids in BASIC are the library id plus a suffix, while ARROWS uses plain numbers as type
     * ids.
     */
    private static final String BASIC = "com.solmeno.shape.basic.basic_v1.default";
    private static final String ARROWS = "com.solmeno.shape.arrow_styles";

    @Test
    void createsTheGraphicClassOfTheLibraryEntry() throws Exception {
        LibraryManager manager = LibraryManager.getInstance();

        assertCreates(manager, BASIC, BASIC + ".rectangle", ShapeGraphic.class, "com.solmeno.stencil.rectangle.basic_v1");
        assertCreates(manager, BASIC, BASIC + ".line", LineGraphic.class, "com.solmeno.shape.line");
        assertCreates(manager, BASIC, BASIC + ".image", ImageGraphic.class, "com.solmeno.stencil.image.basic_v1");
        assertCreates(manager, BASIC, BASIC + ".text", TextGraphic.class, "com.solmeno.stencil.text");
        // Arrow type 1 maps to a stencil whose name ends in the same number.
        assertCreates(manager, ARROWS, "1", ShapeGraphic.class, "com.solmeno.stencil.arrow.1");

        // getShapeType goes the other way, from a stencil back to its type within the library.
        assertEquals(BASIC + ".text", manager.getShapeType(BASIC, "com.solmeno.stencil.text"));
    }

    @Test
    void unknownLibraryOrTypeIsNotFound() {
        LibraryManager manager = LibraryManager.getInstance();

        // The library resolves here but the type does not, so the missing part is index 1; with an
        // unknown library the miss is already at index 0.
        assertEquals(1, assertThrows(PathNotFoundException.class, () -> manager.createGraphic(BASIC, BASIC + ".nope")).getMissingIndex());
        assertEquals(0, assertThrows(PathNotFoundException.class, () -> manager.createGraphic("no.such.library", "1")).getMissingIndex());
        // hasGraphic reports the same miss as false instead of throwing.
        assertFalse(manager.hasGraphic("no.such.library", "1"));
    }

    /**
     * The type is passed as the assertion message, so a failure names the library entry it came
     * from.
     */
    private static void assertCreates(LibraryManager manager, String library, String type, Class<?> graphicClass, String shape) throws Exception {
        Graphic graphic = manager.createGraphic(library, type);
        assertEquals(graphicClass, graphic.getClass(), type);
        assertEquals(type, graphic.getProperties().getType());
        assertEquals(library, graphic.getProperties().getLibrary());
        assertEquals(shape, graphic.getProperties().getShape());
        assertFalse(graphic.getProperties().isCustomGraphic(), type);
    }
}
