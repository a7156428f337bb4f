package com.solmeno.transform.mermaid.dto.graphLib;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A dagre layout point {"x":..,"y":..}; equal by value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MermaidPointDTO {
    private double x;
    private double y;
}
