package com.solmeno.transform.svg;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * Builds the SVG of one object: appends the definitions it needs (recording their ids in the two
 * per-document lists) and then an open group for the object, which the caller closes.
 */
public interface ShapeBuilder {

    void run(ObjectSVGBean curObj, Attributes xmlAttributes, StringBuffer svgFragment, List<String> definedSymbols,
            List<String> definedColorFilters);
}
