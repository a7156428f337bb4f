package com.solmeno.transform.mermaid.dto.graphLib;

import lombok.Data;

/**
 * A class method; parameters and returnType may be absent.
 */
@Data
public class ClassMethodDTO {
    private String id;
    private String visibility = "";
    private String parameters;
    private String returnType;
    private String memberType;
    private String classifier;
    private String text;
    private String cssStyle;
}
