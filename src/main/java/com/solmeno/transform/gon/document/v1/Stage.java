/*
 * Settings for a document's canvas: background, size, grid, guide and print options, theme and
 * style maps, the top-level nodes in objects, and the layers. Lombok's @Data generates the
 * accessors, equals, hashCode and toString. Because getLayers is written out by hand, Lombok does
 * not generate it. Defaults give a white background, a 5000 by 5000 size and autoFit turned on.
 */
package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.solmeno.transform.adapter.UUIDToIntegerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import lombok.Data;

@XmlType(name = "Stage")
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class Stage {

    @XmlAttribute
    private String background = "#FFFFFF";

    @XmlAttribute
    private int width = 5000;

    @XmlAttribute
    private int height = 5000;

    /**
     * Has no attribute or element annotation, so field access maps it as an element, converted on
     * the way in and out by UUIDToIntegerAdapter.
     */
    @XmlJavaTypeAdapter(UUIDToIntegerAdapter.class)
    private Integer nodeIndex;

    @XmlAttribute
    private boolean autoFit = true;

    @XmlAttribute
    private boolean exportBorder;

    @XmlAttribute
    private boolean gridOn;

    @XmlAttribute
    private boolean snapToGrid;

    @XmlAttribute
    private boolean drawingGuidesOn;

    @XmlAttribute
    private boolean pageBreaksOn;

    @XmlAttribute
    private boolean printGridOn;

    @XmlAttribute
    private String printPaper;

    @XmlAttribute
    private boolean printShrinkToFit;

    @XmlAttribute
    private boolean printPortrait;

    @XmlAttribute
    private Integer maxWidth;

    @XmlAttribute
    private Integer maxHeight;

    @XmlAttribute
    private Map<String, Object> themeData;

    @XmlAttribute
    private Map<String, Object> imageCache;

    @XmlAttribute
    private String viewportType;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, Object> fitBB;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, Object> printModel;

    /**
     * Starts as an empty list, so a new stage holds no nodes and never a null list until something
     * replaces it.
     */
    @XmlElement
    private List<Node> objects = new ArrayList<>();

    @XmlAttribute
    private List<Layer> layers;

    @XmlElement
    private Map<String, Object> shapeStyles;

    @XmlElement
    private Map<String, Object> lineStyles;

    @XmlElement
    private Map<String, Object> textStyles;

    /**
     * The first call stores a new empty list in the field, so later calls and any caller that adds
     * layers share that same list.
     */
    public List<Layer> getLayers() {
        if (this.layers == null) {
            this.layers = new ArrayList<>();
        }
        return this.layers;
    }
}
