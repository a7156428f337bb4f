/*
 * Serializable holder for the SVG markup of one symbol; the buffer is kept and returned as given,
 * and is null until set.
 */
package com.solmeno.transform.svg;

import java.io.Serializable;

/**
 * Holds the SVG of one symbol definition.
 */
public class SymbolSVGObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private StringBuffer svg;

    public StringBuffer getSvg() {
        return svg;
    }

    public void setSvg(StringBuffer svg) {
        this.svg = svg;
    }
}
