/*
 * Selects the shape builder for a non-line block by testing an ordered list of matchers against a
 * copy of the block. Six fixed matchers compare the block's Class, ignoring case, against SVG
 * path, user image, swimlane and pool classes; the rotated variants build a SwimlaneBuilder
 * flagged true. The matchers supplied by the mapped shape manager follow, and the mapped shape
 * builder is also the fallback. The chosen builder receives the original Parameters, not the copy.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.shapes.ImageNodeBuilder;
import com.solmeno.transform.lucidchart.builders.shapes.MappedShapeNodeBuilder;
import com.solmeno.transform.lucidchart.builders.shapes.SVGNodeBuilder;
import com.solmeno.transform.lucidchart.builders.shapes.SwimlaneBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Picks the first shape builder whose matcher accepts the block,
 * falling back to the mapped shape builder.
 */
public class MasterShapeNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger LOG = LoggerFactory.getLogger(MasterShapeNodeBuilder.class);

    private final MappedShapeNodeBuilder mappedShapeNodeBuilder;

    private final List<Map.Entry<Function<JsonObject, Boolean>, NodeBuilder<GraphicNode>>> shapeBuilders;

    public MasterShapeNodeBuilder(TextNodeBuilder textBuilder) {
        this.mappedShapeNodeBuilder = new MappedShapeNodeBuilder(textBuilder);
        this.shapeBuilders = new ArrayList<>();
        // Registration order is match order, so these fixed classes win over any mapped shape
        // matcher added later that accepts the same block.
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "SVGPathBlock2")),
                new SVGNodeBuilder(textBuilder))
        );
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "UserImage2Block")),
                new ImageNodeBuilder(textBuilder))
        );
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "AdvancedSwimLaneBlock")),
                new SwimlaneBuilder(textBuilder, false))
        );
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "AdvancedSwimLaneBlockRotated")),
                new SwimlaneBuilder(textBuilder, true))
        );
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "BPMNAdvancedPoolBlock")),
                new SwimlaneBuilder(textBuilder, false))
        );
        this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                (Function<JsonObject, Boolean>) (json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), "BPMNAdvancedPoolBlockRotated")),
                new SwimlaneBuilder(textBuilder, true))
        );

        // Matchers of the mapped shapes come last and all use the mapped shape builder.
        this.mappedShapeNodeBuilder.getShapeMappingManager().getMappedShapeNames().stream()
                .forEach(shapeMatcherFunc -> this.shapeBuilders.add(new AbstractMap.SimpleEntry(
                        shapeMatcherFunc,
                        this.mappedShapeNodeBuilder))
                );
    }

    @Override
    public GraphicNode buildNode(Parameters p) {
        // The block is deep-copied so that marking a group with Class "group" changes only what
        // the matchers see and leaves p.block as it was.
        JsonObject shapeBlock = p.block.deepCopy();
        // The Class string is kept only for the debug log.
        String shape = "";
        if (p.isGroup) {
            shapeBlock.add("Class", new JsonPrimitive("group"));
        } else if (p.block.has("Class")) {
            shape = p.block.get("Class").getAsString();
            LOG.debug("Class = {}", shape);
        }
        // Matchers run in list order and findFirst stops at the first one that returns true; with
        // no match, the mapped shape builder is used.
        NodeBuilder<GraphicNode> shapeBuilder =
                this.shapeBuilders.stream()
                        .filter(e -> e.getKey().apply(shapeBlock))
                        .map(e2 -> e2.getValue())
                        .findFirst().orElse(this.mappedShapeNodeBuilder);
        if(shapeBuilder == null) {
            LOG.error("ERROR: No builder for {}", p.block);
            System.exit(-1);
        }
        return shapeBuilder.buildNode(p);
    }

}
