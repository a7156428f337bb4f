/*
 * Collects a diagram node's constraints for JSON: a general list of ConstraintType wrappers plus
 * separate start and end slots. addConstraintsDiagram wraps each constraint with its class name as
 * the type. The start and end accessors hide their wrappers, storing StartPositionConstraint and
 * EndPositionConstraint but keeping the ConstraintType inside. hasConstraints reports whether any
 * of the three holds something.
 */
package com.solmeno.transform.diagram.scene.constraint;

import java.util.ArrayList;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Constraints {

    private List<ConstraintType> constraints = new ArrayList<>();
    private ConstraintType startConstraint;
    private ConstraintType endConstraint;

    /**
     * Adds constraint with correctly set type for diagram json
     *
     * @param constraint to be added
     */
    public void addConstraintsDiagram(Constraint constraint) {
        // A null constraint throws NullPointerException at getClass.
        constraints.add(new ConstraintType(constraint.getClass().getSimpleName(), constraint));
    }

    public boolean hasConstraints() {
        // The slots are checked through the unwrapping getters, so a wrapper whose held constraint
        // reads back as null counts as empty.
        return (!constraints.isEmpty() || getEndConstraint() != null || getStartConstraint() != null);
    }

    /**
     * These hand-written accessors replace the Lombok ones for this field, so callers get the
     * position constraint itself rather than its wrapper.
     */
    public StartPositionConstraint getStartConstraint() {
        return startConstraint != null ? startConstraint.getStartPositionConstraint() : null;
    }

    public void setStartConstraint(StartPositionConstraint startConstraint) {
        if (this.startConstraint == null) {
            // The wrapper is created once and reused, so its type string comes from the first
            // call. Passing null on the first call throws NullPointerException at getClass.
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

}
