/*
 * Empty marker type that lets ConstraintType and Constraints store any constraint kind in one
 * field.
 */
package com.solmeno.transform.diagram.scene.constraint;

public interface Constraint {
}
