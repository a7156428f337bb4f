/*
 * Picks which NodeBuilder subclass builds a shape DTO, returning a new instance on each call.
 * getBuilder checks in order: cluster MermaidNodeDTOs first, then DynamicNodeMapping shape names
 * through getDynamicNodeBuilder, then "text" against everything else.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.mermaid.builders.classDiagram.ClassNodeBuilder;
import com.solmeno.transform.mermaid.builders.graphLib.SubGraphNodeBuilder;
import com.solmeno.transform.mermaid.builders.sequenceDiagram.ActorBuilder;
import com.solmeno.transform.mermaid.builders.sequenceDiagram.LoopBuilder;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.solmeno.transform.mermaid.mapping.shapes.DynamicNodeMapping;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.utils.NodeUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeBuilderFactory {

    private static final Logger log = LoggerFactory.getLogger(NodeBuilderFactory.class);

    /**
     * Shape names match case-sensitively. Class boxes, participants and actors, and the sequence
     * block kinds get their own builders, and any other dynamic shape falls back to
     * DynamicNodeBuilder.
     */
    private NodeBuilder getDynamicNodeBuilder(Mapping mapping) throws IOException {
        switch (mapping.getShapeName()) {
            case "class_box":
            case "classBox":
                return new ClassNodeBuilder();
            case "participant":
            case "actor": return new ActorBuilder();
            // Block
            case "Loop":
            case "Alt":
            case "Opt":
            case "Par":
            case "Critical Region":
            case "Break": return new LoopBuilder();
            default: return new DynamicNodeBuilder();
        }
    }

    /**
     * Cluster detection comes first. A MermaidNodeDTO that NodeUtils treats as a cluster always
     * gets a SubGraphNodeBuilder, even when its mapping is dynamic. Non-dynamic mappings become a
     * TextNodeBuilder only for the exact name "text".
     */
    public NodeBuilder getBuilder(BaseShapeDTO basicShapeDTO, Mapping mapping) throws IOException {
        // If node is sub graph node, return sub graph node builder.
        if (basicShapeDTO instanceof MermaidNodeDTO) {
            MermaidNodeDTO mermaidNodeDTO  = (MermaidNodeDTO) basicShapeDTO;
            if (NodeUtils.isClusterNode(mermaidNodeDTO)) {
                return new SubGraphNodeBuilder();
            }
        }
        if (mapping instanceof DynamicNodeMapping) {
            return getDynamicNodeBuilder(mapping);
        }
        switch (mapping.getShapeName()) {
            case "text": {return new TextNodeBuilder();}
            default: return new GraphicNodeBuilder();
        }
    }

}
