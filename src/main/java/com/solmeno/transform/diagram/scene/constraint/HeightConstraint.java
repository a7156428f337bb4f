/*
 * Describes a height rule: a min flag, a list of per-node ConstraintInfo entries, a minimum
 * height, a grow-parent flag and padding. Lombok generates accessors, and heightInfo starts as an
 * empty list.
 */
package com.solmeno.transform.diagram.scene.constraint;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@Getter
@Setter
public class HeightConstraint implements Constraint {

    private boolean isMin;
    private List<ConstraintInfo> heightInfo = new ArrayList<>();
    private double minHeight;
    private boolean growParent;
    private double padding;

}
