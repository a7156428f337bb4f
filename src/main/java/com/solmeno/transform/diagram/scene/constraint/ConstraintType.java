/*
 * Wraps one Constraint together with a type string for diagram JSON. The constraint field itself
 * is hidden from Jackson and is published instead through one property per concrete kind, such as
 * WidthConstraint or PositionConstraint. Each getter passes the stored constraint and its target
 * class to GenericUtils.getCorrectInstanceOrNull. Because of NON_NULL inclusion, any property that
 * comes back null is left out of the output. Every setter writes the same constraint field, so
 * reading JSON fills it from whichever typed key is present. Constraints builds these wrappers
 * with the all-args constructor, in the order type then constraint.
 */
package com.solmeno.transform.diagram.scene.constraint;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.solmeno.transform.utils.GenericUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConstraintType {

    /**
     * Constraints fills this with the simple class name of the held constraint, for example
     * "MinWidthConstraint".
     */
    private String type;

    /**
     * This is excluded so the JSON does not repeat the constraint as an untyped object next to its
     * typed key.
     */
    @JsonIgnore
    private Constraint constraint;

    @JsonProperty("ConstWidthConstraint")
    public ConstWidthConstraint getConstWidthConstraint() {
        // This getter and its siblings only read the field, so serializing never changes the
        // wrapper.
        return GenericUtils.getCorrectInstanceOrNull(constraint, ConstWidthConstraint.class);
    }

    @JsonProperty("ConstWidthConstraint")
    public void setConstWidthConstraint(ConstWidthConstraint constWidthConstraint) {
        // The setters replace only the constraint field and leave type as it was. Calling
        // setWidthConstraint after setHeightConstraint therefore discards the height constraint
        // while keeping the old type string.
        this.constraint = constWidthConstraint;
    }

    @JsonProperty("ConstHeightConstraint")
    public ConstHeightConstraint getConstHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, ConstHeightConstraint.class);
    }

    @JsonProperty("ConstHeightConstraint")
    public void setConstHeightConstraint(ConstHeightConstraint constHeightConstraint) {
        this.constraint = constHeightConstraint;
    }

    @JsonProperty("WidthConstraint")
    public WidthConstraint getWidthConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, WidthConstraint.class);
    }

    @JsonProperty("WidthConstraint")
    public void setWidthConstraint(WidthConstraint widthConstraint) {
        this.constraint = widthConstraint;
    }

    @JsonProperty("HeightConstraint")
    public HeightConstraint getHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, HeightConstraint.class);
    }

    @JsonProperty("HeightConstraint")
    public void setHeightConstraint(HeightConstraint heightConstraint) {
        this.constraint = heightConstraint;
    }

    @JsonProperty("MinWidthConstraint")
    public MinWidthConstraint getMinWidthConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, MinWidthConstraint.class);
    }

    @JsonProperty("MinWidthConstraint")
    public void setMinWidthConstraint(MinWidthConstraint minWidthConstraint) {
        this.constraint = minWidthConstraint;
    }

    @JsonProperty("MinHeightConstraint")
    public MinHeightConstraint getMinHeightConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, MinHeightConstraint.class);
    }

    @JsonProperty("MinHeightConstraint")
    public void setMinHeightConstraint(MinHeightConstraint minHeightConstraint) {
        this.constraint = minHeightConstraint;
    }

    @JsonProperty("PositionConstraint")
    public PositionConstraint getPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, PositionConstraint.class);
    }

    @JsonProperty("PositionConstraint")
    public void setPositionConstraint(PositionConstraint positionConstraint) {
        // A null argument clears the stored constraint, whichever kind it held before.
        this.constraint = positionConstraint;
    }

    @JsonProperty("StartPositionConstraint")
    public StartPositionConstraint getStartPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, StartPositionConstraint.class);
    }

    @JsonProperty("StartPositionConstraint")
    public void setStartPositionConstraint(StartPositionConstraint startPositionConstraint) {
        this.constraint = startPositionConstraint;
    }

    @JsonProperty("EndPositionConstraint")
    public EndPositionConstraint getEndPositionConstraint() {
        return GenericUtils.getCorrectInstanceOrNull(constraint, EndPositionConstraint.class);
    }

    @JsonProperty("EndPositionConstraint")
    public void setEndPositionConstraint(EndPositionConstraint endPositionConstraint) {
        // If incoming JSON carries several typed keys, the one Jackson processes last decides the
        // stored constraint, because they all share one field.
        this.constraint = endPositionConstraint;
    }
}
