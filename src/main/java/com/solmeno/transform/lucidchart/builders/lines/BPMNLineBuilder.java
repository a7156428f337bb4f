/*
 * Turns line blocks whose two endpoint styles form a known pair into BPMN connectors. A static
 * table maps each ordered pair of styles (Endpoint1, Endpoint2) to a connector type id plus start
 * and end marker numbers. canHandle reports whether a block's styles match any row. buildNode lets
 * the inherited line building run, then overwrites the line's type, library and marker types from
 * the first matching row.
 */
package com.solmeno.transform.lucidchart.builders.lines;

import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.LineNodeBuilder;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;
import com.jayway.jsonpath.DocumentContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

public class BPMNLineBuilder extends LineNodeBuilder {

    /**
     * Each row is ((Endpoint1 style, Endpoint2 style), (connector type id, start marker, end
     * marker)). Matching is positional, so each direction needs its own row: ("Arrow","None")
     * yields start 2 and end 0, mirroring ("None","Arrow"). Rows are searched in insertion order
     * and the first match wins, so a later row with an already listed style pair would never be
     * used.
     */
    private static List<Pair<Pair<String, String>, Triple<String, Integer, Integer>>>
            LINEMAP = new ArrayList<>();
    static {
        LINEMAP.add(Pair.of(Pair.of("None","Arrow"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.normal_sequence_flow",0,2)));
        LINEMAP.add(Pair.of(Pair.of("Arrow","None"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.normal_sequence_flow",2,0)));

        LINEMAP.add(Pair.of(Pair.of("CircleOpen","Generalization"),Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.message_flow",15,4)));
        LINEMAP.add(Pair.of(Pair.of("Generalization","CircleOpen"),Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.message_flow",4,15)));

        LINEMAP.add(Pair.of(Pair.of("BPMN Default","Arrow"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.default_sequence_flow",16,2)));
        LINEMAP.add(Pair.of(Pair.of("Arrow","BPMN Default"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.default_sequence_flow",2,16)));

        LINEMAP.add(Pair.of(Pair.of("BPMN Conditional","Hollow Arrow"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.conditional_sequence_flow",5,2)));
        LINEMAP.add(Pair.of(Pair.of("Hollow Arrow","BPMN Conditional"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.conditional_sequence_flow",2,5)));
        LINEMAP.add(Pair.of(Pair.of("BPMN Conditional","Arrow"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.conditional_sequence_flow",5,2)));
        LINEMAP.add(Pair.of(Pair.of("Arrow","BPMN Conditional"), Triple.of("com.solmeno.shape.bpmn.bpmn_v1.connectors.conditional_sequence_flow",2,5)));
    }

    public BPMNLineBuilder(TextNodeBuilder textBuilder) {
        super(textBuilder);
    }

    /**
     * Compares both endpoint styles without regard to case. A style read as null matches no row,
     * because equalsIgnoreCase is false when only one side is null.
     */
    public static boolean canHandle(DocumentContext ctx) {
        return LINEMAP.stream().filter(
                l -> StringUtils.equalsIgnoreCase(ctx.read("$.Endpoint1.Style", String.class),
                        l.getLeft().getLeft()) &&
                        StringUtils.equalsIgnoreCase(ctx.read("$.Endpoint2.Style", String.class),
                                l.getLeft().getRight()))
                .map(m -> m.getRight()).findFirst().isPresent();
    }

    /**
     * Builds the line node and applies the BPMN connector type and end markers
     * matching the endpoint styles of the block.
     *
     * @param parameters
     * @return
     */
    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters parameters) {
        // The table only overrides properties of the graphic the superclass built, so a block with
        // no matching row is returned exactly as the superclass made it.
        GraphicNode node = super.buildNode(parameters);
        LINEMAP.stream().filter(
                l -> StringUtils.equalsIgnoreCase(parameters.jpBlock.read("$.Endpoint1.Style", String.class),
                            l.getLeft().getLeft()) &&
                     StringUtils.equalsIgnoreCase(parameters.jpBlock.read("$.Endpoint2.Style", String.class),
                        l.getLeft().getRight()))
            .map(m -> m.getRight()).findFirst().ifPresent(fl -> {
                // The graphic is cast to LineGraphic; any other graphic type would raise
                // ClassCastException here.
                LineGraphic lineGraphic = ((LineGraphic)node.getGraphic());
                lineGraphic.getProperties().setType(fl.getLeft());
                // The library is the type id without its last segment, as for mapped shapes.
                lineGraphic.getProperties().setLibrary(StringUtils.substringBeforeLast(fl.getLeft(), "."));
                // Marker numbers are stored as strings: the ("BPMN Default","Arrow") row sets
                // start type "16" and end type "2".
                lineGraphic.getStartGraphic().getProperties().setType(Integer.toString(fl.getMiddle()));
                lineGraphic.getEndGraphic().getProperties().setType(Integer.toString(fl.getRight()));
            });

        return node;
    }
}
