package com.solmeno.transform.drawio.mxgraph;

/**
 * Coordinates are decimal strings. RelativeConnectionPoint fills them with fractions of the cell's
 * width and height.
 */
public interface IConnectionPoint {
    // relative position inside the source or target cell where line is pointing
    String getEntryX();

    String getEntryY();

    // relative position inside the target or source cell where line originated
    String getExitX();

    String getExitY();
}
