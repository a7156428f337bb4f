/*
 * Declares three vertical alignments, top, middle and bottom, as bare enum constants.
 */
package com.solmeno.transform.diagram;

public enum VerticalAlignment
{
	top,middle,bottom
}
