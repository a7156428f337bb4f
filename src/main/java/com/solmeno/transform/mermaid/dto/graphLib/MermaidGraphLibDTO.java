package com.solmeno.transform.mermaid.dto.graphLib;

import com.solmeno.transform.mermaid.dto.GraphDTO;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * A graphlib json.write graph {options, nodes, edges, value} with the diagramType added.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class MermaidGraphLibDTO extends GraphDTO {
    private OptionsDTO options;
    private List<MermaidNodeDTO> nodes;
    private List<MermaidEdgeDTO> edges;
    private GraphValueDTO value;
}
