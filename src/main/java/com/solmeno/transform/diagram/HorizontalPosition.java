package com.solmeno.transform.diagram;

/**
 * Horizontal position choices: left, right or none.
 */
public enum HorizontalPosition {
  left,
  right,
  none
}
