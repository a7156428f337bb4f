package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import lombok.Data;

/**
 * Start of a fragment section (else/and/option), as mermaid pushes {y, height}.
 */
@Data
public class SectionDTO {
    private Double y;
    private Double height;
}
