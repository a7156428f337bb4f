/*
 * Builds the scene node for one diagram cell. It reads the cell's style map, picks a shape mapping
 * for it and applies that mapping's rotation, flips, constraints, label, size and child shapes.
 * buildNode chooses the mapping key and the rounded or default variant, then builds the root node
 * and sets its transform. applyMapping then fills in the rest and calls itself for each child
 * mapping, and an optional link node is appended last. The shared Parameters object is changed
 * along the way: libraries are registered on it and its group-wrap flag may be set.
 */
package com.solmeno.transform.drawio.builders.shapes;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.graphic.LinkGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.constraint.ConstWidthConstraint;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.WidthConstraint;
import com.solmeno.transform.drawio.builders.HtmlBuilder;
import com.solmeno.transform.drawio.builders.NodeBuilder;
import com.solmeno.transform.drawio.builders.TextNodeBuilder;
import com.solmeno.transform.drawio.mapping.shapes.IShapeMapping;
import com.solmeno.transform.drawio.mapping.shapes.IShapeMappings;
import com.solmeno.transform.drawio.mapping.shapes.ShapeMappingManager;
import com.solmeno.transform.drawio.mapping.shapes.ShapeUniqueIdentifier;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.mxgraph.util.mxRectangle;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shape builder whose output depends on a mapping looked up by shape name, rather than on the
 * style map alone.
 */
public class MappedShapeNodeBuilder extends ShapeNodeBuilder {

    private static final Logger logger = LoggerFactory.getLogger(MappedShapeNodeBuilder.class);

    /**
     * A list of tids who don't need rotation logic.  We don't rotate these at all.
     */
    private static final List<String> rotationExclusionList = new ArrayList<>(
            Arrays.asList(
                    "doubleArrow.south",
                    "crossbar.south",
                    "com.solmeno.stencil.note.uml_v1"
            )
    );
    /**
     * Per-instance manager used for getShapeMappings; the unique-identifier lookups in buildNode
     * go through its static methods instead.
     */
    private final ShapeMappingManager shapeMappingManager = new ShapeMappingManager();

    public MappedShapeNodeBuilder(TextNodeBuilder textBuilder) {
        super(textBuilder);
    }

    public final ShapeMappingManager getShapeMappingManager() {
        return shapeMappingManager;
    }

