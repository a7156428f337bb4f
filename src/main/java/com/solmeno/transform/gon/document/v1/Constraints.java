/*
 * Holds a list of wrapped constraints plus optional start and end position constraints; the list
 * maps under the name constraints for both XML and JSON. Plain constraints go through
 * addConstraints, which wraps each one with its simple class name as the type. The start and end
 * slots are wrapped on first set and unwrapped on read.
 */
package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;

@Data
@XmlType(name="Constraints")
@XmlAccessorType(XmlAccessType.FIELD)
public class Constraints {

    @XmlElement(name="constraints")
    @JsonProperty(value="constraints")
    private List<ConstraintType> constraintTypes = new ArrayList<ConstraintType>();

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ConstraintType startConstraint;

    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ConstraintType endConstraint;


    /**
     * A null constraint throws NullPointerException at getClass.
     */
    public void addConstraints(final Constraint constraint) {
        constraintTypes.add(new ConstraintType(constraint.getClass().getSimpleName(), constraint));
    }

    /**
     * Returns null when no start constraint has ever been set.
     */
    public StartPositionConstraint getStartConstraint() {
        return startConstraint != null ? startConstraint.getStartPositionConstraint() : null;
    }

    public void setStartConstraint(StartPositionConstraint startConstraint) {
        // The wrapper is created only on the first call, and a null argument then throws at
        // getClass. Later calls reuse the wrapper and only swap the inner constraint, keeping the
        // type name from the first call.
        if (this.startConstraint == null) {
            this.startConstraint = new ConstraintType(startConstraint.getClass().getSimpleName(), startConstraint);
        }
        this.startConstraint.setStartPositionConstraint(startConstraint);
    }

    public EndPositionConstraint getEndConstraint() {
        return endConstraint != null ? endConstraint.getEndPositionConstraint() : null;
    }

    public void setEndConstraint(EndPositionConstraint endConstraint) {
        if (this.endConstraint == null) {
            this.endConstraint = new ConstraintType(endConstraint.getClass().getSimpleName(), endConstraint);
        }
        this.endConstraint.setEndPositionConstraint(endConstraint);
    }

    /**
     * This JSON name matches the field's, so an incoming constraints array binds through this
     * setter and replaces the initial empty list.
     */
    @JsonProperty(value = "constraints")
    public void setConstraintTypes(List<ConstraintType> constraintTypes) {
        this.constraintTypes = constraintTypes;
    }

    public List<ConstraintType> getConstraintTypes() {
        return constraintTypes;
    }
}
