/*
 * Mapping variant that carries one shape resource string instead of the fixed tid and uid used by
 * NodeMapping.
 */
package com.solmeno.transform.mermaid.mapping.shapes;

public class DynamicNodeMapping extends Mapping{

    private String shapeResource;

    public DynamicNodeMapping(String shapeResource){
        this.shapeResource = shapeResource;
    }

    public String getShapeResource() {
        return shapeResource;
    }

    public void setShapeResource(String shapeResource) {
        this.shapeResource = shapeResource;
    }
}