    /**
     * Picks the mapping key, builds the root node, sets rotation, lock and flip scale on its
     * transform, applies the mapping and then appends any link node.
     */
    @Override
    public GraphicNode buildNode(final Parameters parameters) {
        // basic shape build: domain object --> GraphicNode
        // build default style info, as well as any other visual properties that are shape specific

        Map<String, String> styleMap = parameters.styleMap;

        // When the style has no shape entry, shapeName is null, no stencil id matches it, and the
        // mapping lookup below receives null as its key.
        final String shapeName = styleMap.get("shape");
        final boolean isRounded = StyleUtils.styleStringToBoolean(styleMap.get("rounded"), false);
        final boolean isLocked = StyleUtils.styleStringToBoolean(styleMap.get("locked"), false);
        // The key stays the plain shape name unless a registered unique identifier matches; if
        // several stencil ids match and resolve, the last one wins.
        String key = shapeName;

        ShapeUniqueIdentifier[] stencilIds = ShapeMappingManager.getUniqueIdentifierIds();
        for (final ShapeUniqueIdentifier stencilId : stencilIds) {
            // shapeId and the lib stencil match
            if (stencilId.getShapeId().equals(shapeName)) {
                // Collects the style's values for every identifier the stencil declares; a value
                // is null when the style lacks that key.
                Map<String, String> mapToVerify = new HashMap<>();
                for (final String identifier : stencilId.getUniqueIdentifier().keySet()) {
                    String value = styleMap.get(identifier);

                    // If both parameters supplied
                    if (styleMap.containsKey(identifier) && styleMap.containsKey("dy")) {
                        final double dy = Double.parseDouble(styleMap.get("dy"));
                        final double identifierValue = Double.parseDouble(value);

                        // Normalise the arrow notch to one of the mapped notch values
                        if ("mxgraph.arrows2.arrow".equals(shapeName) && "notch".equals(identifier) && dy == 0.0) {
                            // With dy 0: notch 40 becomes "30", notch 5 becomes "0" and notch 20
                            // becomes "10"; exactly 10 or 30 keeps its original string.
                            if (identifierValue > 30) {
                                value = "30";
                            } else if (identifierValue < 10) {
                                value = "0";
                            } else if (identifierValue > 10 && identifierValue < 30){
                                value = "10";
                            }
                        }
                        else if ("mxgraph.arrows2.arrow".equals(shapeName) && "notch".equals(identifier) && dy > 0 && identifierValue > 0 ) {
                            value = "15";
                        }
                    }
                    mapToVerify.put(identifier, value);
                }
                final ShapeUniqueIdentifier shapeUniqueIdentifier = new ShapeUniqueIdentifier(shapeName, mapToVerify);
                // An unregistered combination leaves key unchanged, so the shape falls back to its
                // plain name mapping.
                if (ShapeMappingManager.hasUniqueIdentifier(shapeUniqueIdentifier)) {
                    key = ShapeMappingManager.getMappingIdFromUniqueIdentifier(shapeUniqueIdentifier);
                }

            }
        }

        IShapeMappings shapeMappings = shapeMappingManager.getShapeMappings(key);
        // The rounded style flag selects the mapping's rounded variant; otherwise the default one
        // is used.
        IShapeMapping mapping = isRounded ? shapeMappings.getRounded() : shapeMappings.getDefault();

        final String libraryId = mapping.getLibraryId();
        if (StringUtils.isNotBlank(libraryId)) {
            // Registers the mapping's library on the shared parameters so it travels with the
            // build output.
            parameters.addLibrary(libraryId);
        }

        final double rotation = getGraphicRotation(styleMap, mapping);
        final boolean flipX = StyleUtils.styleStringToBoolean(styleMap.get("flipH"), false);
        final boolean flipY = StyleUtils.styleStringToBoolean(styleMap.get("flipV"), false);

        // The XOR lets a mapping flip and a style flip cancel: mapping flipH true with style flipH
        // true gives 1.0, and only one of them true gives -1.0.
        final double xScalar = mapping.getFlipH() ^ flipX ? -1.0 : 1.0;
        final double yScalar = mapping.getFlipV() ^ flipY ? -1.0 : 1.0;
        // append root node
        GraphicNode node;
        // Rotation 90 gives |90 - 90| = 0, so the flips swap; rotation -90 gives |-90| - 90 = 0,
        // so they also swap; at 30, 45 or 135 the difference is at least 45, so they do not.
        final boolean switchFlipXY = Math.abs(Math.abs(rotation % 180.0) - 90.0) < 45.0;
        // For rotations close to 90 degrees the horizontal and vertical flips are swapped.
        final Point scalar = new Point(switchFlipXY ? yScalar : xScalar,
                                  switchFlipXY ? xScalar : yScalar, Unit.ratio);
        // node and shapeNode are the same object here; applyMapping takes both so that child
        // recursion can pass one node for both roles.
        GraphicNode shapeNode  = node = buildRootNode(
                parameters,
                mapping.getUid(),
                mapping.getTid(),
                mapping.isImage()
        );

        // Rotation stuff
        if (rotation != 0) {
            // The rotation pivots on the node's centre, taken from its current bounding box.
            Transform rotationTransform = getTransform(node, rotation);

            BoundingBox shapeBox = shapeNode.getBoundingBox();
            // The bounding box is rotated in place before the rotation angle itself is stored on
            // the node's transform.
            shapeBox.applyTransform(rotationTransform);

            shapeNode.getTransform().setRotation(new UnitValue(rotation, Unit.degree));
        }

        shapeNode.getTransform().setLocked(isLocked);
        // The scale carries only the signs ±1 that mirror the shape, never a size change.
        shapeNode.getTransform().setScale(scalar);

        applyMapping(parameters, mapping, node, shapeNode);

        // The link node is added after applyMapping, so it follows the label and child nodes in
        // the child list.
        GraphicNode linkNode = buildLinkNode(parameters);
        if (linkNode != null) {
            node.getChildren().add(linkNode);
        }


        return node;
    }

