package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.NullGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.tools.IdUtils;

// A NodeBuilder implementation that handles null nodes;
// used for misc. nodes that should not be rendered in Solmeno.
public class NullNodeBuilder extends NodeBuilder<GraphicNode> {
    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters parameters) {
        // Library and type are cleared, so the node has no shape identity. The id still follows
        // the cell id when getIdOrNewUUID keeps it.
        GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));
        NullGraphic graphic = new NullGraphic();
        GraphicProperties properties = graphic.getProperties();
        properties.setLibrary(null);
        properties.setType(null);
        graphic.setNode(node);
        node.setGraphic(graphic);

        return node;
    }
}
