/*
 * Builds a shape node for a block from a shape mapping, taking the rounded or default variant as
 * the block requires. buildNode registers the mapping's library, derives rotation and flip scale
 * from the style map, and creates the root node. It then calls applyMapping, which adds
 * constraints, fill and line styling, the label, size, offset and rotation, recurses into child
 * mappings and ends with JEXL definitions. A link node is appended last. The addConstraint
 * overloads ignore null input and convert mapping constraint descriptions into scene constraints.
 * The position, width and height constraints refer to the node's parent, so they need a node that
 * has one.
 */
package com.solmeno.transform.lucidchart.builders.shapes;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.constraint.ConstHeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.ConstWidthConstraint;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.WidthConstraint;
import com.solmeno.transform.lucidchart.builders.JsonUtils;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;
import com.solmeno.transform.lucidchart.mapping.shapes.IShapeMapping;
import com.solmeno.transform.lucidchart.mapping.shapes.IShapeMappings;
import com.solmeno.transform.lucidchart.mapping.shapes.ShapeMappingManager;
import com.solmeno.transform.lucidchart.styles.StyleUtils;
import com.google.common.collect.Streams;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappedShapeNodeBuilder extends ShapeNodeBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(MappedShapeNodeBuilder.class);

    /**
     * Each builder instance owns its own mapping manager; the getter exposes it so the mappings
     * can be reached from outside.
     */
    private final ShapeMappingManager shapeMappingManager = new ShapeMappingManager();

    public MappedShapeNodeBuilder(TextNodeBuilder textBuilder) {
        super(textBuilder);
    }

    public ShapeMappingManager getShapeMappingManager() {
        return shapeMappingManager;
    }

    /**
     * Builds a shape or image node by looking up the mapping instance
     * for the block in the shape mappings.
     *
     * @param parameters
     * @return
     */
    @Override
    public GraphicNode buildNode(final NodeBuilder.Parameters parameters) {
        final Map<String, String> styleMap = parameters.styleMap;
        final String shapeText = JsonUtils.getShapeText(parameters.block);
        final String shapeName = parameters.getShapeName();
        final boolean isRounded = JsonUtils.isRounded(parameters.block);

        final IShapeMappings shapeMappings = shapeMappingManager.getShapeMappings(parameters.block);
        final IShapeMapping mapping = (isRounded) ? shapeMappings.getRounded() : shapeMappings.getDefault();

        final String libraryId = mapping.getLibraryId();
        // Null or blank library ids are not registered.
        if (StringUtils.isNotBlank(libraryId)) {
            parameters.addLibrary(libraryId);
        }

        // Rotation from the direction style (default "east") plus the mapping's own rotation.
        double graphicRotation = getGraphicRotation(styleMap, mapping);

        // Both style flips default to false. Each is XORed with the mapping's own flip: a mapping
        // already flipped horizontally plus flipH "true" cancel out, giving scale 1 on that axis.
        final boolean flipH = StyleUtils.styleStringToBoolean(styleMap.get("flipH"), false);
        final boolean flipV = StyleUtils.styleStringToBoolean(styleMap.get("flipV"), false);
        final double xScalar = ((mapping.getFlipH() ^ flipH) ? -1 : 1);
        final double yScalar = ((mapping.getFlipV() ^ flipV) ? -1 : 1);

        // When the graphic is turned to point north or south, the horizontal and vertical flips swap.
        final boolean is90Graphic = ( Math.abs(Math.abs(graphicRotation % 180.) - 90.) < 45 );
        // For a south-pointing graphic with only flipH set, x stays 1 and y becomes -1, because a
        // horizontal flip of a turned graphic is vertical in node space.
        final Point scalar = new Point(is90Graphic ? yScalar : xScalar, is90Graphic ? xScalar : yScalar, Unit.ratio);

        final GraphicNode node;
        // node and shapeNode are the same object; applyMapping takes both, and every call shown
        // here passes one object twice.
        final GraphicNode shapeNode = node = buildRootNode(parameters, mapping.getUid(), mapping.getTid(), mapping.isImage());
        shapeNode.getTransform().setScale(scalar);

        applyMapping(parameters, mapping, node, shapeNode);

        // The link node is added after applyMapping, so it follows the label and child shapes in
        // the children list.
        final GraphicNode linkNode = buildLinkNode(parameters);
        if (linkNode != null) {
            node.getChildren().add(linkNode);
        }

        return node;
    }

    /**
     * The direction adds 0 for east or any unknown value, -90 for north, -180 for west and +90 for
     * south, then adds the mapping's rotation: south with a mapping rotation of 45 gives 135.
     */
    private static double getGraphicRotation(Map<String, String> styleMap, IShapeMapping mapping) {
        double graphicRotation = 0.0;
        final String direction = StyleUtils.styleStringOrDefault(styleMap.get("direction"), "east");
        if ("north".equals(direction)) {
            graphicRotation -= 90.0;
        } else if ("west".equals(direction)) {
            graphicRotation -= 180.0;
        } else if ("south".equals(direction)) {
            graphicRotation += 90.0;
        }
        return graphicRotation + mapping.getRotation();
    }

    /**
     * Applies one mapping to a node and recurses for child mappings. Steps run in this order:
     * constraints, style (non-image only), label, bounding box and offset, rotation, children,
     * JEXL.
     */
    private void applyMapping(final NodeBuilder.Parameters parameters,
                              final IShapeMapping mapping,
                              final GraphicNode node,
                              final GraphicNode shapeNode) {

        // Each overload returns at once when the mapping has no constraint of that kind.
        addConstraint(shapeNode, mapping.getConstWidthConstraint());
        addConstraint(shapeNode, mapping.getConstHeightConstraint());
        addConstraint(shapeNode, mapping.getWidthConstraint());
        addConstraint(shapeNode, mapping.getHeightConstraint());
        addConstraint(parameters, shapeNode, mapping.getPositionConstraint());

        if (!mapping.isImage()) {

            final ShapeGraphic shapeGraphic = (ShapeGraphic) shapeNode.getGraphic();
            final ShapeStyle style = shapeGraphic.getStyle();

            // Properties is expected to hold FillColor, LineColor and LineWidth. Gson's get
            // returns null for a missing key, so calling isJsonPrimitive on a missing entry throws
            // NullPointerException.
            final JsonObject properties = parameters.block.getAsJsonObject("Properties");
            if (properties.get("FillColor").isJsonPrimitive()) {
                // Only the first 7 characters form the color. A non-null fill color in the mapping
                // replaces the block's color entirely.
                String fillColorStr = StringUtils.left(properties.get("FillColor").getAsString(), 7);
                //apply fill override
                fillColorStr = (mapping.getFillColor() != null) ? mapping.getFillColor() : fillColorStr;

                final Color fillColor = StyleUtils.styleStringToColor(fillColorStr, null, Color.WHITE);
                style.setForegroundColor(fillColor);

                // apply fill opacity (percent)
                String col = properties.get("FillColor").getAsString();
                // Opacity is a percentage, taken from the Opacity property or 100 when absent. A
                // color longer than 8 characters overrides it with its last two hex digits: "80"
                // gives 128 / 255 * 100 ≈ 50.2.
                double opacity = (properties.has("Opacity")) ? properties.get("Opacity").getAsDouble() : 100.0;
                if (col.length() > 8) {
                    opacity = (double) Integer.parseInt(StringUtils.right(col, 2), 16) / (double) 255 * (double) 100;
                }
                // The percentage is stored as a ratio, so 50.2 becomes 0.502.
                style.setOpacity(new UnitValue(opacity / 100, Unit.ratio));

            } else if (properties.get("FillColor").isJsonObject() && properties.getAsJsonObject("FillColor").has("cs")) {
                // Gradient fill: use the color stop with the highest position as the foreground color.
                style.setGradient(true);
                // Every stop position t is read and the largest taken. The color of the first stop
                // at that position becomes the foreground color. With no stops, max is empty and
                // only the gradient flag is set.
                JsonArray gcolIdx = parameters.jpBlock.read("$.Properties.FillColor.cs[*].t");
                Streams.stream(gcolIdx.iterator()).mapToDouble(i -> i.getAsDouble()).max() .
                    ifPresent(max -> {
                        JsonArray fillColorArr = parameters.jpBlock.read("$.Properties.FillColor.cs[?(@.t == "+max+")].c");
                        String fillColorStr = fillColorArr.get(0).getAsString();
                        fillColorStr = StringUtils.left(fillColorStr, 7);
                        final Color fillColor = StyleUtils.styleStringToColor(fillColorStr, null, Color.WHITE);
                        style.setForegroundColor(fillColor);
                    });
            }

            // The line color also uses the first 7 characters, and the lineColor null check guards
            // against the conversion yielding no color.
            if (properties.get("LineColor").isJsonPrimitive()) {
                final Color lineColor = StyleUtils.styleStringToColor(
                    StringUtils.left(properties.get("LineColor").getAsString(), 7), null, Color.BLACK);
                if (lineColor != null)
                    style.getLineStyle().setColor(lineColor);
            }

            if (properties.get("LineWidth").isJsonPrimitive()) {
                style.getLineStyle().setWidth(new UnitValue(properties.get("LineWidth").getAsInt(), Unit.pixel));
            }
        }
        // The label is added only when the mapping declares one and buildTextNode returns a node;
        // rotation and a width constraint are applied only if label properties exist.
        if (mapping.hasLabel()) {
            final GraphicNode textNode = buildTextNode(parameters, mapping.getLabelProperties(), node);
            if (textNode != null) {
                node.getChildren().add(textNode);

                final IShapeMapping.ILabelProperties labelProperties = mapping.getLabelProperties();
                if (labelProperties != null) {
                    final double rot = labelProperties.getRotation();
                    textNode.getTransform().setRotation(new UnitValue(rot, Unit.degree));
                    addConstraint(textNode, labelProperties.getWidthConstraint());
                }
            }
        }

        final JsonObject block = parameters.block;
        final double geometryWidth = JsonUtils.getGeometryValue(block, "w");
        final double geometryHeight = JsonUtils.getGeometryValue(block, "h");
        // A negative mapping size means the block geometry is used: a mapping width of -1 with
        // geometry w 120 gives width 120.
        final double width = (mapping.getWidth() >= 0) ? mapping.getWidth() : geometryWidth;
        final double height = (mapping.getHeight() >= 0) ? mapping.getHeight() : geometryHeight;
        final double x = mapping.getX();
        final double y = mapping.getY();

        final Point min = new Point(0.0D, 0.0D, Unit.pixel);
        final Point max = new Point(width, height, Unit.pixel);

        // The box spans from the origin to (width, height). The mapping's x and y are added to the
        // node's current position rather than replacing it.
        node.getBoundingBox().setMinMax(min, max);
        node.getTransform().setPosition(node.getTransform().getPosition().add(new Point(x, y, Unit.pixel)));

        // Uses the block's style map for children too, so each child gets the block's direction
        // plus its own mapping rotation.
        double rotation = getGraphicRotation(parameters.styleMap, mapping);
        node.getTransform().setRotation(new UnitValue(rotation, Unit.degree));

        for (final IShapeMapping childMapping : mapping.getChildMappings()) {
            // The child is added to shapeNode before its mapping is applied, and the constraint
            // builders in the recursive call read the child's getParent().
            final GraphicNode childNode = buildChildNode(parameters, childMapping.getUid(), childMapping.getTid());
            shapeNode.getChildren().add(childNode);
            applyMapping(parameters, childMapping, childNode, childNode);
        }

        // JEXL definitions run after size, rotation and children are in place.
        final IShapeMapping.IJEXLDefinitions jexlDefs = mapping.getJEXLDefinitions();
        if (jexlDefs != null) {
            applyJEXLDefinitions(jexlDefs, parameters, node, shapeNode, null);
        }
    }

    /**
     * Besides the constraint, any JEXL definitions attached to the position constraint are
     * applied, with this node passed as both node and shape node.
     */
    private static void addConstraint(final NodeBuilder.Parameters parameters,
                                      final GraphicNode node,
                                      final IShapeMapping.IPositionConstraint input) {
        if ((node == null) || (input == null)) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));

        final IShapeMapping.IJEXLDefinitions jexlDefs = input.getJEXLDefinitions();
        if (jexlDefs != null) {
            applyJEXLDefinitions(jexlDefs, parameters, node, node, null);
        }
    }

    private static void addConstraint(final GraphicNode node,
                                      final IShapeMapping.IConstWidthConstraint input) {
        if ((node == null) || (input == null)) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(input));
    }

    private static void addConstraint(final GraphicNode node,
                                      final IShapeMapping.IConstHeightConstraint input) {
        if ((node == null) || (input == null)) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(input));
    }

    private static void addConstraint(final GraphicNode node,
                                      final IShapeMapping.IWidthConstraint input) {
        if ((node == null) || (input == null)) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    private static void addConstraint(final GraphicNode node,
                                      final IShapeMapping.IHeightConstraint input) {
        if ((node == null) || (input == null)) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    private static PositionConstraint build(final GraphicNode node,
                                            final IShapeMapping.IPositionConstraint input) {

        final PositionConstraint constraint = new PositionConstraint();
        // Offsets and px/py are relative to the parent's id; a node without a parent throws
        // NullPointerException here.
        constraint.setNodeId(node.getParent().getId());
        constraint.setxOffset(input.getX());
        constraint.setyOffset(input.getY());
        constraint.setPx(input.getPx());
        constraint.setPy(input.getPy());

        return constraint;
    }

    private static ConstWidthConstraint build(final IShapeMapping.IConstWidthConstraint input) {

        final ConstWidthConstraint constraint = new ConstWidthConstraint();
        // The width is cast to int, which drops the fraction: 12.9 becomes 12. The height builder
        // below does the same.
        constraint.setWidth((int) input.getWidth());

        return constraint;
    }

    private static ConstHeightConstraint build(final IShapeMapping.IConstHeightConstraint input) {

        final ConstHeightConstraint constraint = new ConstHeightConstraint();
        constraint.setHeight((int) input.getHeight());

        return constraint;
    }

    private static WidthConstraint build(final GraphicNode node,
                                         final IShapeMapping.IWidthConstraint input) {

        final WidthConstraint constraint = new WidthConstraint();
        constraint.setMin(input.getMin());
        constraint.setGrowParent(input.getGrowParent());
        constraint.setPadding(input.getPadding());

        final List<ConstraintInfo> widthInfos = new ArrayList<>();
        // Each width info becomes a ConstraintInfo pointing at the node's parent with its
        // magnitude; no infos give an empty list.
        for (final IShapeMapping.IWidthConstraint.IWidthInfo widthInfo : input.getWidthInfos()) {
            widthInfos.add(new ConstraintInfo(node.getParent(), widthInfo.getMagnitude()));
        }
        constraint.setWidthInfo(widthInfos);

        return constraint;
    }

    private static HeightConstraint build(final GraphicNode node,
                                          final IShapeMapping.IHeightConstraint input) {

        final HeightConstraint constraint = new HeightConstraint();
        constraint.setMin(input.getMin());
        constraint.setGrowParent(input.getGrowParent());
        constraint.setPadding(input.getPadding());

        final List<ConstraintInfo> heightInfos = new ArrayList<>();
        // Height infos mirror the width case, each tied to the node's parent.
        for (final IShapeMapping.IHeightConstraint.IHeightInfo heightInfo : input.getHeightInfos()) {
            heightInfos.add(new ConstraintInfo(node.getParent(), heightInfo.getMagnitude()));
        }
        constraint.setHeightInfo(heightInfos);

        return constraint;
    }
}