    // This gets the rotation to transform the shape correctly
    private static Transform getTransform(final GraphicNode node, final double rotation) {
        // Get size for rotation
        final double nodeWidth = node.getBoundingBox().getDimensions().getX().getValue();
        final double nodeHeight = node.getBoundingBox().getDimensions().getY().getValue();

        Transform rotationTransform = new Transform();
        rotationTransform.setRotation(new UnitValue(rotation, Unit.degree));
        rotationTransform.setPosition(new Point(nodeWidth / 2.0, nodeHeight / 2.0, Unit.pixel));
        return rotationTransform;
    }

    // This gets the rotation required to rotate the shape correctly
    private static double getGraphicRotation(final Map<String, String> styleMap,
                                             final IShapeMapping mapping) {
        double rotation = 0.0;
        // Excluded tids skip only the direction part; their style rotation is still added below.
        if (!rotationExclusionList.contains(mapping.getTid())) {
            String direction = StyleUtils.styleStringOrDefault(styleMap.get("direction"), "east");
            if ("north".equals(direction)) {
                rotation -= 90.0;
            } else if ("west".equals(direction)) {
                rotation -= 180.0;
            } else if ("south".equals(direction)) {
                rotation += 90.0;
            }
        }
        // A non-numeric rotation value throws NumberFormatException.
        return rotation +
                Double.parseDouble(StyleUtils.styleStringOrDefault(styleMap.get("rotation"), "0"));

    }


    /**
     * Text containing both "<<" and ">>" is treated as plain text rather than html.
     * Null or empty text is not html.
     */
    private boolean isHtmlString(String cellText) {
        if (cellText == null || cellText.isEmpty()) {
            return false;
        }

        if (cellText.contains("<<") && cellText.contains(">>")) {
            return false;
        }
        // Jsoup wraps bare text in a body with no element children, so "hello" is not html while
        // "<b>hi</b>" is.
        Document doc = Jsoup.parse(cellText);
        Elements elements = doc.body().children();
        return !elements.isEmpty();
    }

