/*
 * Lombok data holder pairing an id with a Double magnitude. The Integer constructors convert with
 * doubleValue, so a null Integer throws NullPointerException, as does a null node.
 */
package com.solmeno.transform.gon.document.v1;

import lombok.Data;

@Data
public class ConstraintInfo {
    private String id;
    private Double magnitude;

    public ConstraintInfo() {
    }

    public ConstraintInfo(Node node, Double magnitude) {
        this.id = node.getId();
        this.magnitude = magnitude;
    }
    
    public ConstraintInfo(Node node, Integer magnitude) {
        this.id = node.getId();
        this.magnitude = magnitude.doubleValue();
    }


    public ConstraintInfo(final String id, final Integer punchOut) {
        this.id = id;
        this.magnitude = punchOut.doubleValue();
    }
}
