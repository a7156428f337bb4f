/*
 * Contract for nodes in a diagram scene graph: identity, ordering, naming, membership in a diagram
 * and a layer, parent and child links, and local and world transforms with bounds.
 */
package com.solmeno.transform.diagram.scene;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.Transform;

/**
 * Unknown JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public interface Node {
    void setId(String id);
    String getId();
    void setNoId();

    void setOrder(int order);
    int getOrder();

    void setAutoOrder(boolean autoOrder);
    boolean isAutoOrder();

    String getName();
    void setName(String name);

    Diagram getDiagram();
    void setDiagram(Diagram diagram);

    void setParent(Node parent);
    Node getParent();

    Transform getTransform();
    Transform getWorldTransform();

    NodeList<Node> getChildren();

    BoundingBox getBoundingBox();

    String getLayerId();
    void setLayerId(String layerId);
}