    /**
     * Applies a mapping's constraints, colours, label, size, offset and children to a node,
     * calling itself for each child mapping, so a nested mapping tree is handled depth first.
     */
    protected void applyMapping(final NodeBuilder.Parameters parameters,
                                final IShapeMapping mapping,
                                GraphicNode node,
                                GraphicNode shapeNode) {
        // Constraints are added in the order const width, width, position, height; a missing one
        // is skipped by the null guard.
        addConstraint(shapeNode, mapping.getConstWidthConstraint());
        addConstraint(shapeNode, mapping.getWidthConstraint());
        addConstraint(shapeNode, mapping.getPositionConstraint());
        addConstraint(shapeNode, mapping.getHeightConstraint());
        if (!mapping.isImage()) {
            // A non-image mapping is expected to have a ShapeGraphic on its node; any other
            // graphic makes this cast fail.
            final ShapeGraphic shapeGraphic = (ShapeGraphic) shapeNode.getGraphic();
            final ShapeStyle style = shapeGraphic.getStyle();

            // Some mappings need the fill and stroke colours swapped
            if (mapping.getReverseStrokeAndFillColors()) {
                // A red stroke with a blue fill becomes a blue stroke with a red fill.
                Color ogStrokeColor = style.getLineStyle().getColor();
                style.getLineStyle().setColor(style.getForegroundColor());
                style.setForegroundColor(ogStrokeColor);
            }
        }

        if (mapping.hasLabel()) {
            boolean isHtml = isHtmlString(parameters.cellText);

            // HTML labels are built by HtmlBuilder under node and request group wrapping; plain
            // labels become a single text node.
            if (isHtml) {
                HtmlBuilder htmlBuilder = new HtmlBuilder();
                htmlBuilder.buildNodes(parameters, node, mapping);
                parameters.setShouldWrapGroupNode(true);
            } else {
                GraphicNode textNode = buildTextNode(
                    parameters,
                    node
                );

                if (textNode != null) {
                    node.getChildren().add(textNode);
                    IShapeMapping.ILabelProperties labelProperties = mapping.getLabelProperties();
                    if (labelProperties != null) {
                        // The label width constraint is attached to the text node, not to the
                        // shape.
                        addConstraint(textNode, labelProperties.getWidthConstraint());
                    }
                }

                // Called even when no text node was built; handleTableShape copes with a null text
                // node.
                handleTableShape(parameters, textNode);
            }
        }

        // Collapsed cells take their size from the alternate bounds; a null rectangle gives a size
        // of 0 by 0.
        Object garbage = parameters.cell.isCollapsed() ? parameters.cell.getGeometry().getAlternateBounds() : parameters.cell.getGeometry();
        double geometryWidth = garbage == null?0:((mxRectangle)garbage).getWidth();
        double geometryHeight = garbage == null?0:((mxRectangle)garbage).getHeight();

        // A negative mapping size means the cell geometry is used, so width -1 with geometry width
        // 120 gives 120; a mapping width of 0 is kept as 0.
        double width = mapping.getWidth() >= 0 ? mapping.getWidth() : geometryWidth;
        double height = mapping.getHeight() >= 0 ? mapping.getHeight() : geometryHeight;
        double x = mapping.getX();
        double y = mapping.getY();

        Point min = new Point(0, 0, Unit.pixel);
        Point max = new Point(width, height, Unit.pixel);
        // This resets the bounding box to start at the origin with the final size, replacing
        // whatever box the node had before.
        node.getBoundingBox().setMinMax(min, max);

        //translates the position of a shape
        node.getTransform().setPosition(node.getTransform().getPosition().add(new Point(x, y, Unit.pixel)));

        // iterates though the child mappings
        for (final IShapeMapping childMapping : mapping.getChildMappings()) {
            // Each child is built under shapeNode from the child mapping's tid and is then given
            // its own mapping, with the child as both arguments.
            GraphicNode childNode = buildChildNode(
                    parameters,
                    shapeNode,
                    childMapping.getTid(),
                    null
            );
            shapeNode.getChildren().add(childNode);

            applyMapping(parameters, childMapping, childNode, childNode);
        }
    }

    /**
     * Table and umlLifeline shapes get their label pinned 10 pixels from the top and always
     * request group wrapping, even without a text node.
     */
    private void handleTableShape(Parameters parameters, GraphicNode textNode) {
        if (parameters.styleMap.get("shape") != null &&
                (parameters.styleMap.get("shape").equals("table")
                || parameters.styleMap.get("shape").equals("umlLifeline"))) {
            if (textNode != null) {
                TextStyle tg = ((TextGraphic)textNode.getGraphic()).getStyle();
                tg.setTopMargin(UnitValue.pixels(10));
                tg.setVerticalAlignment(VerticalAlignment.top);
            }
            parameters.setShouldWrapGroupNode(true);
        }
    }

