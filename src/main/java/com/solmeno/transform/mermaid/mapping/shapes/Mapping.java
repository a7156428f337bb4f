package com.solmeno.transform.mermaid.mapping.shapes;

/**
 * A mapping-table entry; shapeName is the Mermaid shape name (or stencil id) it was registered
 * under.
 */
public abstract class Mapping {

    private String shapeName;

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }
}
