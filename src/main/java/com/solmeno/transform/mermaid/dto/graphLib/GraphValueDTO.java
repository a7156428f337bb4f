/*
 * Graph-wide layout settings read from JSON: direction, node and rank spacing, margins and overall
 * size.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

@Data
public class GraphValueDTO {

    @SerializedName("rankdir")
    private String rankDir;

    @SerializedName("nodesep")
    private Double nodeSep;

    @SerializedName("ranksep")
    private Double rankSep;

    private Double marginx;

    private Double marginy;

    private Double width;

    private Double height;
}
