/*
 * Read-only contract for a positioned, sized shape with its id, type, shape name, label and
 * styles, as passed to the mapping and node builders.
 */
package com.solmeno.transform.mermaid.dto;

import com.solmeno.transform.mermaid.utils.CssStylesUtils;

public interface BaseShapeDTO {
    Double getWidth();

    Double getHeight();

    Double getX();

    Double getY();

    String getType();

    String getShape();

    String getLabel();

    String getId();

    CssStylesUtils getCssStyles();
}
