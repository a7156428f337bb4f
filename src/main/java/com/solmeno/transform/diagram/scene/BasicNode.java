/*
 * Shared base for scene nodes, holding identity, order, name, a local transform, a parent, child
 * nodes and a layer id. The owning Diagram keeps lookups keyed on node data. Setters that change
 * an id, name or diagram first remove the node from the lookup and re-add it afterwards. The
 * children list is bound to this node, so nodes added to it get this node as parent and receive
 * its diagram. Back-reference annotations keep the parent and diagram links out of Jackson
 * serialization cycles.
 */
package com.solmeno.transform.diagram.scene;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.tools.IdUtils;

public abstract class BasicNode implements Node {
    /**
     * Each node starts with an id from IdUtils.getNewUUID, so it can be looked up before any id is
     * set.
     */
    private String id = IdUtils.getNewUUID();
    private int order = 0;
    private String name;
    boolean autoOrder = false;
    @JsonBackReference
    private Node parent;
    private final Transform transform;
    @JsonManagedReference
    private final NodeList<Node> children = new NodeList<>(this);
    private String layerId;

    @JsonBackReference
    private Diagram diagram;
    BasicNode() {
        transform = new Transform();
    }

//region Ids and Naming
    public boolean isAutoOrder() {
        return autoOrder;
    }
    public void setAutoOrder(boolean autoOrder) {
        this.autoOrder = autoOrder;
    }

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }
    public void setOrder(int order) {
        this.order = order;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    /**
     * The identity check stops repeated propagation. The old diagram's lookup is cleared before
     * the switch, and the new diagram is pushed to the children before this node is registered.
     */
    public void setDiagram(Diagram diagram) {
        if (diagram == this.diagram) return;
        if (this.diagram != null) this.diagram.removeNodeLookup(this);
        this.diagram = diagram;
        children.setDiagram(diagram);
        if (this.diagram != null) this.diagram.addNodeLookup(this);
    }

    /**
     * The node is removed from the lookup and not re-added, so it leaves the diagram's index while
     * staying attached.
     */
    public void setNoId() {
        if (diagram != null) {
            diagram.removeNodeLookup(this);
        }
        this.id = null;
    }

    /**
     * The lookup entry is removed before the id changes, so the diagram can find it under the old
     * id; it is then re-added under the new id.
     */
    public void setId(final String id) {
        if (diagram != null) {
            diagram.removeNodeLookup(this);
            this.id = id;
            diagram.addNodeLookup(this);
        } else {
            this.id = id;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Same remove, change, re-add order as setId, because the lookup also depends on the name.
     */
    public void setName(String name) {
        if (diagram != null) {
            diagram.removeNodeLookup(this);
            this.name = name;
            diagram.addNodeLookup(this);
        } else {
            this.name = name;
        }
    }
//endregion

//region Transform
    public Transform getWorldTransform() {
        if (getParent() != null) {
            Transform parentWorldTransform = getParent().getWorldTransform();
            return parentWorldTransform.dot(getTransform());
        }

        final Transform transform = new Transform();
        transform.set(getTransform());
        return transform;
    }

    public Transform getTransform() {
        return transform;
    }
//endregion

//region Parent Child Hierarchy
    public void setParent(Node parent) {
        this.parent = parent;
    }

    public Node getParent() {
        return parent;
    }

    public NodeList<Node> getChildren() {
        return children;
    }
//endregion

//region Layers
    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }
//endregion

}
