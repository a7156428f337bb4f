/*
 * Base class for builders that turn a shape DTO into a scene node. Subclasses implement buildNode
 * and call the shared static graphic helpers and setNodeStyle. getGraphic makes a stencil-backed
 * shape when the type id is a known stencil and otherwise asks the LibraryManager singleton.
 * initializeGraphic wraps getGraphic and turns gradients off. setNodeStyle merges mapping colours
 * into CSS styles before applying them to the node.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.mapping.shapes.Mapping;
import com.solmeno.transform.mermaid.mapping.shapes.NodeMapping;
import com.solmeno.transform.mermaid.mapping.shapes.StencilManager;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.LogUtils;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeBuilder {
    private static final Logger log = LoggerFactory.getLogger(NodeBuilder.class);

    public String diagramType;

    public abstract Node buildNode(BaseShapeDTO basicShapeDTO, String diagramType, Mapping mapping) throws IOException;

    /**
     * A tid found among the stencil ids becomes a generic mxgraph shape graphic whose shape is tid
     * and whose library is null, and uid is not used in that case. A PathNotFoundException from
     * the library lookup is logged and rethrown unchecked.
     */
    protected static Graphic getGraphic(String uid, String tid) {
        String[] stencilIds = StencilManager.getStencilIds();
        try {
            if (Arrays.asList(stencilIds).contains(tid)) {
                ShapeGraphic shapeGraphic = new ShapeGraphic();
                GraphicProperties graphicProperties = shapeGraphic.getProperties();
                graphicProperties.setType("com.solmeno.shape.basic.basic_v1.default.mxgraph");
                graphicProperties.setShape(tid);
                graphicProperties.setLibrary(null);
                return shapeGraphic;
            } else {
                return LibraryManager.getInstance().createGraphic(uid, tid);
            }
        } catch (PathNotFoundException e) {
            log.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }

    /**
     * Gradients are turned off only for ShapeGraphic results, and other graphics are returned as
     * they are.
     */
    protected static Graphic initializeGraphic(String uid, String tid) {
        Graphic graphic = getGraphic(uid, tid);
        if (graphic instanceof ShapeGraphic) {
            ShapeStyle style = ((ShapeGraphic)graphic).getStyle();
            style.setGradient(false);
        }
        return graphic;
    }



    // Method for generating the style
    protected void setNodeStyle(GraphicNode graphicNode, BaseShapeDTO baseShapeDTO, Mapping mapping, String diagramType) {
        // When the DTO has CSS styles, the mapping fill below is written into that same object.
        // Otherwise a fresh CssStylesUtils carries only the fill.
        CssStylesUtils cssStylesUtils = baseShapeDTO.getCssStyles() != null ? baseShapeDTO.getCssStyles() : new CssStylesUtils();
        log.debug(LogUtils.createLog("applying style to shape: " + baseShapeDTO.getShape(), graphicNode));
        if (mapping instanceof NodeMapping) {
            NodeMapping nodeMapping = (NodeMapping) mapping;
            // The mapping's fill overrides the shape colour before the styles are applied to the
            // node and its children.
            if (nodeMapping.getFill() != null) {
                cssStylesUtils.setShapeColor(nodeMapping.getFill());
            }
        }
        cssStylesUtils.applyStyleToShape(graphicNode, diagramType);
        log.debug(LogUtils.createLog("applied style to node and its children", graphicNode));
    }
}
