/*
 * Picks a node builder from the cell's shape style value and builds the node with it. The lookup
 * map sends every name known to the shape mapping manager to the mapped builder, swimlane to a
 * swimlane builder and text to the given text builder. Any other shape name falls back to the
 * mapped builder.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.drawio.builders.shapes.MappedShapeNodeBuilder;
import com.solmeno.transform.drawio.builders.shapes.SwimlaneNodeBuilder;
import com.solmeno.transform.tools.IdUtils;

import java.util.HashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MasterShapeNodeBuilder extends NodeBuilder<GraphicNode> {

    private final static Logger logger = LoggerFactory.getLogger(MasterShapeNodeBuilder.class);

    private final MappedShapeNodeBuilder mappedShapeNodeBuilder;

    private final HashMap<String, NodeBuilder<GraphicNode>> shapeNameToBuilderMap;

    public MasterShapeNodeBuilder(TextNodeBuilder textBuilder) {
        this.mappedShapeNodeBuilder = new MappedShapeNodeBuilder(textBuilder);

        shapeNameToBuilderMap = new HashMap<>();
        Stream.of(this.mappedShapeNodeBuilder.getShapeMappingManager().getMappedShapeNames())
                .forEach(shapeName -> shapeNameToBuilderMap.put(shapeName, mappedShapeNodeBuilder));

        // These puts come after the mapped names, so swimlane and text replace any mapped entry
        // with the same name.
        shapeNameToBuilderMap.put("swimlane", new SwimlaneNodeBuilder(textBuilder));

        shapeNameToBuilderMap.put("text", textBuilder);
    }

    @Override
    public GraphicNode buildNode(Parameters parameters) {
        final String shape = parameters.styleMap.get("shape");

        final NodeBuilder<GraphicNode> builder = shapeNameToBuilderMap.getOrDefault(shape, mappedShapeNodeBuilder);

        // A null result is returned unchanged, and the text post-processing below runs only on a
        // built node.
        GraphicNode node = builder.buildNode(parameters);
        // A free text cell keeps its cell id (the label builder gives new ids), so edges to it connect,
        // and takes the basic text type, as a GON-imported standalone text has.
        if (node != null && "text".equals(shape)) {
            node.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));
            node.getGraphic().getProperties().setType("com.solmeno.shape.basic.basic_v1.default.text");
            node.getGraphic().getProperties().setLibrary("com.solmeno.shape.basic.basic_v1.default");
        }
        return node;
    }
}
