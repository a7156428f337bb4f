/*
 * Holds five mutable values of one layer, set together by the constructor and changed one by one
 * through the setters; nothing here is computed, shared or checked.
 */
package com.solmeno.transform;

/**
 * A layer of a diagram page: the diagram keeps them by guid (Diagram.getLayers()).
 */
public class Layer {

    private String guid;
    private String name;
    /**
     * A primitive, so it can never be null; the constructor gives it its first value.
     */
    private boolean visible;
    private int order;
    private int nodeIndex;

    /**
     * Stores each argument as given, so a null guid or name and any order or node index, negative
     * included, are accepted.
     */
    public Layer(String guid, String name, boolean visible, int order, int nodeIndex) {
        this.guid = guid;
        this.name = name;
        this.visible = visible;
        this.order = order;
        this.nodeIndex = nodeIndex;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }
}
