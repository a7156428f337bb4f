/*
 * Turns a drawio cell into an SVG graphic node. It builds the root node from the cell's "image"
 * style, marks it with the custom library, then looks up the shape mappings for the cell's "shape"
 * style value. It applies either the rounded or the default mapping to the node, depending on the
 * "rounded" style.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.drawio.builders.shapes.MappedShapeNodeBuilder;
import com.solmeno.transform.drawio.mapping.shapes.IShapeMapping;
import com.solmeno.transform.drawio.mapping.shapes.IShapeMappings;
import com.solmeno.transform.drawio.mapping.shapes.ShapeMappingManager;
import com.solmeno.transform.drawio.styles.StyleUtils;

import java.util.Map;

/*
    A GraphicNodeBuilder used to transform DrawIO shapes
    into a Solmeno SVG Shape structure.
 */
    public class SVGNodeBuilder extends MappedShapeNodeBuilder {

        public SVGNodeBuilder(TextNodeBuilder textBuilder) {
            super(textBuilder);
        }

        final private ShapeMappingManager shapeMappingManager = new ShapeMappingManager();

        @Override
        public GraphicNode buildNode(final Parameters parameters) {

            //Get key from styleMap
            String key = parameters.styleMap.get("shape");

            final Map<String, String> styleMap = parameters.styleMap;

            boolean isRounded = StyleUtils.styleStringToBoolean(styleMap.get("rounded"), false);

            GraphicNode node = buildRootNode(parameters, "com.solmeno.shape.basic.basic_v1.default.svg", parameters.styleMap.get("image"), false);

            node.getGraphic().getProperties().setLibrary("com.solmeno.custom");


            IShapeMappings shapeMappings = shapeMappingManager.getShapeMappings(key);

            // "rounded" falls back to false when the style lacks it, so only a cell whose style
            // sets rounded to a true value gets the rounded mapping.
            IShapeMapping mapping = (isRounded ? shapeMappings.getRounded() : shapeMappings.getDefault());

            applyMapping(parameters, mapping, node, node);

            return node;
        }

    }
