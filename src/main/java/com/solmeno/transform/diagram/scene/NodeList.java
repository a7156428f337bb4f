/*
 * An ArrayList of nodes that attaches each inserted node to its owner. A list owned by a diagram
 * pushes that diagram onto added nodes, and a list owned by a node sets that node as their parent.
 * Insertion overrides set the diagram, then the parent, then store the node. setDiagram pushes a
 * changed diagram onto the nodes already held.
 */
package com.solmeno.transform.diagram.scene;

import com.solmeno.transform.diagram.Diagram;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Only the overridden add, set and addAll calls attach nodes; other mutators keep plain ArrayList
 * behaviour.
 */
public class NodeList<E extends Node> extends ArrayList<E> {
    private Diagram diagram;
    private Node parent;

    /**
     * Top-level list: added nodes get the diagram and a null parent.
     */
    public NodeList(Diagram diagram) {
        this.diagram = diagram;
        this.parent = null;
    }

    /**
     * Child list of a node; the diagram arrives later through setDiagram.
     */
    NodeList(Node parent) {
        this.diagram = null;
        this.parent = parent;
    }

    NodeList() {
        this.diagram = null;
        this.parent = null;
    }

    /**
     * Propagates only on change, and each node's setDiagram then cascades into its own children.
     */
    void setDiagram(Diagram diagram) {
        if (this.diagram != diagram) {
            this.diagram = diagram;
            setDiagramFor(this);
        }
    }

    /**
     * When the diagram is null nothing is pushed, so held nodes keep their current diagram.
     */
    private void setDiagramFor(Collection<? extends E> nodes) {
        if (diagram != null) {
            for (E node : nodes) {
                node.setDiagram(diagram);
            }
        }
    }

    private void setParentFor(Collection<? extends E> nodes) {
        for (E node : nodes) {
            node.setParent(parent);
        }
    }

    /**
     * Runs even when parent is null, which clears the node's parent in a top-level list.
     */
    private void setParentFor(Node node) {
        node.setParent(parent);
    }

    private void setDiagramFor(E node) {
        if (diagram != null) {
            node.setDiagram(diagram);
        }
    }

    @Override
    public boolean add(E node) {
        setDiagramFor(node);
        setParentFor(node);
        return super.add(node);
    }

    @Override
    public void add(int i, E node) {
        setDiagramFor(node);
        setParentFor(node);
        super.add(i, node);
    }

    @Override
    public E set(int i, E node) {
        setDiagramFor(node);
        setParentFor(node);
        return super.set(i, node);
    }

    @Override
    public boolean addAll(Collection<? extends E> nodes) {
        setDiagramFor(nodes);
        setParentFor(nodes);
        return super.addAll(nodes);
    }

    @Override
    public boolean addAll(int i, Collection<? extends E> nodes) {
        setDiagramFor(nodes);
        setParentFor(nodes);
        return super.addAll(i, nodes);
    }
}
