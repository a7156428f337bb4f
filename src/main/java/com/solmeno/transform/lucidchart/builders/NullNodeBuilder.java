package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.NullGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.tools.IdUtils;

/**
 * Creates and returns a new NullGraphic node. The ID of this node is taken from the block,
 * or generated if the block has none.
 */
public class NullNodeBuilder extends NodeBuilder<GraphicNode> {

    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters parameters) {
        // The ID comes from blockId, or a new UUID when it has none.
        GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.blockId));

        NullGraphic graphic = new NullGraphic();
        GraphicProperties properties = graphic.getProperties();
        // The NullGraphic carries no library or type.
        properties.setLibrary(null);
        properties.setType(null);
        // Node and graphic reference each other, so both links are set.
        graphic.setNode(node);
        node.setGraphic(graphic);

        return node;
    }
}
