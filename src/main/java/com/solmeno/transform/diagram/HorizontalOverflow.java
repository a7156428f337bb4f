package com.solmeno.transform.diagram;

/**
 * Horizontal overflow options: none, left, right or both.
 */
public enum HorizontalOverflow {
  none,
  left,
  right,
  both
}
