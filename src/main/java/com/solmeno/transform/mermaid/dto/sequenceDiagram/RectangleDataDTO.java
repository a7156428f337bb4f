package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * This class holds data for creating various shapes
 * Keeping this generic enough to create various shapes
 * Note - Fields in this class may be either null or have a default value for various shapes.
 */
@Data
public class RectangleDataDTO {
    private Double rx;
    private String anchor;
    private Double ry;
    private Double x;
    private Double width;
    private String name;
    private Double y;
    private String fill;
    private String stroke;
    private String jsonMemberClass;
    private Double height;
    /**
     * The JSON key "class" is a Java keyword, so Gson maps it onto klass through this annotation.
     */
    @SerializedName("class")
    private String klass;
}
