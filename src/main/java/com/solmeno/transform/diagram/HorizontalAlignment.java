package com.solmeno.transform.diagram;

/**
 * Horizontal alignment modes, from the plain edges to the justified variants.
 */
public enum HorizontalAlignment {
  left,
  right,
  center,
  ratio,
  justified,
  forcedJustified
}
