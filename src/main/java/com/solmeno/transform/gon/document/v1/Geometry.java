package com.solmeno.transform.gon.document.v1;

/**
 * Marker interface for the geometry held by a GeometryType.
 *
 */
public interface Geometry {
}
