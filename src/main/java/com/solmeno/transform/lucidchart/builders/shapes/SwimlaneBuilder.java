/*
 * Builds a scene-graph node tree for a swimlane pool from a JSON block. The tree has an invisible
 * root sized to the pool, a 26-pixel header strip holding the title text, and one rectangle child
 * per lane laid side by side. buildNode reads the lane count and total lane width according to the
 * format version: 48–51 store per-lane proportions in Lanes, while 52 and above store widths in
 * PrimaryLane. It then calls createRootNode, createHeaderNode and createLaneNode in that order,
 * because every lane needs the header and root for its constraints. Two accumulators shared across
 * the lane calls carry the running x offset and running proportion, so lanes must be built in
 * index order. Header and lane text are produced by the text builder from parameters.cellText,
 * which each step overwrites before calling it.
 */
package com.solmeno.transform.lucidchart.builders.shapes;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.NullGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.lucidchart.builders.JsonUtils;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;
import com.solmeno.transform.lucidchart.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.util.concurrent.AtomicDouble;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;

import java.awt.Color;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwimlaneBuilder extends ShapeNodeBuilder {

    private static final Logger LOG = LoggerFactory.getLogger(SwimlaneBuilder.class);

    /**
     * Versions 48 through 51 inclusive; a version below 48 matches neither range, so laneCount
     * becomes 0 and no lanes are built.
     */
    private static final Range<Integer> VER4851 = Range.closed(48, 51);
    private static final Range<Integer> VER52 = Range.atLeast(52);

    /**
     * Pool shape types keyed by lane count; createRootNode falls back to the four-lane type for
     * any count outside 1–3, including 0.
     */
    private static final ImmutableMap<Integer, String> VERLANEUIDS = ImmutableMap.of(
            1, "com.solmeno.shape.swimlanes.swimlanes_v1.default.vertical_single_lane_pool",
            2, "com.solmeno.shape.swimlanes.swimlanes_v1.default.vertical_double_lane_pool",
            3, "com.solmeno.shape.swimlanes.swimlanes_v1.default.vertical_triple_lane_pool"
    );

    private static final ImmutableMap<Integer, String> HORLANEUIDS = ImmutableMap.of(
            1, "com.solmeno.shape.swimlanes.swimlanes_v1.default.horizontal_single_lane_pool",
            2, "com.solmeno.shape.swimlanes.swimlanes_v1.default.horizontal_double_lane_pool",
            3, "com.solmeno.shape.swimlanes.swimlanes_v1.default.horizontal_triple_lane_pool"
    );

    /**
     * When true, the block's h is used as the pool width and its w as the height, and the root is
     * turned 270 degrees so the lanes run horizontally.
     */
    private final boolean isRotated;

    /**
     * The text builder passed to the superclass is used later for both the header title and each
     * lane label.
     */
    public SwimlaneBuilder(TextNodeBuilder textBuilder, boolean isRotated) {
        super(textBuilder);
        this.isRotated = isRotated;
    }

    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters parameters) {
        // Retrieve the number of lanes, version 48-51 store with Lanes array, >= 52 uses PrimaryLane array
        final int laneCount = VER4851.contains(parameters.version) ?
                (Integer) parameters.jpBlock.read("$.Properties.Lanes.length()") :
                VER52.contains(parameters.version) ?
                        (Integer) parameters.jpBlock.read("$.Properties.PrimaryLane.length()") :
                        0;
        // Width and height are swapped for rotated pools, so lanes are always laid out along
        // totalWidth in the unrotated frame of the root.
        final double totalWidth = JsonUtils.getGeometryValue(parameters.block, isRotated ? "h" : "w");
        final double totalHeight = JsonUtils.getGeometryValue(parameters.block, isRotated ? "w" : "h");
        // Only the 52+ lane code reads this value, dividing each PrimaryLane width by it; older
        // versions store proportions directly, so the totalWidth fallback is never used as a
        // divisor.
        final double totalLanesWidth = VER52.contains(parameters.version) ?
                (Double) parameters.jpBlock.read("$.Properties.PrimaryLane.sum()") :
                totalWidth;

        // root node
        GraphicNode rootNode = createRootNode(parameters, laneCount, totalWidth, totalHeight);
        LOG.debug("Creating {} {} swimlanes at {} with size {}",
                laneCount,
                isRotated ? "horizontal" : "vertical",
                rootNode.getTransform().getPosition(),
                rootNode.getBoundingBox().getDimensions());

        // header
        GraphicNode headerNode = createHeaderNode(parameters, totalWidth);
        // The header is added before the lanes because each lane's constraints refer to it by node
        // and by id.
        rootNode.getChildren().add(headerNode);

        // Running pixel x offset of the next lane and running sum of lane proportions;
        // AtomicDouble lets the forEach lambda update them, since captured locals must be
        // effectively final.
        AtomicDouble laneXAccumulator = new AtomicDouble(0f);
        AtomicDouble lanePAccumulator = new AtomicDouble(0f);

        // lane nodes
        IntStream.range(0, laneCount).forEach(laneIdx ->
            rootNode.getChildren().add(
                createLaneNode(parameters, laneCount, laneIdx, totalWidth,
                                                totalHeight, laneXAccumulator, lanePAccumulator,
                                                headerNode, rootNode, totalLanesWidth)
            )
        );

        // constraint from "Header" (min)
        HeightConstraint rootHeightConstraint = new HeightConstraint();
        rootHeightConstraint.setMin(true);
        rootHeightConstraint.setGrowParent(false);
        rootHeightConstraint.setPadding(0d);
        // The header with factor 1 is the only height source, and min is set, so the header's
        // height acts as a lower bound for the root.
        rootHeightConstraint.setHeightInfo(Lists.newArrayList(new ConstraintInfo(headerNode, 1)));
        rootNode.getConstraints().addConstraintsDiagram(rootHeightConstraint);

        return rootNode;
    }

    /**
     * The root uses a NullGraphic, so it draws nothing itself; its type string carries the pool
     * kind chosen by lane count and orientation, and its box spans 0,0 to totalWidth ×
     * totalHeight.
     */
    private GraphicNode createRootNode(NodeBuilder.Parameters parameters, int laneCount, double totalWidth, double totalHeight) {
        GraphicNode rootNode = new GraphicNode();
        rootNode.setId(IdUtils.getIdOrNewUUID(parameters.blockId));
        Graphic rootGraphic = new NullGraphic();
        rootNode.setGraphic(rootGraphic);
        rootGraphic.getProperties().setType(
                isRotated ?
                        HORLANEUIDS.getOrDefault(
                                laneCount, "com.solmeno.shape.swimlanes.swimlanes_v1.default.horizontal_four_lane_pool"
                        ) :
                        VERLANEUIDS.getOrDefault(
                                laneCount, "com.solmeno.shape.swimlanes.swimlanes_v1.default.vertical_four_lane_pool"
                        )
        );
        LOG.debug("Setting root node UID as '{}'", rootGraphic.getProperties().getType());

        Point rootMin = new Point(0d, 0d, Unit.pixel);
        Point rootMax = new Point(totalWidth, totalHeight, Unit.pixel);
        rootNode.getBoundingBox().setMinMax(rootMin, rootMax);

        double xPos = JsonUtils.getGeometryValue(parameters.block, "x");
        double yPos = JsonUtils.getGeometryValue(parameters.block, "y");

        // The source x/y describe the unrotated w × h box, so shifting by the half-size difference
        // keeps the centre in place: x=0, y=0, w=100, h=300 gives totalWidth 300, totalHeight 100
        // and position (-100, 100), whose 300×100 box centres at (50, 150), as the source box
        // does.
        if (isRotated) {
            rootNode.getTransform().setRotation(new UnitValue(270.0d, Unit.degree));
            double wHalf = totalWidth / 2.0d;
            double hHalf = totalHeight / 2.0d;
            xPos = xPos + hHalf - wHalf;
            yPos = yPos - hHalf + wHalf;
        }
        // Setting position to originally specified one
        rootNode.getTransform().setPosition(new Point(xPos, yPos, Unit.pixel));
        return rootNode;
    }

    /**
     * The header is a basic rectangle, totalWidth wide and 26 pixels high, placed at the root's
     * origin, with the block's LineWidth as stroke width and FillColor as fill.
     */
    private GraphicNode createHeaderNode(NodeBuilder.Parameters parameters, double totalWidth) {
        GraphicNode headerNode = new GraphicNode();
        headerNode.setId(IdUtils.getIdOrNewUUID(parameters.blockId.concat("-HEADER")));
        ShapeGraphic headerGraphic = new ShapeGraphic();
        headerNode.setGraphic(headerGraphic);
        ShapeStyle headerShapeStyle = new ShapeStyle();
        headerShapeStyle.getLineStyle().setWidth(
                new UnitValue(parameters.jpBlock.read("$.Properties.LineWidth", Double.class), Unit.pixel)
        );
        headerShapeStyle.setGradient(false);
        headerGraphic.setStyle(headerShapeStyle);
        headerGraphic.getProperties().setType(null);
        headerGraphic.getProperties().setShape("com.solmeno.stencil.rectangle.basic_v1");
        headerGraphic.getProperties().setLibrary("com.solmeno.stencil.rectangle.basic_v1");
        LOG.debug("Created header node as '{}'", headerGraphic.getProperties().getShape());

        // Only the first seven characters of FillColor are kept, so a value like "#112233FF" is
        // parsed as "#112233"; white is passed as the last argument to the parser.
        Color fillColor = StyleUtils.styleStringToColor(
                StringUtils.left(
                        parameters.jpBlock.read("$.Properties.FillColor",  String.class), 7
                ), null, Color.WHITE);
        headerShapeStyle.setForegroundColor(fillColor);

        Point headerMin = new Point(0d, 0d, Unit.pixel);
        Point headerMax = new Point(totalWidth, 26f, Unit.pixel);
        headerNode.getBoundingBox().setMinMax(headerMin, headerMax);
        headerNode.getTransform().setPosition(new Point(0d, 0d, Unit.pixel));

        parameters.cellText = "Header"; // Default text; files of version >= 52 take it from poolPrimaryTitleKey
        String fontColor = null;
        // A JsonNull title key is skipped, so the "Header" default set just above stays in place.
        if (VER52.contains(parameters.version) &&
                !(parameters.jpBlock.read("$.Properties.poolPrimaryTitleKey") instanceof JsonNull)) {
            parameters.cellText = parameters.jpBlock.read("$.Properties.poolPrimaryTitleKey.t", String.class);
            // The text colour is the v of the first m entry whose n is "c"; an empty filter result
            // leaves fontColor null and the style map unchanged.
            JsonArray fontColorArr = parameters.jpBlock.read("$.Properties.poolPrimaryTitleKey.m[?(@.n==\"c\")].v");
            fontColor = fontColorArr.size() > 0 ? fontColorArr.get(0).getAsString() : null;
        }
        if (fontColor != null) {
            parameters.styleMap.put("fontColor", fontColor); // Override style with font color
        }
        // The text builder may return null, which the else branch below only logs.
        GraphicNode textNode = textBuilder.buildNode(parameters, null);

        if (textNode != null) {
            TextStyle tg = ((TextGraphic)textNode.getGraphic()).getStyle();
            tg.setTopMargin(UnitValue.pixels(2));
            tg.setBottomMargin(UnitValue.pixels(3));
            tg.setLeftMargin(UnitValue.pixels(2));
            tg.setRightMargin(UnitValue.pixels(2));
            tg.setOuterTopMargin(UnitValue.pixels(6));
            tg.setOuterBottomMargin(UnitValue.pixels(2));
            tg.setOuterLeftMargin(UnitValue.pixels(5));
            tg.setOuterRightMargin(UnitValue.pixels(6));
            tg.setVerticalAlignment(VerticalAlignment.top);

            // The text box matches the header's width and its 26-pixel height.
            textNode.getBoundingBox().setMinMax(new Point(0d, 0d, Unit.pixel),
                    new Point(headerNode.getBoundingBox().getMax().getX().getValue(), 26f, Unit.pixel));
            headerNode.getChildren().add(textNode);

            // With min off and factor 1, the header's height follows its text node's height rather
            // than only bounding it from below.
            HeightConstraint headerHeightConstraint = new HeightConstraint();
            headerHeightConstraint.setMin(false);
            headerHeightConstraint.setGrowParent(false);
            headerHeightConstraint.setPadding(0f);
            headerHeightConstraint.setHeightInfo(Lists.newArrayList(new ConstraintInfo(textNode, 1)));
            headerNode.getConstraints().addConstraintsDiagram(headerHeightConstraint);
            LOG.debug("Added textnode '{}' as child to HeaderNode", parameters.cellText);
        } else {
            // Without text the header keeps its fixed 26-pixel box and gets no height constraint.
            LOG.warn("PROBLEM: No textNode added to HeaderNode!");
        }
        return headerNode;
    }

    /**
     * Builds lane laneIdx as a rectangle below the header, sized by its share of the pool width,
     * with a label and constraints tying it to the header and root. The two accumulators must hold
     * the totals of all earlier lanes on entry, and are advanced here by this lane's width and
     * proportion.
     */
    private GraphicNode createLaneNode(NodeBuilder.Parameters parameters, int laneCount, int laneIdx, double totalWidth,
                                        double totalHeight, AtomicDouble laneXAccumulator, AtomicDouble lanePAccumulator,
                                        GraphicNode headerNode, GraphicNode rootNode, double totalLanesWidth) {
        GraphicNode laneNode = new GraphicNode();
        laneNode.setId(IdUtils.getIdOrNewUUID(parameters.blockId.concat("-LANE" + laneIdx)));
        ShapeGraphic laneGraphic = new ShapeGraphic();
        laneNode.setGraphic(laneGraphic);
        ShapeStyle laneShapeStyle = new ShapeStyle();
        laneShapeStyle.getLineStyle().setWidth(
                new UnitValue(parameters.jpBlock.read("$.Properties.LineWidth", Double.class), Unit.pixel)
        );
        laneShapeStyle.setGradient(false);
        laneShapeStyle.setForegroundColor(null);
        laneGraphic.setStyle(laneShapeStyle);
        laneGraphic.getProperties().setType(null);
        laneGraphic.getProperties().setShape("com.solmeno.stencil.rectangle.basic_v1");
        laneGraphic.getProperties().setLibrary("com.solmeno.stencil.rectangle.basic_v1");

        Point laneMin = new Point(0d, 0d, Unit.pixel);
        // A version outside both ranges keeps proportion 0, which gives a zero-width lane.
        double laneProportion = 0f;
        if (VER4851.contains(parameters.version)) {
            laneProportion = parameters.jpBlock.read("$.Properties.Lanes[" + laneIdx + "].p",
                    Double.class);
        } else if (VER52.contains(parameters.version)) {
            // PrimaryLane is read in reverse order and normalised by its sum: for [100, 200, 100]
            // with 3 lanes, laneIdx 0 reads index 2 → 0.25, laneIdx 1 → 0.5 and laneIdx 2 → 0.25.
            // Math.min caps a share at 1.
            laneProportion = Math.min(1,
                    (double)parameters.jpBlock.read("$.Properties.PrimaryLane[" + (laneCount - laneIdx - 1) + "]", Double.class)
                            / totalLanesWidth);
        }
        // The lane fills the pool height below the 26-pixel header; with totalWidth 400 the
        // example shares give widths 100, 200 and 100.
        Point laneMax = new Point(totalWidth * laneProportion, totalHeight - 26f, Unit.pixel);
        laneNode.getBoundingBox().setMinMax(laneMin, laneMax);
        // getAndAdd returns the offset before adding this lane's width, so lanes start at x 0, 100
        // and 300 in the example, directly under the header.
        laneNode.getTransform().setPosition(new Point(laneXAccumulator.getAndAdd(laneMax.getX().getValue()), 26f, Unit.pixel));
        String text = "";
        String fontColor = null;
        if (VER4851.contains(parameters.version)) {
            text = parameters.jpBlock.read("$.Properties.Lane_" + laneIdx + ".t", String.class);
        } else if (VER52.contains(parameters.version)) {
            // Text and colour keys use the same reversed index as PrimaryLane, so a lane's label
            // stays paired with its width.
            text = parameters.jpBlock.read("$.Properties.Primary_" + (laneCount - laneIdx - 1) + ".t", String.class);
            JsonArray fontColorArr = parameters.jpBlock.read("$.Properties.Primary_"
                    + (laneCount - laneIdx - 1) + ".m[?(@.n==\"c\")].v");
            fontColor = fontColorArr.size() > 0 ? fontColorArr.get(0).getAsString() : null;
        }
        parameters.cellText = text;
        LOG.debug("Lane #{}: '{}' at {}, size {} and Position px={}",
                laneIdx,
                text,
                laneNode.getTransform().getPosition(),
                laneNode.getBoundingBox().getDimensions(),
                lanePAccumulator.get());

        Map<String, String> stylemap = parameters.styleMap;
        // The earlier fontColor is saved so that a lane's own colour can be undone after its text
        // is built and does not carry into later lanes or other nodes.
        String previousFontColor = stylemap.get("fontColor");
        if (fontColor != null) {
            parameters.styleMap.put("fontColor", fontColor);
        }
        GraphicNode laneTextNode = textBuilder.buildNode(parameters, null);
        if (fontColor != null) {
            // If no colour was set before, the key is removed instead of being restored; stylemap
            // and parameters.styleMap are the same map.
            if (previousFontColor != null) {
                stylemap.put("fontColor", previousFontColor);
            } else {
                stylemap.remove("fontColor");
            }
        }
        // The margins match the header's except for a top margin of 3, and the label box spans the
        // lane width and 26 pixels.
        if (laneTextNode != null) {
            TextStyle ts = ((TextGraphic) laneTextNode.getGraphic()).getStyle();
            ts.setTopMargin(UnitValue.pixels(3));
            ts.setBottomMargin(UnitValue.pixels(3));
            ts.setLeftMargin(UnitValue.pixels(2));
            ts.setRightMargin(UnitValue.pixels(2));
            ts.setOuterTopMargin(UnitValue.pixels(6));
            ts.setOuterBottomMargin(UnitValue.pixels(2));
            ts.setOuterLeftMargin(UnitValue.pixels(5));
            ts.setOuterRightMargin(UnitValue.pixels(6));
            ts.setVerticalAlignment(VerticalAlignment.top);
            laneTextNode.getBoundingBox().setMinMax(new Point(0d, 0d, Unit.pixel),
                    new Point(laneNode.getBoundingBox().getMax().getX().getValue(), 26f, Unit.pixel));
            laneNode.getChildren().add(laneTextNode);

        }
        // "Header" -(-1)-(padding)-(1)-> From Node (max) -------> rootNode
        HeightConstraint laneHeightConstraint = new HeightConstraint();
        // The weights -1 on the header and 1 on the root relate the lane's height to the root
        // height less the header height, matching the totalHeight − 26 set above.
        laneHeightConstraint.setMin(false);
        laneHeightConstraint.setGrowParent(false);
        laneHeightConstraint.setPadding(0f);
        laneHeightConstraint.setHeightInfo(Lists.newArrayList(
                new ConstraintInfo(headerNode, -1), new ConstraintInfo(rootNode, 1)
        ));
        laneNode.getConstraints().addConstraintsDiagram(laneHeightConstraint);

        // Setting X position of this child node based on the "Header" node and the previous child nodes proportion
        // of the total width
        PositionConstraint lanePositionConstraintDiagram = new PositionConstraint();
        // The position is given relative to the header node's id, so lanes follow the header when
        // it moves or resizes.
        lanePositionConstraintDiagram.setNodeId(headerNode.getId());
        // getAndAdd returns the sum of the earlier lanes' proportions before adding this one,
        // giving px 0, 0.25 and 0.75 in the example; these line up with the pixel offsets 0, 100
        // and 300 when the header is 400 wide.
        lanePositionConstraintDiagram.setPx(lanePAccumulator.getAndAdd(laneProportion));
        lanePositionConstraintDiagram.setPy(1f);
        laneNode.getConstraints().addConstraintsDiagram(lanePositionConstraintDiagram);

        return laneNode;
    }

}
