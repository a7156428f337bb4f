/*
 * Builds graphics by reflectively creating a fixed Graphic subclass and setting its shape to the
 * configured value.
 */
package com.solmeno.transform.diagram.library;

import com.solmeno.transform.diagram.graphic.Graphic;

public class StandardGraphicGenerator implements GraphicGenerator {
    private final Class<? extends Graphic> klass;
    private final String shape;

    public StandardGraphicGenerator(Class<? extends Graphic> klass, String shape) {
        this.klass = klass;
        this.shape = shape;
    }

    /**
     * The class needs an accessible no-argument constructor; failures to instantiate are rethrown
     * unchecked.
     */
    public Graphic generate() {
        try {
            Graphic graphic = (Graphic)klass.newInstance();
            graphic.getProperties().setShape(shape);
            return graphic;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }
}
