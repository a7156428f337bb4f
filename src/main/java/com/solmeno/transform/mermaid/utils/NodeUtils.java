package com.solmeno.transform.mermaid.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.shape.Shape;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.gon.GonImportTransformer;
import com.solmeno.transform.gon.document.v1.SolmenoDocument;
import com.solmeno.transform.gon.document.v1.Node;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.tools.IdUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for Nodes.
 *
 */
public class NodeUtils {
    private static final Logger log = LoggerFactory.getLogger(NodeUtils.class);

    /**
     * This is the exclusive upper bound on the numeric ids rewritten in a copied shape, so only 0
     * to 9 get new UUIDs.
     */
    static final int MAX_NODES_IN_DYNAMIC_SHAPES = 10;

    /**
     * returns a graphic node from a selected shape (it does this by summarizing it into a Solmeno Diagram an make an
     * import operator).
     *
     * @param shape the selected shape
     * @return a graphic node from the passed shape
     */
    public static GraphicNode getGraphicNodeFromShape(Shape shape) {
        JaxbJsonMarshaller<Node> nodeMarshaller = new JaxbJsonMarshaller<>(Node.class);
        JaxbJsonMarshaller<SolmenoDocument> documentMarshaller = new JaxbJsonMarshaller<>(SolmenoDocument.class);
        ObjectMapper shapeMapper = new ObjectMapper();
        StringWriter shapeWriter = new StringWriter();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        SolmenoDocument gon = new SolmenoDocument();
        GonImportTransformer gonImportTransformer = new GonImportTransformer();

        try {

            // The shape's "copyObject" default is serialized to JSON so its ids can be rewritten
            // as text.
            shapeMapper.writeValue(shapeWriter, shape.getDefaults().get("copyObject"));
            String copyObjectString = shapeWriter.toString();
            // Replace each of the numeric IDs 0..9 in the copied shape with a fresh UUID
            String firstGraphicNodeId = IdUtils.getNewUUID();
            for (int i = 0; i < MAX_NODES_IN_DYNAMIC_SHAPES; i++) {
                String updatedNodeId;
                if (i == 0) {
                    // The first node keeps firstGraphicNodeId so it can be looked up after the import
                    updatedNodeId = firstGraphicNodeId;
                } else {
                    updatedNodeId = IdUtils.getNewUUID();
                }
                // Each id and every nodeId reference to it get the same UUID in one pass, which
                // keeps the links between copied nodes. For example, "id":3 becomes "id":"<uuid>".
                // The match is by prefix, so "id":1 also matches the start of "id":12, and copies
                // must not use numeric ids of 10 or more.
                copyObjectString = copyObjectString.replaceAll("\"id\":" + i, "\"id\":\"" + updatedNodeId + "\"");
                copyObjectString = copyObjectString.replaceAll("\"nodeId\":" + i, "\"nodeId\":\"" + updatedNodeId + "\"");
            }
            // The rewritten JSON is parsed back into a GON node and wrapped alone in a new
            // document. The GON importer then turns that document into the GraphicNode.
            Node gnode = nodeMarshaller.unmarshal(new ByteArrayInputStream(copyObjectString.getBytes()));
            gon.getStage().getObjects().add(gnode);
            documentMarshaller.marshal(gon, buffer);
            InputStream inputStream = new ByteArrayInputStream(buffer.toByteArray());
            Diagram diagram = gonImportTransformer.importDiagram(inputStream,
                    new TransformerOptions());

            return diagram.getGraphicNodeById(firstGraphicNodeId);
        } catch (Exception e) {
            // Any failure in serialization, parsing or import is logged and returns null, so
            // callers must handle null.
            log.error("Error while fetching/creating graphic node from shape library due to " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Detects if a mermaid node is a cluster (subgraph).
     * @param mermaidNodeDTO a mermaid node.
     * @return whether the node is a cluster.
     */
    public static boolean isClusterNode(MermaidNodeDTO mermaidNodeDTO) {
        // A null cluster flag counts as not a cluster.
        return (mermaidNodeDTO.getValue().getClusterNode() != null && mermaidNodeDTO.getValue().getClusterNode());
    }

    public static boolean isGroupNode(MermaidNodeDTO mermaidNodeDTO) {
        return mermaidNodeDTO.getValue().getIsGroup();
    }

    /**
     * Detects if a mermaid node is a subgraph.
     * @param mermaidNodeDTO a mermaid node.
     * @return whether the node is a subgraph.
     */
    public static boolean isSubgraphNode(MermaidNodeDTO mermaidNodeDTO) {
        // The group flag is read only when the node is not a cluster.
        return isClusterNode(mermaidNodeDTO) || isGroupNode(mermaidNodeDTO);
    }

    /**
     * Detects if a graphic node is a class node (box in a class diagram).
     * @param node a graphic node.
     * @return whether the node is a class node.
     */
    public static boolean isClassNode(GraphicNode node) {
        if (node == null) {
            return false;
        }
        // Membership is checked against a list, which currently holds only CLASS_TYPE.
        List<String> classNodeTypes = Arrays.asList(MermaidConstants.NodeGraphicTypes.CLASS_TYPE);
        // A missing graphic, or one that is not a ShapeGraphic, is not a class node.
        return node.getGraphic() != null && node.getGraphic() instanceof ShapeGraphic &&
                classNodeTypes.contains(node.getGraphic().getProperties().getType());
    }

    /**
     * Filter the passed points which are in the surroundings of a bounding box.
     * @param points a list of points.
     * @param boundingBox the bounding box.
     * @return a list of the filtered points.
     */
    public static List<MermaidPointDTO> filterPointsInsideBoundingBox(List<MermaidPointDTO> points,
                                                                      BoundingBox boundingBox) {
        List<MermaidPointDTO> pointsInsideBB = new ArrayList<>();
        // Points keep their input order, and an empty input gives an empty list.
        for (MermaidPointDTO point : points) {
            if (isPointInsideBoundingBox(point, boundingBox)) {
                pointsInsideBB.add(point);
            }
        }
        return pointsInsideBB;
    }

    /**
     * Detects if a point is in the surroundings of a bounding box.
     * @param point a point.
     * @param boundingBox a bounding box.
     * @return whether the point is in the surroundings of a bounding box.
     */
    public static boolean isPointInsideBoundingBox(MermaidPointDTO point, BoundingBox boundingBox) {
        Point bbMin = boundingBox.getMin();
        Point bbMax = boundingBox.getMax();

        // Bounds are strict, so points on the edge count as outside. With min (0,0) and max
        // (10,10), (5,5) is inside while (0,5) and (10,5) are not.
        return point.getX() > bbMin.getX().getValue() && point.getX() < bbMax.getX().getValue() &&
                point.getY() > bbMin.getY().getValue() && point.getY() < bbMax.getY().getValue();
    }
}
