/*
 * Builds an image shape. The url under Properties.ImageFillProps is put into the shared style map
 * under the "image" key, then the inherited buildRootNode creates the node with a fixed basic
 * image type id, a null second id and the image flag set.
 */
package com.solmeno.transform.lucidchart.builders.shapes;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;
import com.google.gson.JsonObject;

public class ImageNodeBuilder extends ShapeNodeBuilder {

    public ImageNodeBuilder(TextNodeBuilder textBuilder) {
        super(textBuilder);
    }

    @Override
    public GraphicNode buildNode(final NodeBuilder.Parameters parameters) {
        final JsonObject imageFillProps = parameters.block.getAsJsonObject(
                "Properties").getAsJsonObject("ImageFillProps");
        parameters.styleMap.put("image", imageFillProps.get("url").getAsString());
        final GraphicNode node = buildRootNode(parameters,
                "com.solmeno.shape.basic.basic_v1.default.image", null, true);
        return node;
    }
}
