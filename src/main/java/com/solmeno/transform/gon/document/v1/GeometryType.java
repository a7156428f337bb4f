/*
 * Wraps one geometry of several kinds behind a single field, so one node can carry a Shape,
 * Mindmap, Link, Line, Text or another geometry. Every setter writes the same geometry field.
 * Every getter passes that field and its own class to GenericUtils.getCorrectInstanceOrNull, so
 * serializers see one named property per kind rather than the raw field. Because the setters share
 * the field, the last one called wins: calling setShape and then setLink leaves only the Link
 * stored. The type attribute is kept separately and is never checked against the stored geometry
 * here.
 */
package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solmeno.transform.utils.GenericUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Wrapper holding a single geometry, either a Shape or one of the other geometry types,
 * exposed through one accessor per concrete type.
 *
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
public class GeometryType {

    /**
     * Free-form type label; nothing in this class sets it from the geometry or compares it with
     * the geometry.
     */
    @XmlAttribute
    private String type;

    /**
     * Single storage slot shared by all the typed accessors; it is hidden from JSON, so the
     * geometry appears only under a typed name such as Shape or Link.
     */
    @JsonIgnore
    private Geometry geometry;

    /**
     * Each getter hands the shared field and its own class to the helper, so what appears under
     * each property name depends on the class of the stored geometry.
     */
    @XmlElement(name = "Shape")
    @JsonProperty("Shape")
    public Shape getShape() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Shape.class);
    }
    /**
     * Replaces any geometry set before, whatever its kind; passing null empties the shared field.
     */
    @XmlElement(name = "Shape")
    @JsonProperty("Shape")
    public void setShape(Shape shape) {
        this.geometry = shape;
    }

    @XmlAttribute(name = "Mindmap")
    @JsonProperty("Mindmap")
    public Mindmap getMindmap() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Mindmap.class);
    }
    @XmlElement(name = "Mindmap")
    @JsonProperty("Mindmap")
    public void setMindmap(Mindmap mindmap) {
        this.geometry = mindmap;
    }

    @XmlAttribute(name = "ViewAction")
    @JsonProperty("ViewAction")
    public ViewAction getViewAction() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, ViewAction.class);
    }
    @XmlElement(name = "ViewAction")
    @JsonProperty("ViewAction")
    public void setViewAction(ViewAction viewAction) {
        this.geometry = viewAction;
    }

    @XmlAttribute(name = "PopupNote")
    @JsonProperty("PopupNote")
    public PopupNote getPopupNote() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, PopupNote.class);
    }
    @XmlAttribute(name = "PopupNote")
    @JsonProperty("PopupNote")
    public void setPopupNote(PopupNote popupNote) {
        this.geometry = popupNote;
    }

    @XmlElement(name = "Link")
    @JsonProperty("Link")
    public Link getLink() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Link.class);
    }
    @XmlElement(name = "Link")
    @JsonProperty("Link")
    public void setLink(Link link) {
        this.geometry = link;
    }

    @XmlAttribute(name = "Line")
    @JsonProperty("Line")
    public Line getLine() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Line.class);
    }
    @XmlAttribute(name = "Line")
    @JsonProperty("Line")
    public void setLine(Line line) {
        this.geometry = line;
    }

    @XmlAttribute(name = "Image")
    @JsonProperty("Image")
    public Image getImage() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Image.class);
    }
    @XmlAttribute(name = "Image")
    @JsonProperty("Image")
    public void setImage(Image image) {
        this.geometry = image;
    }

    @XmlElement(name = "Text")
    @JsonProperty("Text")
    public Text getText() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Text.class);
    }
    @XmlElement(name = "Text")
    @JsonProperty("Text")
    public void setText(Text text) {
        this.geometry = text;
    }

    @XmlAttribute(name = "Svg")
    @JsonProperty("Svg")
    public Svg getSvg() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Svg.class);
    }
    @XmlAttribute(name = "Svg")
    @JsonProperty("Svg")
    public void setSvg(Svg svg) {
        this.geometry = svg;
    }

    @XmlAttribute(name = "Chart")
    @JsonProperty("Chart")
    public Chart getChart() {
        return GenericUtils.getCorrectInstanceOrNull(geometry, Chart.class);
    }
    @XmlAttribute(name = "Chart")
    @JsonProperty("Chart")
    public void setChart(Chart chart) {
        this.geometry = chart;
    }

}
