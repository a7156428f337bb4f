/*
 * Declares an empty sequence-diagram link type with no fields or methods.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

public class LinkDTO {
}
