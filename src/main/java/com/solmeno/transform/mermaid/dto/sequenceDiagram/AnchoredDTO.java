/*
 * Gson-mapped holder of underscore-keyed group and parent lists; it declares no accessors.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnchoredDTO {
    @SerializedName("_groups")
    private List<List<Object>> groups;

    @SerializedName("_parents")
    private List<Object> parents;
}
