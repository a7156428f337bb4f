/*
 * Gson-bound model of a serialized graph whose JSON keys carry a leading underscore; Lombok's
 * @Data generates accessors, equals, hashCode and toString. No field is derived from another, so
 * agreement between nodeCount, edgeCount and the map sizes rests on the JSON alone.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;

@Data
public class SubGraphDTO {
    @SerializedName("_isDirected")
    private Boolean isDirected;

    @SerializedName("_isCompound")
    private Boolean isCompound;

    @SerializedName("_isMultigraph")
    private Boolean isMultigraph;

    // keys are ids of nodes and values are the relative DTO for these nodes
    @SerializedName("_nodes")
    private Map<String, NodeValueDTO> nodes;

    /**
     * Every map field except nodes starts as an empty HashMap, so when Gson builds the object
     * through the no-argument constructor and the key is missing, the field stays empty rather
     * than null.
     */
    @SerializedName("_in")
    private Map<String, MermaidEdgeDTO> incomingEdges = new HashMap<>();

    @SerializedName("_out")
    private Map<String, MermaidEdgeDTO> outgoingEdges = new HashMap<>();

    @SerializedName("_label")
    private GraphValueDTO label;

    @SerializedName("_preds")
    private Map<String, HashMap<String, Integer>> predecessorNodes = new HashMap<>();

    @SerializedName("_sucs")
    private Map<String, HashMap<String, Integer>> successorNodes = new HashMap<>(); ;

    @SerializedName("_children")
    private Map<String, HashMap<String, Boolean>> children = new HashMap<>();

    @SerializedName("_parent")
    private Map<String, String> parent = new HashMap<>();

    @SerializedName("_edgeObjs")
    private Map<String, MermaidEdgeDTO> edgeObjects = new HashMap<>();

    @SerializedName("_edgeLabels")
    private Map<String, EdgeValueDTO> edgeLabels = new HashMap<>();

    @SerializedName("_nodeCount")
    private Integer nodeCount;

    @SerializedName("_edgeCount")
    private Integer edgeCount;
}
