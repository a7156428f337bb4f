package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * A line end that is to be attached to a node once every node of the diagram exists.
 */
public class Connection {

    /** Which end of the line is attached; the names are those written in GXML. */
    public enum Type {
        start,
        end
    }

    private final Type type;
    private final String lineId;
    private final GraphicNode node;

    public Connection(Type type, String lineId, GraphicNode node) {
        this.type = type;
        this.lineId = lineId;
        this.node = node;
    }

    /**
     * Attaches the end of the line with the id lineId to the node.
     *
     * @throws InvalidConnectionException if the diagram has no line with that id.
     */
    public void connect(Diagram diagram) throws InvalidConnectionException {
        GraphicNode lineNode = diagram.getGraphicNodeById(lineId);
        if (lineNode == null || !(lineNode.getGraphic() instanceof LineGraphic)) {
            throw new InvalidConnectionException("No line with the id " + lineId + " to connect to", node);
        }
        LineGraphic line = (LineGraphic) lineNode.getGraphic();
        if (type == Type.start) {
            line.setStartConnectionNode(node);
        } else {
            line.setEndConnectionNode(node);
        }
    }
}
