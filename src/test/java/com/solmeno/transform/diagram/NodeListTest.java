/*
 * Builds a diagram with one group, inserts nodes at index 0 of the top-level list and of the
 * group's children, and checks the links set on insertion: the diagram back-reference, the parent,
 * and the lookups by id. Inserting at an index must do the same bookkeeping as a plain add.
 */
package com.solmeno.transform.diagram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;

import org.junit.jupiter.api.Test;

/**
 * A node inserted at an index (as the draw.io importer does for its conversion note) joins the
 * diagram and its parent just as an appended one does.
 */
class NodeListTest {

    @Test
    void nodeAddedAtAnIndexBelongsToTheDiagram() {
        Diagram diagram = new Diagram();
        GroupNode group = new GroupNode();
        group.setId("group");
        // The group is added first, so the later insert at 0 has an element to go before.
        diagram.getNodes().add(group);

        GraphicNode first = node("first");
        diagram.getNodes().add(0, first);
        GraphicNode child = node("child");
        group.getChildren().add(0, child);

        assertSame(first, diagram.getNodes().get(0));
        assertSame(diagram, first.getDiagram());
        assertSame(first, diagram.getNodeById("first"));

        assertSame(group, child.getParent());
        assertSame(diagram, child.getDiagram());
        assertSame(child, diagram.getGraphicNodeById("child"));
        // Only two top-level nodes: the child lives in the group's list, yet getGraphicNodeById
        // still finds it.
        assertEquals(2, diagram.getNodes().size());
    }

    private static GraphicNode node(String id) {
        GraphicNode node = new GraphicNode();
        node.setId(id);
        node.setGraphic(new ShapeGraphic());
        return node;
    }
}
