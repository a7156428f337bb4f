package com.solmeno.transform.mermaid.dto.graphLib;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The graphlib edge label: mermaid's edge data plus dagre's points and, for labelled edges, the
 * label box.
 */
@Data
public class EdgeValueDTO {
    private String id;
    private String start;
    private String end;
    private String type;
    private String label;
    private String labelType;
    private String labelpos;
    private String thickness;
    private String pattern;
    private String arrowTypeStart;
    private String arrowTypeEnd;
    private String arrowhead;
    private String classes;
    private String startLabelLeft;
    private String startLabelRight;
    private String endLabelLeft;
    private String endLabelRight;
    /**
     * Flowcharts send a list of CSS strings, class diagrams a single string.
     */
    private Object style;
    private Object labelStyle;
    private List<String> cssCompiledStyles = new ArrayList<>();
    private List<MermaidPointDTO> points = new ArrayList<>();
    private Double minlen;
    private Double x;
    private Double y;
    private Double width;
    private Double height;
}
