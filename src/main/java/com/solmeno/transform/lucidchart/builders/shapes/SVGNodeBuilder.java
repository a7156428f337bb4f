/*
 * Builds a scene graphic node for an SVG shape by calling the inherited root-node builder with a
 * fixed shape identifier, then marking the node's graphic properties with a custom library name.
 */
package com.solmeno.transform.lucidchart.builders.shapes;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;

public class SVGNodeBuilder extends ShapeNodeBuilder {

    public static final String SVG_SHAPE_ID = "com.solmeno.shape.basic.basic_v1.default.svg";

    public SVGNodeBuilder(TextNodeBuilder textNodeBuilder) {
        super(textNodeBuilder);
    }

    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters params) {
        // The block id from the parameters becomes the node's identity.
        GraphicNode graphicNode = buildRootNode(params, SVG_SHAPE_ID, params.blockId, false);
        // Set after the root node is built, so the returned node carries this library value.
        graphicNode.getGraphic().getProperties().setLibrary("com.solmeno.custom");
        return graphicNode;
    }
}
