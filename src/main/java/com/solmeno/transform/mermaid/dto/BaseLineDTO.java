/*
 * Read-only contract for a connecting line: its ends, labels, dash pattern, routing points and CSS
 * styles. It lets line-building code accept any DTO that implements it.
 */
package com.solmeno.transform.mermaid.dto;

import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;

import java.util.List;

public interface BaseLineDTO {
    String getType();

    String getStart();

    String getEnd();

    String getLabel();

    String getPattern();

    List<MermaidPointDTO> getPoints();

    String getStartLabel();

    String getEndLabel();

    CssStylesUtils getCssStyles();
}
