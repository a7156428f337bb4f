/*
 * Declares four vertical positions, including none, as constants with no fields or methods.
 */
package com.solmeno.transform.diagram;

public enum VerticalPosition {
    above, below, none, center
}
