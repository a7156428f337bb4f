/*
 * Common base for parsed diagrams, carrying only the diagram type; Lombok @Data generates its
 * accessors.
 */
package com.solmeno.transform.mermaid.dto;

import lombok.Data;

@Data
public class GraphDTO {
    private String diagramType;
}
