/*
 * Pairs a node id with a Double magnitude, and width and height constraints keep lists of these
 * pairs. Lombok @Data generates the accessors, equals, hashCode and toString.
 */
package com.solmeno.transform.diagram.scene.constraint;

import com.solmeno.transform.diagram.scene.Node;
import lombok.Data;

@Data
public class ConstraintInfo {
    private String id;
    private Double magnitude;

    public ConstraintInfo() {
    }

    public ConstraintInfo(Node node, Double magnitude) {
        // A null node throws NullPointerException here before any field is set.
        this.id = node.getId();
        this.magnitude = magnitude;
    }

    public ConstraintInfo(Node node, Integer magnitude) {
        this.id = node.getId();
        // Integer magnitudes are widened to Double so that every constructor stores the same type,
        // for example 5 becomes 5.0. A null Integer throws NullPointerException.
        this.magnitude = magnitude.doubleValue();
    }

    public ConstraintInfo(String id, Integer magnitude) {
        this.id = id;
        this.magnitude = magnitude.doubleValue();
    }
}
