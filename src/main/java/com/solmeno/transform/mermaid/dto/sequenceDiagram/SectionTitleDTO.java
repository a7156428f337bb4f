package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import lombok.Data;

/**
 * The else/and/option message mermaid keeps as a section title.
 */
@Data
public class SectionTitleDTO {
    private String message;
    private Boolean wrap;
    private String from;
    private String to;
    private Double type;
}
