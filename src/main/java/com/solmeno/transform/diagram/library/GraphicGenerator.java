/*
 * Supplies a newly built Graphic on each call to generate.
 */
package com.solmeno.transform.diagram.library;

import com.solmeno.transform.diagram.graphic.Graphic;

public interface GraphicGenerator {
    public Graphic generate();
}
