/*
 * Chooses a builder from the block flags in the order group, line, text cell, then shape. It
 * builds the node and stamps it with the fixed page layer id and the block's order from JsonUtils.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.scene.Node;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects the top level builder for a block: group, line, text cell or shape.
 */
public class MasterNodeBuilder extends NodeBuilder<Node> {

    private static final Logger LOG = LoggerFactory.getLogger(MasterNodeBuilder.class);


    /**
     * The builders are static, so every MasterNodeBuilder instance shares them, and the shape and
     * line masters share one text label builder.
     */
    private static final TextCellNodeBuilder textCellBuilder = new TextCellNodeBuilder();

    private static final TextLabelNodeBuilder textLabelBuilder = new TextLabelNodeBuilder();

    private static final NullNodeBuilder nullBuilder = new NullNodeBuilder();

    private static final GroupNodeBuilder groupBuilder = new GroupNodeBuilder();

    private static final MasterShapeNodeBuilder shapeBuilder = new MasterShapeNodeBuilder(textLabelBuilder);

    private static final MasterLineNodeBuilder masterLineBuilder = new MasterLineNodeBuilder(textLabelBuilder);

    @Override
    public Node buildNode(Parameters p) {
        JsonObject block = p.block;
        NodeBuilder<?> builder = nullBuilder;
        if (p.isGroup) {
            builder = groupBuilder;
        } else if (p.isLine) {
            builder = masterLineBuilder;
        } else if (p.isTextCell) {
            builder = textCellBuilder;
        } else {
            builder = shapeBuilder;
        }

        Node node = builder.buildNode(p);

        // Every node lands on the fixed page layer, not on the layers that
        // LucidchartBuilderV1.getLayers builds from groups.
        node.setLayerId(LucidchartBuilderV1.FIXED_PAGE_LAYER_ID);
        node.setOrder(JsonUtils.getOrder(block));
        return node;
    }

}
