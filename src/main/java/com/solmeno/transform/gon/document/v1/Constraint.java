package com.solmeno.transform.gon.document.v1;

/**
 * Common interface for all constraints.
 */
public interface Constraint {
}
