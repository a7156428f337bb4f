/*
 * Turns a line block of the Lucid JSON into a GraphicNode holding a LineGraphic. buildNode first
 * calls buildGraphicAndSetNodeConstraints, which sets arrows, stroke, curvature, corner rounding
 * and start/end constraints for endpoints attached to a block. It then fills the geometry through
 * one of two paths chosen by p.isLine. Line blocks get a path stored relative to the line's world
 * start, plus one text child per text area; other blocks get a box and a rotation derived from the
 * style's direction. The BoundingBox created in buildNode is filled by whichever path runs, and
 * its dimensions become the graphic's bounding box.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.EndPositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.StartPositionConstraint;
import com.solmeno.transform.lucidchart.ExtendedStringUtils;
import com.solmeno.transform.lucidchart.mxgraph.ConnectionPoints;
import com.solmeno.transform.lucidchart.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;

import java.awt.Color;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger LOG = LoggerFactory.getLogger(LineNodeBuilder.class);

    /**
     * Rotation in degrees for each style direction, used only by setEdgeWithNoConnections; EAST
     * leaves the node unrotated.
     */
    private enum Rotation {
        SOUTH(90.0), NORTH(-90.0), WEST(180.0), EAST(0.0);

        private final double degree;
        Rotation(double degree) { this.degree = degree; }
    }

    private final TextNodeBuilder textBuilder;

    public LineNodeBuilder(TextNodeBuilder textBuilder) {
        this.textBuilder = textBuilder;
    }

    @Override
    public GraphicNode buildNode(Parameters p) {
        final GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(p.blockId));
        LOG.debug("Line '{}' ({}) from {} -> {}", p.blockId, node.getId(), p.jpBlock.read("$.Endpoint1.Block"), p.jpBlock.read("$.Endpoint2.Block"));
        // The graphic is built and attached before either geometry path runs, because both paths
        // write into its properties and path.
        final LineGraphic graphic = buildGraphicAndSetNodeConstraints(p,node);
        node.setGraphic(graphic);
        BoundingBox pointsBoundingBox = new BoundingBox();
        if (p.isLine) {
            setEdgeWithConnections(p,node,graphic,pointsBoundingBox);
        } else {
            setEdgeWithNoConnections(p,node,graphic,pointsBoundingBox);
        }
        return node;
    }

    /**
     * Null, "east" or "west" gives the left edge; any other direction gives the horizontal centre.
     * With x 10 and width 40, east gives 10 and north gives 30, while findMaxX gives 50 and 30. So
     * a horizontal direction spans the width, and north or south collapses to a vertical line
     * through the centre.
     */
    private double findMinX(String direction, mxGeometry geometry) {
        if (direction == null || StringUtils.equals(direction, "east") || StringUtils.equals(direction, "west")) {
            return geometry.getX();
        } else {
            return geometry.getX() + geometry.getWidth() / 2.0;
        }
    }

    private double findMaxX(String direction, mxGeometry geometry) {
        if (direction == null || StringUtils.equals(direction, "east") || StringUtils.equals(direction, "west")) {
            return geometry.getX() + geometry.getWidth();
        } else {
            return geometry.getX() + geometry.getWidth() / 2.0;
        }
    }

    /**
     * A null direction or any direction other than north or south gives the vertical centre,
     * e.g. y 0 and height 20 give 10. North or south gives the top edge.
     */
    private double findMinY(String direction, mxGeometry geometry) {
        if (direction == null || !StringUtils.equals(direction, "north") && !StringUtils.equals(direction, "south")) {
            return geometry.getY() + geometry.getHeight() / 2.0;
        }

        return geometry.getY();
    }

    /**
     * A null direction or any direction other than north or south gives the vertical centre.
     * North or south gives the bottom edge.
     */
    private double findMaxY(String direction, mxGeometry geometry) {
        if (direction == null || !StringUtils.equals(direction, "north") && !StringUtils.equals(direction, "south")) {
            return geometry.getY() + geometry.getHeight() / 2.0;
        } else {
            return geometry.getY() + geometry.getHeight();
        }
    }

    /**
     * Places a non-line block from a geometry and its style direction: the min corner becomes the
     * node position, the min/max pair fills the shared bounding box, and the direction sets the
     * rotation.
     */
    private void setEdgeWithNoConnections(Parameters p, GraphicNode node, LineGraphic graphic, BoundingBox pointsBoundingBox) {
        mxGeometry cellGeometry = null; //todo: populate some how
        // A missing direction key leaves this null, which the find methods treat like east or west
        // and which skips the rotation.
        String direction = p.styleMap.get("direction");

        double minX = findMinX(direction, cellGeometry);
        double minY = findMinY(direction, cellGeometry);
        double maxX = findMaxX(direction, cellGeometry);
        double maxY = findMaxY(direction, cellGeometry);

        Point min = new Point(minX, minY, Unit.pixel);
        Point max = new Point(maxX, maxY, Unit.pixel);

        // Min-max coordinate set
        pointsBoundingBox.setMinMax(min, max);
        // Node position
        node.getTransform().setPosition(min);

        // Node rotation
        Optional.ofNullable(direction).ifPresent(x -> {
            // The direction is upper-cased to an enum name, so "south" gives SOUTH and 90 degrees;
            // a value naming none of the four constants makes valueOf throw
            // IllegalArgumentException.
            double rotateDegree = Rotation.valueOf(x.toUpperCase()).degree;
            node.getTransform().setRotation(new UnitValue(rotateDegree, Unit.degree));
        });

        // Node bounding box
        graphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
    }

    /**
     * Fits the bounding box around the block's world points, puts the node at the line start that
     * JsonUtils finds from the block and all blocks, and stores the path relative to that start.
     */
    private void setEdgeWithConnections(Parameters p, GraphicNode node, LineGraphic graphic, BoundingBox pointsBoundingBox) {
        pointsBoundingBox.fit(p.points);
        Point worldPosition = JsonUtils.findLineStartWorldPosition(p.block, p.blocks);
        // Bounding box -> Node Graphic
        graphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
        // Node position
        node.getTransform().setPosition(worldPosition);
        // Create nodes local coordinates
        List<Point> localPoints = p.points.stream()
                .map(pt -> new Point(pt.getX().subtract(worldPosition.getX()), pt.getY().subtract(worldPosition.getY())))
                .collect(Collectors.toList());
        // Path points are local to the node: a world point (120, 80) on a line starting at (100,
        // 50) is stored as (20, 30).
        graphic.getPath().addAll(localPoints);

        // One line label for each text area t0, t1, ... in $.TextAreas
        int idxTextArea = 0;
        // Areas are read as t0, t1, and so on, and the loop stops at the first index that is not a
        // JSON object, so t2 is never read when t1 is absent.
        JsonElement textArea = p.jpBlock.read("$.TextAreas.t" + idxTextArea);
        // A t0 object selects the per-area loop; otherwise at most one label is built, and only if
        // p.cellText is already set.
        if (textArea instanceof JsonObject) {
            do {
                // The text is written into the shared Parameters because the text builder reads it
                // from there; after the loop p.cellText holds the last area's text.
                p.cellText = ((JsonObject) textArea).getAsJsonObject("Value").get("t").getAsString();
                Node textNode = textBuilder.buildNode(p, null);
                if (textNode != null) {

                    // Each label's box spans the line's local points, so the label uses the same
                    // frame as the path.
                    BoundingBox localBoundingBox = new BoundingBox();
                    localBoundingBox.fit(localPoints);

                    ((GraphicNode) textNode).getGraphic().getProperties().getBoundingBox().setMinMax(localBoundingBox);
                    ((TextGraphic)((GraphicNode) textNode).getGraphic()).getStyle().setLineTValue(
                            ((JsonObject) textArea).get("Location").getAsDouble()
                    );
                    // Children are added in t0, t1 order; when the text builder returns null, no
                    // child is added but the loop still advances.
                    node.getChildren().add(textNode);
                }
                textArea = p.jpBlock.read("$.TextAreas.t" + (++idxTextArea));
            } while (textArea instanceof JsonObject);
        } else {
            // Handle Text key
            if (p.cellText != null) {
                Node textNode = textBuilder.buildNode(p, null);
                if (textNode != null) {

                    BoundingBox localBoundingBox = new BoundingBox();
                    localBoundingBox.fit(localPoints);

                    ((GraphicNode)textNode).getGraphic().getProperties().getBoundingBox().setMinMax(localBoundingBox);
                    // In this branch the label's Location comes from the TextAreas.Text entry
                    // instead of a numbered area.
                    textArea = p.jpBlock.read("$.TextAreas.Text");
                    ((TextGraphic)((GraphicNode) textNode).getGraphic()).getStyle().setLineTValue(
                            ((JsonObject) textArea).get("Location").getAsDouble()
                    );
                    node.getChildren().add(textNode);
                }
            }
        }
    }

    /**
     * Maps an endpoint Style name to the number that buildArrowGraphic writes as the arrow's shape
     * type; unlisted names fall back to 0 through getOrDefault, the same as "None".
     */
    private final static ImmutableMap<String,Integer> LINEARROWSTYLES = ImmutableMap.<String,Integer>builder()
        .put("None",0)
        .put("Open Arrow",1)
        .put("Arrow",2)
        .put("Hollow Arrow",3)
        .build();

    /**
     * Builds the LineGraphic from the block's endpoints, shape, color, width and stroke style, and
     * records position constraints on the node. Endpoint1, Endpoint2, their Style, Shape,
     * LineWidth and StrokeStyle are read without presence checks, so the block must carry them.
     */
    public LineGraphic buildGraphicAndSetNodeConstraints(Parameters p, GraphicNode node) {
        final LineGraphic graphic = new LineGraphic();
        // Endpoints and the blocks they are attached to
        JsonObject endpoint1 = p.block.getAsJsonObject("Endpoint1");
        JsonObject endpoint2 = p.block.getAsJsonObject("Endpoint2");
        // An endpoint counts as attached only when its Block key exists and is not JSON null; the
        // id is then looked up in p.blocks, and the result (or null) feeds both ConnectionPoints
        // and the constraint checks below.
        JsonObject ep1Block = endpoint1.has("Block")&&!endpoint1.get("Block").isJsonNull() ? p.blocks.getAsJsonObject(endpoint1.get("Block").getAsString()) : null;
        JsonObject ep2Block = endpoint2.has("Block")&&!endpoint2.get("Block").isJsonNull() ? p.blocks.getAsJsonObject(endpoint2.get("Block").getAsString()) : null;

        // stub out source / target cell for now.
        mxICell sourceCell = null;
        mxICell targetCell = null;

        // Constraint points
        ConnectionPoints connectionPoints = new ConnectionPoints(ep1Block, ep2Block, p.block, p.styleMap);

        // ConnectionPoints hands the coordinates back as strings; a non-numeric one makes
        // parseDouble throw NumberFormatException. The exit values go to the start constraint and
        // the entry values to the end constraint.
        double exitX = Double.parseDouble(connectionPoints.getExitX());
        double exitY = Double.parseDouble(connectionPoints.getExitY());
        double entryX = Double.parseDouble(connectionPoints.getEntryX());
        double entryY = Double.parseDouble(connectionPoints.getEntryY());

        // Coterminal edges keep the arrow at none.
        boolean isCoterminal = (sourceCell != null && sourceCell == targetCell &&
                exitX == entryX && exitY == entryY);
        String defaultArrowType = "none";

        if (!isCoterminal && ("none".equals(p.styleMap.get("edgeStyle")) || targetCell != null) &&
                !p.styleMap.containsKey("endArrow")) {
            defaultArrowType = "classic";
        }
        // Write arrow graphics
        int startArrow = LINEARROWSTYLES.getOrDefault(endpoint1.get("Style").getAsString(),0);
        int endArrow   = LINEARROWSTYLES.getOrDefault(endpoint2.get("Style").getAsString(),0);
        graphic.setStartGraphic(buildArrowGraphic(startArrow));
        graphic.setEndGraphic(buildArrowGraphic(endArrow));
        // Curved
        if (StyleUtils.styleStringToBoolean(p.styleMap.get("curved"), false)) {
            graphic.setInterpolationType(LineGraphic.InterpolationType.quadratic);
        }
        String lineShape = p.block.get("Shape").getAsString();
        // Only a Shape of "elbow", in any letter case, makes the line orthogonal, and only then is
        // Rounding read; a value of 0 or less sets no corner radius.
        boolean isOrthogonal = lineShape.equalsIgnoreCase("elbow");
        graphic.setOrthoganol(isOrthogonal);

        // Shapes
        if (isOrthogonal) {
            int rounding = p.block.get("Rounding").getAsInt();
            if (rounding > 0) {
                graphic.setCornerRadius(new UnitValue(rounding, Unit.pixel));
            }
        }

        // Constraints if there is a connection to a shape.
        if (ep1Block != null) {
            StartPositionConstraint constraint = new StartPositionConstraint();
            // The constraint's node id is the Block string passed through
            // ExtendedStringUtils.trimAndChopDot; the attachment point is the exit coordinate
            // parsed above.
            String endpoint1Id = ExtendedStringUtils.trimAndChopDot(endpoint1.get("Block").getAsString());
            constraint.setNodeId(endpoint1Id);
            constraint.setPx(exitX);
            constraint.setPy(exitY);
            node.getConstraints().setStartConstraint(constraint);
        }

        if (ep2Block != null) {

            EndPositionConstraint constraint = new EndPositionConstraint();
            String endpoint2Id = ExtendedStringUtils.trimAndChopDot(endpoint2.get("Block").getAsString());
            constraint.setNodeId(endpoint2Id);
            constraint.setPx(entryX);
            constraint.setPy(entryY);
            node.getConstraints().setEndConstraint(constraint);
        }

        // Line style basics
        LineStyle lineStyle = graphic.getStyle(); // This is the style we set on the graphic in the node.

        if(p.block.has("LineColor")) {
            // Only the first seven characters of LineColor are parsed, so "#11223344" is read as
            // "#112233"; the color is set only when the parser returns non-null.
            Color strokeColor = StyleUtils.styleStringToColor(
                    StringUtils.left(p.block.get("LineColor").getAsString(), 7),null,Color.BLACK);
            if(strokeColor != null) {
                lineStyle.setColor(strokeColor);  // This just handles basic hex rgb color
            }
        } else {
            lineStyle.setColor(Color.BLACK);
        }
        lineStyle.setWidth(new UnitValue(p.block.get("LineWidth").getAsDouble(), Unit.pixel));
        String strokeStyle = p.block.get("StrokeStyle").getAsString();
        // "solid" in any letter case keeps the default pattern. "dashed" gives dashedMedium and
        // "dotdotdot" gives dotted, both matched case-sensitively, and any other name gives
        // dashedSmall.
        if (!strokeStyle.equalsIgnoreCase("solid")) {
            lineStyle.setPattern(LINEDASHPATTERNS.getOrDefault(strokeStyle, LineStyle.Pattern.dashedSmall));
        }

        // Solmeno library and type of the line
        GraphicProperties properties = graphic.getProperties();
        // Every line gets this same library and type, whatever its endpoints or style.
        properties.setLibrary("com.solmeno.shape.basic.basic_v1.default");
        properties.setType("com.solmeno.shape.basic.basic_v1.default.line");

        return graphic;
    }


    private final static ImmutableMap<String, LineStyle.IPattern> LINEDASHPATTERNS = ImmutableMap.<String,LineStyle.IPattern>builder()
        .put("dashed", LineStyle.Pattern.dashedMedium)
        .put("dotdotdot", LineStyle.Pattern.dotted)
        .build();

    /**
     * The arrow number becomes the type string inside the arrow styles library, e.g. 2 gives "2".
     */
    private ShapeGraphic buildArrowGraphic(int arrowType) {
        ShapeGraphic graphic = new ShapeGraphic();
        graphic.getProperties().setLibrary("com.solmeno.shape.arrow_styles");
        graphic.getProperties().setType(Integer.toString(arrowType));
        return graphic;
    }
}
