/*
 * Empty class with no fields or methods.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

public class PropertyDTO {
}
