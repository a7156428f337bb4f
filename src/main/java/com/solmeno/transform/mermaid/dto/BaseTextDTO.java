/*
 * Read-only contract for a text label's content, type, styling and size.
 */
package com.solmeno.transform.mermaid.dto;

public interface BaseTextDTO {
    String getLabel();
    String getLabelType();
    Object getLabelStyle();
    Object getStyle();
    Double getWidth();
    Double getHeight();
}
