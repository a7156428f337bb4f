/*
 * Graph-wide flags, each false unless set; Gson reads the JSON key "multigraph" into multiGraph.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

@Data
public class OptionsDTO {
    private Boolean directed = false;

    @SerializedName("multigraph")
    private Boolean multiGraph = false;

    private Boolean compound = false;
}
