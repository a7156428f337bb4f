/*
 * Turns a Mermaid graph-layout JSON into a diagram: buildGraphModel maps the JSON onto
 * MermaidGraphLibDTO, and buildDiagram walks its nodes first and its edges second. Each node goes
 * through a shape mapping and a builder from the factory, and leaf nodes that belong to a group
 * are folded into GroupNodes kept in a map that lasts for one buildDiagram call. Edges come after
 * all nodes because their ends are looked up by name in the node list already built. Before an
 * edge is built, adjustEdgePoints may trim its points and reroute an end to that end's parent
 * group.
 */
package com.solmeno.transform.mermaid.builders.graphLib;

import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.builders.DiagramBuilder;
import com.solmeno.transform.mermaid.builders.LineNodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilder;
import com.solmeno.transform.mermaid.builders.NodeBuilderFactory;
import com.solmeno.transform.mermaid.context.MermaidDiagramContext;
import com.solmeno.transform.mermaid.dto.GraphDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidEdgeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidGraphLibDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.mapping.shapes.ShapeMappingManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MermaidGraphLibDiagramBuilder extends DiagramBuilder {

  private static final Logger log = LoggerFactory.getLogger(MermaidGraphLibDiagramBuilder.class);

  /**
   * One factory and one mapping manager per builder instance, used for every node built through
   * buildDiagram.
   */
  NodeBuilderFactory nodeBuilderFactory = new NodeBuilderFactory();
  ShapeMappingManager shapeMappingManager = new ShapeMappingManager();

  @Override
  public GraphDTO buildGraphModel(JsonObject jsonObject) {

    // Any parse failure is logged with its message and rethrown unchanged, so callers still see
    // the original exception.
    try {
      Gson gson = new Gson();
      return gson.fromJson(jsonObject, MermaidGraphLibDTO.class);
    } catch (Exception e) {
      log.error("Incompatible mermaid graph to POJO exception: " + e.getMessage());
      throw e;
    }
  }

  /**
   * A node flagged isGroup becomes the first child of a new GroupNode, registered under the node's
   * name. A node with a parentId joins that group only if the group was registered earlier in the
   * node list. In both cases the group is returned instead of the node, and the caller adds
   * whatever is returned unless it is already in the diagram.
   */
  private Node prepareNode(Node graphicNode, MermaidNodeDTO mermaidNodeDTO, HashMap<String, GroupNode> allGroupNodes) {
    if (mermaidNodeDTO.getValue().getIsGroup() != null && mermaidNodeDTO.getValue().getIsGroup()) {
      final GroupNode groupNode = new GroupNode();
      graphicNode.setParent(groupNode);
      groupNode.getChildren().add(graphicNode);

      allGroupNodes.put(graphicNode.getName(), groupNode);

      return groupNode;
    } else if(mermaidNodeDTO.getValue().getParentId() != null) {
      GroupNode groupNode = allGroupNodes.get(mermaidNodeDTO.getValue().getParentId());

      if (groupNode != null) {
        graphicNode.setParent(groupNode);
        groupNode.getChildren().add(graphicNode);
        return groupNode;
      }
    }

    return graphicNode;
  }

  @Override
  public Diagram buildDiagram(GraphDTO diagramDto) throws IOException {

    Map<String, MermaidNodeDTO> mermaidNameNodeMap = new HashMap<>();
    HashMap<String, GroupNode> groupNodes = new HashMap<>();

    // The cast assumes the DTO came from buildGraphModel; any other GraphDTO subtype fails here
    // with ClassCastException.
    MermaidGraphLibDTO diagramGraph = (MermaidGraphLibDTO) diagramDto;
    Diagram diagram = createDefaultDiagram();
    String diagramType = diagramGraph.getDiagramType();

    log.info("converting mermaid shapes to solmeno nodes and then adding to solmeno diagram object");
    List<MermaidNodeDTO> mermaidNodeDTOS = diagramGraph.getNodes();

    if ( mermaidNodeDTOS != null && !mermaidNodeDTOS.isEmpty()) {
      for (MermaidNodeDTO mermaidNodeDTO : mermaidNodeDTOS) {
        Mapping mapping = shapeMappingManager.getShapeMapping(mermaidNodeDTO.getShape());
        NodeBuilder nodeBuilder = nodeBuilderFactory.getBuilder(mermaidNodeDTO, mapping);
        log.debug(String.format("builder type: %s fetched for mermaid shape %s", nodeBuilder.getClass(), mermaidNodeDTO.getShape()));
        Node graphicNode = nodeBuilder.buildNode(mermaidNodeDTO, diagramType, mapping);
        if (graphicNode != null) {

          // A GroupNode comes from a builder that already assembled a whole subgraph, so it skips
          // prepareNode and goes straight to the diagram root.
          if (graphicNode instanceof GroupNode) {
            diagram.getNodes().add(graphicNode);
          } else {
            Node node = prepareNode(graphicNode, mermaidNodeDTO, groupNodes);
            // When several members share one group, prepareNode returns the same GroupNode each
            // time, and the contains check keeps that group from being listed twice; a node
            // returned as itself is always added.
            if (node == graphicNode || !diagram.getNodes().contains(node))
              diagram.getNodes().add(node);
          }

          // The order is set on the built node, not on any group prepareNode returned, and a
          // positive order set by the builder is kept.
          if (graphicNode.getOrder() <= 0)
            graphicNode.setOrder(MermaidDiagramContext.getNextNodeOrder());
          // Keyed by Mermaid id so that edges can read each end's parent id and geometry; nodes
          // whose builder returned null are left out, so their edges get no point adjustment.
          mermaidNameNodeMap.put(mermaidNodeDTO.getId(), mermaidNodeDTO);
        }
      }
      log.info(mermaidNodeDTOS.size() + " Mermaid nodes added to diagram object");
    }

    log.debug("converting mermaid edges to solmeno edge nodes and adding to diagram object");

   List<MermaidEdgeDTO> edges = diagramGraph.getEdges();

   // Mermaid edges
   if (edges != null && !edges.isEmpty()) {
     for (MermaidEdgeDTO edge : edges) {
       // An end that is not a known node gets a null parent id, which later sends the edge to the
       // diagram root.
       String fromNodeParentId = mermaidNameNodeMap.containsKey(edge.getV()) ? mermaidNameNodeMap.get(edge.getV()).getValue().getParentId() : null;
       String toNodeParentId = mermaidNameNodeMap.containsKey(edge.getW()) ? mermaidNameNodeMap.get(edge.getW()).getValue().getParentId() : null;
       // Points are adjusted only when both ends were built as nodes, and this may rewrite v or w
       // to a parent group id, so from and to are read afterwards.
       if (mermaidNameNodeMap.containsKey(edge.getV()) && mermaidNameNodeMap.containsKey(edge.getW()))
         adjustEdgePoints(edge, mermaidNameNodeMap, fromNodeParentId, toNodeParentId);

       // A missing v or w falls back to the start or end held in the edge value.
       final String from = edge.getV() == null ? edge.getValue().getStart() : edge.getV();
       final String to = edge.getW() == null ? edge.getValue().getEnd() : edge.getW();

       LineNodeBuilder lineNodeBuilder = new LineNodeBuilder();
       // Ends are resolved by name against the diagram built above, which is why every node must
       // be added before any edge.
       GraphicNode fromNode = diagram.getGraphicNodeByName(from);
       GraphicNode toNode = diagram.getGraphicNodeByName(to);

       GraphicNode lineGraphicNode = lineNodeBuilder.buildNode(fromNode, toNode, edge, diagramType, MermaidDiagramContext.getNextNodeOrder());
        if (lineGraphicNode != null) {

          // An edge whose ends share a registered group is placed inside that group and not at
          // the diagram root. All other edges go to the root.
          if (fromNodeParentId != null && fromNodeParentId.equals(toNodeParentId) && groupNodes.containsKey(fromNodeParentId)) {
            final GroupNode groupNode = groupNodes.get(fromNodeParentId);
            lineGraphicNode.setParent(groupNode);
            groupNode.getChildren().add(lineGraphicNode);
          } else {
            diagram.getNodes().add(lineGraphicNode);
          }
        }
      }
      log.info(edges.size() + " Mermaid edges added to diagram object");
    }
    return diagram;
  }

  /**
   * An end counts as a group when isGroup is true or, if isGroup is null, when clusterNode is
   * true. If either end is a group the points are reversed. Then each end's parent, when it is a
   * known node, removes the points that lie inside its box.
   */
  private static void adjustEdgePoints(MermaidEdgeDTO edge, Map<String, MermaidNodeDTO> mermaidNameNodeMap, String
      fromNodeParentId, String toNodeParentId) {

    Boolean isStartNodeGroup = mermaidNameNodeMap.get(edge.getV()).getValue().getIsGroup();
    Boolean isStartNodeCluster = mermaidNameNodeMap.get(edge.getV()).getValue().getClusterNode();
    boolean edgeStartIsGroup = isStartNodeGroup != null ? isStartNodeGroup : isStartNodeCluster != null ? isStartNodeCluster:false;

    Boolean isEndNodeGroup = mermaidNameNodeMap.get(edge.getW()).getValue().getIsGroup();
    Boolean isEndNodeCluster = mermaidNameNodeMap.get(edge.getW()).getValue().getClusterNode();
    boolean edgeEndIsGroup = isEndNodeGroup != null ? isEndNodeGroup : isEndNodeCluster != null ? isEndNodeCluster:false;

    MermaidNodeDTO startParentNode = mermaidNameNodeMap.get(fromNodeParentId);
    MermaidNodeDTO endParentNode = mermaidNameNodeMap.get(toNodeParentId);
    List<MermaidPointDTO> reducedPoints = null;

    // Only edges whose v and w are not both equal to their start and end are touched; an edge
    // still attached to its own endpoints keeps its points.
    if (!(edge.getV().equals(edge.getStart()) && edge.getW().equals(edge.getEnd())) &&
        !(edge.getW().equals(edge.getEnd()) && edge.getV().equals(edge.getStart())) &&
        !(edge.getV().equals(edge.getStart()) && edge.getW().equals(edge.getEnd()))){
      if (edgeStartIsGroup || edgeEndIsGroup){
        Collections.reverse(edge.getPoints());
      }
      if (startParentNode != null) {
        reducedPoints = checkIfPointPositionWithinBounds(startParentNode, edge.getPoints());
        // If every point lies inside the parent's box, the edge keeps its route and its end
        // instead of being left with no points.
        if (reducedPoints.isEmpty() == false) {
          edge.getValue().setPoints(reducedPoints);
          edge.setV(fromNodeParentId);
        }
      }
      if (endParentNode != null) {
        // The end-side check runs on the edge's current points, after any reversal and start-side
        // change.
        reducedPoints = checkIfPointPositionWithinBounds(endParentNode, edge.getPoints());
        if (reducedPoints.isEmpty() == false) {
          edge.getValue().setPoints(reducedPoints);
          edge.setW(toNodeParentId);
        }
      }
    }
    log.debug("Adjusted edge points and connections for ambiguous connection nodes");
  }

  /**
   * Treats x and y as the node's centre, so the box spans half the width and half the height on
   * each side, and returns the points not strictly inside it; a point on the border counts as
   * outside. Example: x=100 and width=40 give 80 to 120, so with y inside the box a point at x=80
   * is kept and one at x=90 is dropped.
   */
  private static List<MermaidPointDTO> checkIfPointPositionWithinBounds(MermaidNodeDTO node, List<MermaidPointDTO> points) {
    double startX = node.getX()- node.getWidth()/2.0;
    double startY = node.getY()- node.getHeight()/2.0;
    double endX = startX + node.getWidth();
    double endY = startY + node.getHeight();
    List<MermaidPointDTO> pointsOutsideBounds = new ArrayList<>();
    for (MermaidPointDTO point: points) {
      if (!(point.getX() > startX && point.getX() < endX && point.getY() > startY && point.getY() < endY)) {
        pointsOutsideBounds.add(point);
      }
    }
    return pointsOutsideBounds;
  }
}
