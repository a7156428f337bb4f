/*
 * Holds the data for one graph node: layout numbers, styling, cluster data and class-diagram
 * methods, members and annotations. Lombok @Data generates accessors, equals, hashCode and
 * toString, and Gson binds JSON keys to fields by name.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class NodeValueDTO {
    private String id;
    private String label;
    private String labelText;
    private String labelStyle;
    private Double padding;
    private String parentId;
    /**
     * Collections and clusterData start non-null, so a node from the no-arg constructor, or from
     * JSON without these keys, gets non-null defaults.
     */
    private List<String> cssCompiledStyles = new ArrayList<>();
    private List<String> cssStyles = new ArrayList<>();
    private String cssClasses;
    private String shape;
    private String domId;
    private Boolean isGroup;
    private String look;
    private Boolean clusterNode;
    private ClusterDataDTO clusterData = new ClusterDataDTO();
    private SubGraphDTO graph;
    private Double width;
    private Double height;
    private Double x;
    private Double y;
    private Double offsetX;
    private Double offsetY;
    private Double rx;
    private Double ry;

    /**
     * The JSON key "class" is bound here because class is a Java keyword.
     */
    @SerializedName("class")
    private String klass;

    private String style;
    private String tooltip;
    private String type;
    private List<ClassMethodDTO> methods = new ArrayList<>();
    private List<MemberDTO> members = new ArrayList<>();
    private List<String> annotations = new ArrayList<>();

    @SerializedName("styles")
    private List<String> styles = new ArrayList<>();
}
