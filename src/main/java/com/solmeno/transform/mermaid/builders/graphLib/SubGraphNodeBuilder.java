/*
 * Builds one Mermaid subgraph (cluster) as a GroupNode whose children are the subgraph's nodes and
 * edges, positioned relative to the group. buildNode first runs addSubgraphNodes, which recurses
 * into nested subgraphs on this same instance. It then runs addSubgraphEdges, which connects lines
 * to nodes registered by name during the node pass, so the two must run in that order. The
 * instance maps gather leaf nodes and edges from every nesting level. adjustNodeOrder then lifts
 * each child's order above its parent's, and adjustEdgeOrder raises each edge to the order of its
 * higher end.
 */
package com.solmeno.transform.mermaid.builders.graphLib;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.builders.LineNodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilderFactory;
import com.solmeno.transform.mermaid.context.MermaidDiagramContext;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.EdgeValueDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidEdgeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.mermaid.dto.graphLib.NodeValueDTO;
import com.solmeno.transform.mermaid.dto.graphLib.SubGraphDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.mapping.shapes.ShapeMappingManager;
import com.solmeno.transform.mermaid.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubGraphNodeBuilder extends NodeBuilder {
    private static final Logger log = LoggerFactory.getLogger(SubGraphNodeBuilder.class);

    /**
     * Built leaf nodes and edges by name, filled by the add methods and read by the order passes;
     * as instance fields they span every nested level built through this builder.
     */
    private HashMap<String, GraphicNode> nodeNameMap = new HashMap<>();
    private HashMap<String, GraphicNode> edgeNameMap = new HashMap<>();
    static ShapeMappingManager shapeMappingManager = new ShapeMappingManager();

    private NodeBuilderFactory nodeBuilderFactory = new NodeBuilderFactory();

    /**
     * The Mermaid DTOs behind those nodes and edges, used to read parent ids and edge ends.
     */
    Map<String, MermaidNodeDTO> mermaidNameNodeMap = new HashMap<>();
    Map<String, MermaidEdgeDTO> mermaidNameEdgeMap = new HashMap<>();

    private void addSubgraphEdges(BaseShapeDTO node, GroupNode groupNode, int order, String diagramType) {
        SubGraphDTO subGraph = ((MermaidNodeDTO)node).getValue().getGraph();
        Map<String, EdgeValueDTO> edges = subGraph.getEdgeLabels();

        // The subgraph's own entry in its node map gives the origin that edge points are shifted
        // by.
        NodeValueDTO parentNode = subGraph.getNodes().get(node.getId());

        for (Map.Entry<String, EdgeValueDTO> entry : edges.entrySet()) {
            String edgeName = entry.getKey();
            EdgeValueDTO edgeValue = entry.getValue();
            MermaidEdgeDTO subgraphEdge = new MermaidEdgeDTO();
            subgraphEdge.setV(edgeValue.getStart());
            subgraphEdge.setW(edgeValue.getEnd());
            subgraphEdge.setName(edgeName);
            subgraphEdge.setValue(edgeValue);
            LineNodeBuilder lineNodeBuilder = new LineNodeBuilder();
            GraphicNode startConnectionNode = nodeNameMap.get(subgraphEdge.getV());
            GraphicNode endConnectionNode = nodeNameMap.get(subgraphEdge.getW());

            // Points are made relative to the subgraph origin, matching the child node positions;
            // for example, a point at x=310 in a subgraph at x=200 becomes 110.
            for (MermaidPointDTO Point : subgraphEdge.getPoints()) {
                Point.setX(Point.getX() - parentNode.getX());
                Point.setY(Point.getY() - parentNode.getY());
            }

            final GraphicNode addedEdgeNode = lineNodeBuilder.buildNode(startConnectionNode, endConnectionNode, subgraphEdge, diagramType, MermaidDiagramContext.getNextNodeOrder());
            if (addedEdgeNode != null) {
                // The order taken from the context is replaced by the group's order plus one.
                addedEdgeNode.setOrder(order+1);
                groupNode.getChildren().add(addedEdgeNode);
                addedEdgeNode.setParent(groupNode);
            }
            edgeNameMap.put(edgeName, addedEdgeNode);

            mermaidNameEdgeMap.put(edgeName, subgraphEdge);
        }
    }

    private void addSubgraphNodes(BaseShapeDTO baseNode, GroupNode groupNode, int order, String diagramType) throws IOException {
        GraphicNode retNode = null;
        MermaidNodeDTO subNode = (MermaidNodeDTO)baseNode;
        SubGraphDTO subGraph = subNode.getValue().getGraph();
        Map<String, NodeValueDTO> nodes = subGraph.getNodes();
        // The subgraph's own entry supplies the origin for child positions; an unset isGroup flag
        // on it is set to true before any child builder is chosen.
        NodeValueDTO parentNode = nodes.get(baseNode.getId());

        if (parentNode != null && parentNode.getIsGroup() == null) {
            parentNode.setIsGroup(true);
        }

        for (Map.Entry<String, NodeValueDTO> entry : nodes.entrySet()) {
            GroupNode subgraphGroupNode = null;
            String nodeName = entry.getKey();
            NodeValueDTO nodeValue = entry.getValue();
            MermaidNodeDTO subgraphNode = new MermaidNodeDTO();
            subgraphNode.setV(nodeName);
            subgraphNode.setValue(nodeValue);
            final Mapping mapping = shapeMappingManager.getShapeMapping(subgraphNode.getShape());
            NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(subgraphNode, mapping);

            // A nested subgraph recurses on this same instance, so its leaves land in the same
            // name maps. The recursive call places the inner group at its absolute position, and
            // the relative position set just below then overrides it; for example, an inner x of
            // 250 inside an outer x of 200 becomes 50.
            if (nodeBuilder instanceof SubGraphNodeBuilder) {
                subgraphGroupNode = new GroupNode();
                addSubgraphNodes(subgraphNode, subgraphGroupNode, MermaidDiagramContext.getNextNodeOrder(), diagramType);
                addSubgraphEdges(subgraphNode, subgraphGroupNode, MermaidDiagramContext.getNextNodeOrder(), diagramType);

                double posX = subgraphNode.getValue().getX() - parentNode.getX();
                double posY = subgraphNode.getValue().getY() - parentNode.getY();
                subgraphGroupNode.getTransform().setPosition(new Point(posX, posY, Unit.pixel));
                subgraphGroupNode.setParent(groupNode);
                groupNode.getChildren().add(subgraphGroupNode);

            } else {
                retNode = (GraphicNode) nodeBuilder.buildNode(subgraphNode, diagramType, mapping);
                // The subgraph's own entry takes the group's order so it sits with the group;
                // every other child gets a fresh order.
                if (subgraphNode.getId().equals(subNode.getId())) {
                    retNode.setOrder(order);
                } else {
                    retNode.setOrder(MermaidDiagramContext.getNextNodeOrder());
                }

                retNode.getTransform().setPosition(new Point(
                        subgraphNode.getX() - parentNode.getX(),
                        subgraphNode.getY() - parentNode.getY(), Unit.pixel));

                retNode.setParent(groupNode);
                groupNode.getChildren().add(retNode);
                // Registered by the built node's name for edge lookup and by Mermaid id for parent
                // lookup; adjustNodeOrder reads the second map by the node's name.
                nodeNameMap.put(retNode.getName(), retNode);
                mermaidNameNodeMap.put(subgraphNode.getId(), subgraphNode);
            }
        }

        // The group itself sits at the subgraph's absolute position; a nested caller replaces this
        // with a relative one.
        groupNode.getTransform().setPosition(new Point(subNode.getX(), subNode.getY(), Unit.pixel));
        groupNode.setOrder(order);
    }

    @Override public Node buildNode(BaseShapeDTO baseShapeDTO, String diagramType, Mapping nodeMapping)
            throws IOException {
        log.debug("building group/cluster node in " + diagramType);
        GroupNode groupNode = new GroupNode();
        addSubgraphNodes(baseShapeDTO, groupNode, MermaidDiagramContext.getNextNodeOrder(), diagramType);
        addSubgraphEdges(baseShapeDTO, groupNode, MermaidDiagramContext.getNextNodeOrder(), diagramType);

        // One visited map spans all nodes, so each parent chain is settled once.
        HashMap<String, Boolean> visited = new HashMap<>();
        for (Map.Entry<String, GraphicNode> entry : nodeNameMap.entrySet()) {
            adjustNodeOrder(entry.getValue(), visited);
        }

        adjustEdgeOrder();

        log.debug(LogUtils.createLog("built group/cluster node", groupNode));
        return groupNode;
    }

    /**
     * Walks up the parentId chain first so that a parent's order is final before its child is
     * compared, then raises the child to one above any parent it does not exceed. Example: with a
     * parent at 5, a child at 3 becomes 6 and a child at 8 keeps 8. A node with no parentId ends
     * the walk.
     */
    private void adjustNodeOrder(GraphicNode node, HashMap<String, Boolean> visited) {
        String parentId = mermaidNameNodeMap.get(node.getName()).getValue().getParentId();
        if (parentId == null) {
            visited.put(node.getName(), true);
            return;
        }
        if (visited.containsKey(node.getName())) {
            return;
        }
        adjustNodeOrder(nodeNameMap.get(parentId), visited);
        GraphicNode parentNode = nodeNameMap.get(parentId);
        if (node.getOrder() <= parentNode.getOrder()) {
            node.setOrder(parentNode.getOrder() + 1);
        }
        visited.put(node.getName(), true);
    }

    /**
     * Raises each edge to the larger order of its two ends; for example, ends at 4 and 7 lift an
     * edge at 5 to 7. Edges with an end missing from nodeNameMap are skipped.
     */
    private void adjustEdgeOrder() {
        for (Map.Entry<String, MermaidEdgeDTO> entry : mermaidNameEdgeMap.entrySet()) {
            GraphicNode startNode = nodeNameMap.get(entry.getValue().getStart());
            GraphicNode endNode = nodeNameMap.get(entry.getValue().getEnd());
            if (startNode == null || endNode == null) continue;
            int order = Math.max(startNode.getOrder(), endNode.getOrder());
            if (edgeNameMap.get(entry.getKey()).getOrder() < order) {
                edgeNameMap.get(entry.getKey()).setOrder(order);
            }
        }
    }
}
