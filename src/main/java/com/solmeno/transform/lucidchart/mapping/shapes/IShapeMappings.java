/*
 * Gives access to a default and a rounded shape mapping.
 */
package com.solmeno.transform.lucidchart.mapping.shapes;

public interface IShapeMappings {
	
	public IShapeMapping getDefault();
	public IShapeMapping getRounded();

}
