/*
 * Wraps one constraint of any kind together with a type name. It exposes that constraint through
 * one getter and setter pair per concrete constraint class, so JAXB and Jackson see a separately
 * named element or property for each kind. Every setter writes the same single constraint field,
 * so setting one kind replaces whatever kind was held before. Each getter passes the held
 * constraint and its own class to GenericUtils.getCorrectInstanceOrNull. Any property whose getter
 * returns null is left out of JSON output because of NON_NULL.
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

@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
@NoArgsConstructor
@AllArgsConstructor
public class ConstraintType {

    @XmlAttribute
    private String type;

    /**
     * Hidden from JSON, so the constraint is written and read only through the per-kind properties
     * below. The type field beside it records the simple class name when Constraints builds the
     * wrapper.
     */
    @JsonIgnore
    private Constraint constraint;

    /**
     * The getter and its matching setter carry the same XML and JSON name so that both directions
     * map to one property; renaming only one side splits them apart.
     */
    @XmlElement(name = "ConstWidthConstraint")
    @JsonProperty(value = "ConstWidthConstraint")
    public ConstWidthConstraint getConstWidthConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, ConstWidthConstraint.class);
    }

    /**
     * Reading a ConstWidthConstraint element or property lands here and overwrites any constraint
     * set earlier. An input carrying several kinds therefore keeps only the one read last.
     */
    @XmlElement(name = "ConstWidthConstraint")
    @JsonProperty(value = "ConstWidthConstraint")
    public void setConstWidthConstraint(final ConstWidthConstraint constWidthConstraint) { this.constraint = constWidthConstraint; }

    @XmlElement(name = "ConstHeightConstraint")
    @JsonProperty(value = "ConstHeightConstraint")
    public ConstHeightConstraint getConstHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, ConstHeightConstraint.class);
    }

    @XmlElement(name = "ConstHeightConstraint")
    @JsonProperty(value = "ConstHeightConstraint")
    public void setConstHeightConstraint(final ConstHeightConstraint constHeightConstraint) { this.constraint = constHeightConstraint; }

    @XmlElement(name = "WidthConstraint")
    @JsonProperty(value = "WidthConstraint")
    public WidthConstraint getWidthConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, WidthConstraint.class);
    }

    @XmlElement(name = "WidthConstraint")
    @JsonProperty(value = "WidthConstraint")
    public void setWidthConstraint(final WidthConstraint widthConstraint) { this.constraint = widthConstraint; }

    @XmlElement(name = "HeightConstraint")
    @JsonProperty(value = "HeightConstraint")
    public HeightConstraint getHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, HeightConstraint.class);
    }

    @XmlElement(name = "HeightConstraint")
    @JsonProperty(value = "HeightConstraint")
    public void setHeightConstraint(final HeightConstraint heightConstraint) { this.constraint = heightConstraint; }

    @XmlElement(name = "MinWidthConstraint")
    @JsonProperty(value = "MinWidthConstraint")
    public MinWidthConstraint getMinWidthConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, MinWidthConstraint.class);
    }

    @XmlElement(name = "MinWidthConstraint")
    @JsonProperty(value = "MinWidthConstraint")
    public void setMinWidthConstraint(final MinWidthConstraint minWidthConstraint) { this.constraint = minWidthConstraint; }
    
    @XmlElement(name = "MinHeightConstraint")
    @JsonProperty(value = "MinHeightConstraint")
    public MinHeightConstraint getMinHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, MinHeightConstraint.class);
    }

    @XmlElement(name = "MinHeightConstraint")
    @JsonProperty(value = "MinHeightConstraint")
    public void setMinHeightConstraint(final MinHeightConstraint minHeightConstraint) { this.constraint = minHeightConstraint; }

    @XmlElement(name = "PositionConstraint")
    @JsonProperty(value = "PositionConstraint")
    public PositionConstraint getPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, PositionConstraint.class);
    }

    @XmlElement(name = "PositionConstraint")
    @JsonProperty(value = "PositionConstraint")
    public void setPositionConstraint(final PositionConstraint positionConstraint) { this.constraint = positionConstraint; }

    @XmlElement(name = "StartPositionConstraint")
    @JsonProperty(value = "StartPositionConstraint")
    public StartPositionConstraint getStartPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, StartPositionConstraint.class);
    }

    @XmlElement(name = "StartPositionConstraint")
    @JsonProperty(value = "StartPositionConstraint")
    public void setStartPositionConstraint(final StartPositionConstraint startPositionConstraint) { this.constraint = startPositionConstraint; }

    @XmlElement(name = "EndPositionConstraint")
    @JsonProperty(value = "EndPositionConstraint")
    public EndPositionConstraint getEndPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, EndPositionConstraint.class);
    }

    /**
     * Like every other setter here, this replaces any previously held constraint of a different
     * kind, and it leaves the type name unchanged.
     */
    @XmlElement(name = "EndPositionConstraint")
    @JsonProperty(value = "EndPositionConstraint")
    public void setEndPositionConstraint(final EndPositionConstraint endPositionConstraint) { this.constraint = endPositionConstraint; }
}
