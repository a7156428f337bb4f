/*
 * Plain data holder for a cluster entry of a graph layout, with padding, styles, shape, label and
 * group flag. Lombok generates its accessors, equals and hashCode.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import lombok.Data;

import java.util.List;

@Data
public class ClusterDataDTO {
    private Integer padding;
    private List<String> cssCompiledStyles;
    private String shape;
    private String cssClasses;
    private String labelStyle;
    private String id;
    private String label;
    private Boolean isGroup;
    private String look;
}
