/*
 * Collects nodes with optional drawing-order hints, then gives each node a dense order index from
 * 0 to n-1. Callers make all suggestOrder calls first and call assignOrder last. A node with no
 * hint takes its sort key from the hints given before it, so the order of the suggestOrder calls
 * matters.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderGenerator
{
    /**
     * Sort entry for one node: its explicit or inherited order first, then the node kind, then the
     * tie-breaker.
     */
    private class OrderedNode implements Comparable<OrderedNode>
    {
        private Node node;
        private int tieBreaker;
        private int order;

        private OrderedNode(final Node node, final Integer order, final int tieBreaker)
        {
            this.node = node;
            // A missing order reuses the last explicit order suggested (0 before any), and the
            // node is flagged as auto-ordered. Example: suggesting A with 5 and then B with none
            // makes B sort as 5.
            if (order == null)
            {
                this.order = previousOrder;
                node.setAutoOrder(true);
            }
            else
            {
                this.order = order;
                previousOrder = order;
            }
            this.tieBreaker = tieBreaker;
        }

        @Override
        public int compareTo(final OrderedNode o)
        {
            int result = order - o.order;

            // On equal order, nodes of the same kind fall back to the tie-breaker. In a mixed pair
            // a GroupNode sorts after the other node, and any other mixed pair puts this node
            // first.
            if (result == 0)
            {
                if ((node instanceof GroupNode && o.node instanceof GroupNode) ||
                    (node instanceof GraphicNode && o.node instanceof GraphicNode))
                {
                    result = tieBreaker - o.tieBreaker;
                }
                else if (node instanceof GroupNode)
                {
                    result = 1;
                }
                else
                {
                    result = -1;
                }
            }
            return result;
        }
    }

    private int previousOrder = 0;
    private List<OrderedNode> nodes = new ArrayList<OrderedNode>();

    public void suggestOrder(Node node, Integer order, int tieBreaker)
    {
        nodes.add(new OrderedNode(node, order, tieBreaker));
    }

    public void suggestOrder(Node node, Integer order)
    {
        // Uses the current list size, which is the suggestion's position, as the tie-breaker, so
        // equal orders keep insertion order.
        suggestOrder(node, order, nodes.size());
    }

    public void suggestOrder(Node node)
    {
        suggestOrder(node, null);
    }

    /**
     * Sorts the entries and writes each one's position as its order. Example: A(5), B(none), C(2),
     * all of one kind, give C 0, A 1 and B 2.
     */
    public void assignOrder()
    {
        Collections.sort(nodes);
        for (int i = 0; i < nodes.size(); ++i)
        {
            this.nodes.get(i).node.setOrder(i);
        }
    }
}