    /**
     * Returns null for text cells or blank URLs; otherwise returns an auto-ordered link node with
     * a fixed 100 by 100 pixel box.
     */
    protected static GraphicNode buildLinkNode(final NodeBuilder.Parameters parameters) {
        GraphicNode node = null;
        final String url = parameters.linkUrl;
        if (!parameters.isTextCell && StringUtils.isNotBlank(url)) {
            final LinkGraphic linkGraphic = new LinkGraphic();
            linkGraphic.getProperties().setType(null);
            linkGraphic.setHref(url);
            linkGraphic.setRenderIcon(true);

            node = new GraphicNode();
            node.setAutoOrder(true);
            node.setGraphic(linkGraphic);

            node.getBoundingBox().setMin(new Point(
                    UnitValue.pixels(0.0),
                    UnitValue.pixels(0.0)
            ));
            node.getBoundingBox().setMax(new Point(
                    UnitValue.pixels(100.0),
                    UnitValue.pixels(100.0)
            ));
        }
        return node;
    }

    /**
     * Each overload skips null input; Java picks the overload from the static type returned by the
     * mapping getter.
     */
    private static void addConstraint(final GraphicNode node, final IShapeMapping.IPositionConstraint input) {
        if (node == null || input == null) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    private static void addConstraint(final GraphicNode node, final IShapeMapping.IConstWidthConstraint input) {
        if (node == null || input == null) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    private static void addConstraint(final GraphicNode node, final IShapeMapping.IWidthConstraint input) {
        if (node == null || input == null) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    private static void addConstraint(final GraphicNode node, final IShapeMapping.IHeightConstraint input) {
        if (node == null || input == null) {
            return;
        }

        node.getConstraints().addConstraintsDiagram(build(node, input));
    }

    /**
     * Reads node.getParent(), so the node must already have a parent when a position constraint is
     * present.
     */
    private static PositionConstraint build(final GraphicNode node, final IShapeMapping.IPositionConstraint input) {
        final PositionConstraint constraint = new PositionConstraint();

        constraint.setNodeId(node.getParent().getId());
        constraint.setxOffset(input.getX());
        constraint.setPx(input.getPx());
        // Only xOffset and px are mapped directly.
        return constraint;
    }

    private static ConstWidthConstraint build(final GraphicNode node, final IShapeMapping.IConstWidthConstraint input) {
        final ConstWidthConstraint constraint = new ConstWidthConstraint();
        // The int cast truncates, so a width of 12.9 becomes 12.
        constraint.setWidth((int) input.getWidth());
        return constraint;
    }

    /**
     * Each width info becomes a ConstraintInfo pointing at the node's parent with its magnitude;
     * no infos give an empty list, and the node needs a parent when infos exist.
     */
    private static WidthConstraint build(final GraphicNode node, final IShapeMapping.IWidthConstraint input) {
        final WidthConstraint constraint = new WidthConstraint();
        constraint.setMin(input.getMin());
        constraint.setGrowParent(input.getGrowParent());
        constraint.setPadding(input.getPadding());
        constraint.setMinWidth(input.getMinWidth());

        final List<ConstraintInfo> widthInfos = new ArrayList<>();
        for (final IShapeMapping.IWidthConstraint.IWidthInfo widthInfo : input.getWidthInfos()) {
            widthInfos.add(new ConstraintInfo(node.getParent(), widthInfo.getMagnitude()));
        }
        constraint.setWidthInfo(widthInfos);
        return constraint;
    }

    /**
     * Mirrors the width builder for height, with each height info also pointing at the node's
     * parent.
     */
    private static HeightConstraint build(final GraphicNode node, final IShapeMapping.IHeightConstraint input) {
        final HeightConstraint constraint = new HeightConstraint();
        constraint.setMin(input.getMin());
        constraint.setGrowParent(input.getGrowParent());
        constraint.setPadding(input.getPadding());
        constraint.setMinHeight(input.getMinHeight());

        final List<ConstraintInfo> heightInfos = new ArrayList<>();
        for (final IShapeMapping.IHeightConstraint.IHeightInfo heightInfo : input.getHeightInfos()) {
            heightInfos.add(new ConstraintInfo(node.getParent(), heightInfo.getMagnitude()));
        }
        constraint.setHeightInfo(heightInfos);
        return constraint;
    }

}
