/*
 * Routes a line block to the first registered line builder whose matcher accepts the block's JSON
 * path context, with LineNodeBuilder as the fallback; both builders get the same text label
 * builder.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.lines.BPMNLineBuilder;
import com.jayway.jsonpath.DocumentContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the first line builder whose matcher accepts the block,
 * falling back to the basic line builder.
 */
public class MasterLineNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger LOG = LoggerFactory.getLogger(MasterLineNodeBuilder.class);

    /**
     * Ordered matcher/builder pairs, with the BPMN pair registered in the constructor; the first
     * matcher that returns true wins.
     */
    private final List<Map.Entry<Function<DocumentContext, Boolean>, NodeBuilder<GraphicNode>>> lineBuilders = new ArrayList<>();

    private final LineNodeBuilder basicLineBuilder;

    public MasterLineNodeBuilder(TextLabelNodeBuilder textLabelBuilder) {
        basicLineBuilder = new LineNodeBuilder(textLabelBuilder);
        lineBuilders.add(new AbstractMap.SimpleEntry(
                (Function<DocumentContext, Boolean>) (json -> BPMNLineBuilder.canHandle(json)),
                (NodeBuilder) new BPMNLineBuilder(textLabelBuilder))
        );
    }


    @Override
    public GraphicNode buildNode(Parameters p) {
        final DocumentContext shapeBlock = p.jpBlock;
        // When no matcher accepts, findFirst is empty and orElse picks basicLineBuilder.
        NodeBuilder<GraphicNode> lineBuilder = this.lineBuilders.stream()
                .filter(e -> e.getKey().apply(shapeBlock))
                .map(e2 -> e2.getValue())
                .findFirst().orElse(basicLineBuilder);
        return lineBuilder.buildNode(p);
    }

}
