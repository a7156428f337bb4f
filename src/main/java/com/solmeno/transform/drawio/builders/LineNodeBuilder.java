/*
 * Turns one draw.io cell into a GraphicNode that carries a LineGraphic, for edges and for
 * line-shaped cells alike. buildNode first sets the lifeline flags, then
 * buildGraphicAndSetNodeConstraints maps style, arrows, hops and end constraints and stores the
 * resolved exit and entry fractions in the static lineInfo. One of three path builders then fills
 * the path and bounding box. lineInfo and the two lifeline flags are static, so every instance
 * shares them and each build overwrites them; addDefaultPoints reads them and is correct only
 * after the graphic step of the same build has run.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.EndPositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.StartPositionConstraint;
import com.solmeno.transform.drawio.mxgraph.ConnectionPoints;
import com.solmeno.transform.drawio.mxgraph.IConnectionPoint;
import com.solmeno.transform.drawio.mxgraph.RelativeConnectionPoint;
import com.solmeno.transform.drawio.mxgraph.Utils;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxPoint;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds line nodes from mxGraph cells and hands the edge label to the injected text builder,
 * which receives the same parameters as the line.
 */
public class LineNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final String ORTHOGONAL = "orthogonal";

    /**
     * Style key whose true value makes the line quadratic and forces its edge style to orthogonal.
     */
    private static final String CURVED = "curved";

    /**
     * Mapping category written into the conversion report for each line; it has no effect on the
     * built graphic.
     */
    private enum LINE_TYPE {
        ORTHOGONAL,
        CURVED,
        STRAIGHT
    }

    private static final Logger logger = LoggerFactory.getLogger(LineNodeBuilder.class);

    /**
     * Builds the label node that is attached as a child of an edge with connections.
     */
    private final TextNodeBuilder textBuilder;

    /**
     * Exit and entry fractions and terminals of the line built most recently; set in
     * buildGraphicAndSetNodeConstraints and read later in the same build by addDefaultPoints and
     * getOriginPoint.
     */
    private static LineInfo lineInfo;

    /**
     * Report sink shared by all builders; every mapping decision below adds a summary message to
     * it.
     */
    private static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    /**
     * True when the source, the target or the parent of either is a UML lifeline; it switches
     * points, orthogonality and constraints to the sequence-diagram handling.
     */
    private static boolean isTargetShapesUMLLifeLine = false;

    /**
     * True when a terminal's parent, not the terminal itself, is the lifeline; then the parent
     * replaces the terminal when end points are placed.
     */
    private static boolean isParentUMLLifeLine = false;

    /**
     * Angle in degrees for each compass direction: east is 0, south 90, north -90 and west 180.
     */
    private enum Rotation {
        SOUTH(90), NORTH(-90), WEST(180), EAST(0);

        private final double degree;

        private Rotation(double degree) {
            this.degree = degree;
        }
    }

    public LineNodeBuilder(TextNodeBuilder textBuilder) {
        this.textBuilder = textBuilder;
    }

    @Override
    public GraphicNode buildNode(NodeBuilder.Parameters parameters) {
        // The three branches each set the node position and path; a null return never happens, but
        // the path may stay empty.
        GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));
        // Must run before the graphic is built, because that step reads the lifeline flag to turn
        // off orthogonal routing and end constraints.
        isTargetShapesUMLLifeLine = getTargetShapesUMLLifeLine(parameters);
        LineGraphic graphic = buildGraphicAndSetNodeConstraints(parameters, node);
        node.setGraphic(graphic);
        BoundingBox pointsBoundingBox = new BoundingBox();
        // Edges are routed between their terminals; a line without an id inside a stacked parent
        // spans the parent's width; any other cell is drawn across its own geometry.
        if (parameters.cell.isEdge()){
            setEdgeWithConnections(parameters, node, graphic, pointsBoundingBox);
        } else if (parameters.isParentShapeWithChildStack && parameters.cell.getId() == null) {
            setLineTransformWithParent(parameters, node, graphic, pointsBoundingBox);
        } else {
            setEdgeWithNoConnections(parameters, node, graphic, pointsBoundingBox);
        }
        return node;
    }

    /**
     * Get the correct x-min depending on the direction. Arrows that go east and west will want to have the exact left
     * of the box, whereas arrows that go north and south will want to be centered.
     * @param direction the optional direction
     * @param geometry the geometry of the cell
     * @return a double representing the minimum x for this cell
     */
    private double findMinX(Optional<String> direction, mxGeometry geometry) {
        // Any direction other than east or west, including north and south, puts the x at the
        // horizontal centre. Example: x=10, width=100, direction south gives 60; east or no
        // direction gives 10.
        if(direction.isPresent() && !direction.get().equals("east")
                                 && !direction.get().equals("west")) {
            return geometry.getX() + (geometry.getWidth() / 2.0);
        }
        return geometry.getX();
    }

    /**
     * Same as {@link #findMinX} except for the maximum x.
     */
    private double findMaxX(Optional<String> direction, mxGeometry geometry) {
        if(direction.isPresent() && !direction.get().equals("east")
                                 && !direction.get().equals("west")) {
            return geometry.getX() + (geometry.getWidth() / 2.0);
        }
        // For a horizontal line this is the right edge: x=10, width=100 gives 110.
        return geometry.getX() + geometry.getWidth();
    }

    /**
     * y-min depending on direction.
     */
    private double findMinY(Optional<String> direction, mxGeometry geometry) {
        // Only north and south make the line vertical, starting at the top edge; otherwise it sits
        // at mid-height. Example: y=20, height=40, east gives 40.
        if(direction.isPresent() && (direction.get().equals("north")
                                 ||  direction.get().equals("south"))) {
            return geometry.getY();
        }
        return geometry.getY() + (geometry.getHeight() / 2.0);
    }

    /**
     * y-max depending on direction.
     */
     private double findMaxY(Optional<String> direction, mxGeometry geometry) {
        if(direction.isPresent() && (direction.get().equals("north")
                                 ||  direction.get().equals("south"))) {
            // For a vertical line this is the bottom edge: y=20, height=40 gives 60.
            return geometry.getY() + geometry.getHeight();
        }
        return geometry.getY() + (geometry.getHeight() / 2.0);
    }

    /**
     * Builds the path for a cell that is not an edge, running across the cell's geometry
     * according to its direction.
     */
    private void setEdgeWithNoConnections(NodeBuilder.Parameters parameters, GraphicNode node,
            LineGraphic graphic, BoundingBox pointsBoundingBox) {
        mxGeometry cellGeometry = parameters.cell.getGeometry();
        // A missing direction key gives an empty Optional, which the find methods treat as a
        // horizontal line.
        Optional<String> direction = Optional.ofNullable(parameters.styleMap.get("direction"));

        double minX = findMinX(direction, cellGeometry);
        double minY = findMinY(direction, cellGeometry);
        double maxX = findMaxX(direction, cellGeometry);
        double maxY = findMaxY(direction, cellGeometry);

        Point min = new Point(minX, minY, Unit.pixel);
        Point max = new Point(maxX, maxY, Unit.pixel);
        // The node sits at the world start point; the path below is stored relative to it.
        node.getTransform().setPosition(min);
        List<Point> points = new ArrayList<>();
        points.add(min);
        // Waypoints from the parameters go between the two computed ends, so the path runs start,
        // waypoints, end.
        points.addAll(parameters.points);
        points.add(max);
        // Subtracting the first point makes the path start at (0,0). Example: geometry x=10, y=20,
        // width=100, height=40 and no direction give ends (10,40) and (110,40), so the path
        // becomes (0,0),(100,0).
        Point origin = points.get(0);
        //Get the points relative to origin (0,0)
        points = points.stream().map(p -> new Point(p.getX().getValue() - origin.getX().getValue(),
                p.getY().getValue() - origin.getY().getValue(), Unit.pixel)).collect(Collectors.toList());
        graphic.getPath().addAll(points);
        // The box is fitted to the relative points, so in the example above its dimensions are 100
        // by 0.
        pointsBoundingBox.fit(points);
        graphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
    }

    /**
     * Set the line as a transform off of its parent width and y coordinate. This will ensure that the
     * line spans perfectly through the child shape.
     */
    private void setLineTransformWithParent(NodeBuilder.Parameters parameters, GraphicNode node,
                                            LineGraphic graphic, BoundingBox pointsBoundingBox) {
        // Reads the parent's geometry, so the cell must have a parent; the parent's width sets the
        // line length.
        mxGeometry parentGeometry = parameters.cell.getParent().getGeometry();
        mxGeometry lineGeometry = parameters.cell.getGeometry();

        //use the line's y position, but set the width to the parent's width
        double lineYPosition = lineGeometry.getY();
        double parentWidth = parentGeometry.getWidth();

        List<Point> points = new ArrayList<>();
        // The x runs from 0 to the parent's width, and the y is the line's own y within the
        // parent. Example: parent width 200 and line y 30 give (0,30) to (200,30).
        Point startPoint = new Point(0.0, lineYPosition, Unit.pixel);
        Point endPoint = new Point(parentWidth, lineYPosition, Unit.pixel);
        points.add(new Point(0.0, lineGeometry.getY(), Unit.pixel));
        points.add(new Point(parentWidth, lineGeometry.getY(), Unit.pixel));
        
        //set point values
        pointsBoundingBox.setMinMax(startPoint, endPoint);
        // Position is (0,0), so the path points act directly as coordinates within the parent.
        node.getTransform().setPosition(new Point(0.0, 0.0, Unit.pixel));

        //add points to graphic
        graphic.getPath().clear();
        graphic.getPath().add(0, startPoint);
        graphic.getPath().add(1, endPoint);
        graphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
    }

    private void setEdgeWithConnections(NodeBuilder.Parameters parameters, GraphicNode node,
                                        LineGraphic graphic, BoundingBox pointsBoundingBox) {
        // This is the same list object as parameters.points, so removals and inserts made by
        // addDefaultPoints show up here although its return value is ignored.
        List<Point> points = parameters.points;
        addDefaultPoints(parameters);

        // With no point left after defaults, the node keeps an empty path, no bounding box and no
        // label.
        if (points.size() == 0) {
            return;
        }
        pointsBoundingBox.fit(points);
        Point worldPosition = pointsBoundingBox.getCenter();
        List<Point> localPoints = parameters.points.stream()
                .map(p -> new Point(p.getX().subtract(worldPosition.getX()),
                        p.getY().subtract(worldPosition.getY()))).collect(Collectors.toList());
        graphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
        // The node is placed at the top-left of the box around the world points, and the path is
        // offset from that corner.
        node.getTransform().setPosition(pointsBoundingBox.getMin());
        
        // Example: points (50,10) and (150,80) give position (50,10), path (0,0),(100,70) and box
        // dimensions 100 by 70.
        Point origin = pointsBoundingBox.getMin();
        List<Point> newPoints = points.stream().map(p -> new Point(p.getX().getValue() - origin.getX().getValue(),
                p.getY().getValue() - origin.getY().getValue(), Unit.pixel)).collect(Collectors.toList());
        graphic.getPath().addAll(newPoints);

        // Locks are computed from the world points; only the count of points matters there.
        setLockSegment(points, graphic);

        Node textNode = textBuilder.buildNode(parameters);
        // The cast expects the text builder to return a GraphicNode whenever it returns a label.
        if (textNode != null){
            BoundingBox localBoundingBox = new BoundingBox();
            // The label box covers the same world extent as the line's points, not the relative
            // path.
            localBoundingBox.fit(points);

            ((GraphicNode) textNode).getGraphic().getProperties().getBoundingBox().setMinMax(localBoundingBox);
            node.getChildren().add(textNode);
        }
    }

    /*
     Return the first point, or the last one when the source cell lies
     to the right of the target cell.
     */
    private static Point getOriginPoint(List<Point> points) {
        // Uses the top-left corners of the terminal geometries from lineInfo. Example: source
        // x=200 and target x=50 return the last point; equal x values return the first.
        Point sourcePoint = lineInfo.sourceCell != null
                ? new Point(lineInfo.sourceCell.getGeometry().getX(), lineInfo.sourceCell.getGeometry().getY(), Unit.pixel)
                : null;
        Point targetPoint = lineInfo.targetCell != null
                ? new Point(lineInfo.targetCell.getGeometry().getX(), lineInfo.targetCell.getGeometry().getY(), Unit.pixel)
                : null;

        Point origin;
        if(sourcePoint != null && targetPoint != null){
            origin = (sourcePoint.getX().getValue() <= targetPoint.getX().getValue()) ? points.get(0) : points.get(points.size() - 1);
        }
        else{
            origin = points.get(0);
        }
         return origin;
    }

    private void setLockSegment(List<Point> points, LineGraphic lineGraphic) {
        // A path of fewer than two points has no segment to lock.
        if (points.size() < 2) {
            return;
        }
        //To lock segments between points, otherwise line can go in any shape
        for (int i = 1; i < points.size() - 1; i++) {
            int segmentIndex = i - 1;
            lineGraphic.setLockedSegment(segmentIndex, LineGraphic.LockSegmentType.STRONG.getValue());
        }
    }

    /**
     * Calculate and insert exitX and entryX into the path if it was unavailable.
     * @param parameters the build parameters holding the line's points
     * @return the updated list of points
     */
    private List<Point> addDefaultPoints(NodeBuilder.Parameters parameters) {
        // Works on parameters.points in place; the returned list is that same object.
        List<Point> points = parameters.points;
        mxGeometry geometry = parameters.cell.getGeometry();
        // Stored terminal points from the geometry suppress the default end points added further
        // down.
        mxPoint mxSourcePoint = geometry == null ? null : geometry.getSourcePoint();
        mxPoint mxTargetPoint = geometry == null ? null : geometry.getTargetPoint();
        // Lifeline lines replace all their points with a horizontal pair and skip the rest of this
        // method.
        if(isTargetShapesUMLLifeLine) {
            addDefaultSequenceLinePoints(parameters, mxSourcePoint, mxTargetPoint);
            return parameters.points;
        }
        mxICell sourceCell = parameters.cell.getTerminal(true);
        mxICell targetCell = parameters.cell.getTerminal(false);
        Point worldSource = parameters.worldSourcePoint;
        Point worldTarget = parameters.worldTargetPoint;

        //remove invalid points
        if (sourceCell != null && worldSource != null) {
            double sourceX = (worldSource != null) ? worldSource.getX().getValue() : sourceCell.getGeometry().getX();
            double sourceY = (worldSource != null) ? worldSource.getY().getValue() : sourceCell.getGeometry().getY();
            double sourceWidth = sourceCell.getGeometry().getWidth();
            double sourceHeight = sourceCell.getGeometry().getHeight();
            Point firstPoint = points.size() > 0 ? points.get(0) : null;
            if (firstPoint != null) {
                RelativeConnectionPoint.Position position = RelativeConnectionPoint.calculatePointPositionRelativeToShape(firstPoint.getX().getValue(), firstPoint.getY().getValue(), sourceX, sourceY, sourceWidth, sourceHeight,true);
                if (position.equals(RelativeConnectionPoint.Position.INSIDE)) {
                    parameters.points.remove(0);
                }
            }
        }
        if (targetCell != null && worldTarget != null) {
            double targetX = (worldTarget != null) ? worldTarget.getX().getValue() : targetCell.getGeometry().getX();
            double targetY = (worldTarget != null) ? worldTarget.getY().getValue() : targetCell.getGeometry().getY();
            double targetWidth = targetCell.getGeometry().getWidth();
            double targetHeight = targetCell.getGeometry().getHeight();
            // At most one point is removed at each end; an empty list skips the check.
            Point lastPoint = points.size() > 0 ? points.get(points.size() - 1) : null;
            if (lastPoint != null) {
                RelativeConnectionPoint.Position position = RelativeConnectionPoint.calculatePointPositionRelativeToShape(lastPoint.getX().getValue(), lastPoint.getY().getValue(), targetX, targetY, targetWidth, targetHeight,true);
                if (position.equals(RelativeConnectionPoint.Position.INSIDE)) {
                    parameters.points.remove(parameters.points.size() - 1);
                }
            }
        }
        // get source point
        if(mxSourcePoint == null && (lineInfo.getSourceCell() != null)) {
            mxGeometry sourceCellGeometry = lineInfo.getSourceCell().getGeometry();
            double exitX = lineInfo.getExitX();
            double exitY = lineInfo.getExitY();
            double exitDx = lineInfo.getExitDx();
            double exitDy = lineInfo.getExitDy();

            double sourceWidth = sourceCellGeometry.getWidth();
            double sourceHeight = sourceCellGeometry.getHeight();
            double sourceStartX = sourceCellGeometry.getX();
            double sourceStartY = sourceCellGeometry.getY();

            double xsource = sourceStartX + sourceWidth * exitX;
            double ysource = sourceStartY + sourceHeight * exitY;

            // Inserted at index 0 so it becomes the first point, ahead of any waypoint.
            points.add(0, new Point(xsource, ysource, Unit.pixel));
        }

        // get target point
        if(mxTargetPoint == null && (lineInfo.getTargetCell() != null)) {
            mxGeometry targetCellGeometry = lineInfo.getTargetCell().getGeometry();
            double entryX = lineInfo.getEntryX();
            double entryY = lineInfo.getEntryY();
            double entryDx = lineInfo.getEntryDx();
            double entryDy = lineInfo.getEntryDy();

            double targetWidth = targetCellGeometry.getWidth();
            double targetHeight = targetCellGeometry.getHeight();
            double targetStartX = targetCellGeometry.getX();
            double targetStartY = targetCellGeometry.getY();

            double xTarget = targetStartX + targetWidth * entryX;
            double yTarget = targetStartY + targetHeight * entryY;

            points.add(new Point(xTarget, yTarget, Unit.pixel));
        }
        return points;
    }

    /* Add source & target points to sequence Line Connector */
    private List<Point> addDefaultSequenceLinePoints(NodeBuilder.Parameters parameters, mxPoint mxSourcePoint, mxPoint mxTargetPoint) {
        // The list is built but the points are written into parameters.points, which the caller
        // keeps using.
        List<Point> changeLinePoint = new ArrayList<>();
        mxICell cell = parameters.cell;
        mxICell sourceCell = cell.getTerminal(true);
        mxICell targetCell = cell.getTerminal(false);
        // When a terminal sits inside a lifeline, the lifeline itself is used, so the end lands on
        // the lifeline's centre line instead of the child shape.
        if(isParentUMLLifeLine) {
            sourceCell = (sourceCell != null && sourceCell.getParent() != null && isUMLLifeLine((mxCell)sourceCell.getParent())) ?
                    sourceCell.getParent() : sourceCell;
            targetCell = (targetCell != null && targetCell.getParent() != null && isUMLLifeLine((mxCell)targetCell.getParent())) ?
                    targetCell.getParent() : targetCell;
        }
        // One y is used for both ends, which keeps the message line horizontal; it is read before
        // the points are cleared because it may come from the first waypoint.
        double yCorodinate = getYCordinate(mxSourcePoint, mxTargetPoint, parameters.points, sourceCell != null ? sourceCell : targetCell);
        // Every existing point, waypoints included, is removed.
        parameters.points.removeAll(parameters.points);    // Remove all initial points
        if (sourceCell != null) {
            // The x is the horizontal centre of the terminal. Example: source x=100, width=100 and
            // target x=400, width=60 with y 220 give (150,220) and (430,220).
            double xCorodinate = sourceCell.getGeometry().getX() + sourceCell.getGeometry().getWidth() * 0.5;   // Shape Center Co-ordinates
            parameters.points.add(0, new Point(xCorodinate, yCorodinate, Unit.pixel));
        } else if (mxSourcePoint != null) {
            // With no source terminal, the stored source point is used as is; with neither, the
            // line has no start point.
            parameters.points.add(0, new Point(mxSourcePoint.getX(), mxSourcePoint.getY(), Unit.pixel));
        }

        if (targetCell != null) {
            double xCorodinate = targetCell.getGeometry().getX() + targetCell.getGeometry().getWidth() * 0.5;   // Shape Center Co-ordinates
            parameters.points.add(new Point(xCorodinate, yCorodinate, Unit.pixel));
        } else if (mxTargetPoint != null) {
            // With neither a target terminal nor a stored target point, no end point is added.
            parameters.points.add(new Point(mxTargetPoint.getX(), mxTargetPoint.getY(), Unit.pixel));
        }

        return parameters.points;
    }

    private double getYCordinate(mxPoint mxSourcePOint, mxPoint mxTargetPoint, List<Point> points, mxICell terminal) {
        double yCoordinate;
        // Priority: stored source point, then stored target point, then the terminal centre when
        // there are no waypoints, and last the first waypoint.
        if (mxSourcePOint != null) {
            yCoordinate = mxSourcePOint.getY();
        } else if (mxTargetPoint != null) {
            yCoordinate = mxTargetPoint.getY();
        } else if (points.isEmpty()) {
            // With no stored point and no waypoint, the line runs at the terminal's vertical centre.
            yCoordinate = terminal.getGeometry().getCenterY();
        } else {
            yCoordinate = points.get(0).getY().getValue();
        }
        return yCoordinate;
    }

    /**
     * Shared by edges and line shapes; it also writes the resolved connection data into lineInfo
     * and may change the caller's style map.
     */
    public static LineGraphic buildGraphicAndSetNodeConstraints(NodeBuilder.Parameters parameters, GraphicNode node) {
        LineGraphic graphic = new LineGraphic();
        mxICell cell = parameters.cell;
        Map<String, String> styleMap = parameters.styleMap;

        mxICell sourceCell = cell.getTerminal(true);
        mxICell targetCell = cell.getTerminal(false);

        // curved line
        boolean isCurved = StyleUtils.styleStringToBoolean(styleMap.get(CURVED), false);
        if (isCurved) {
            graphic.setInterpolationType(LineGraphic.InterpolationType.quadratic);
            // Writes into the caller's style map, so later checks here treat a curved line as
            // orthogonal, and it also reports the ORTHOGONAL type unless it is a lifeline line.
            styleMap.put("edgeStyle", "orthogonalEdgeStyle");
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_WAYPOINT_MAPPED
                    .format(new Object[]{styleMap.get("edgeStyle"), LINE_TYPE.CURVED}));
        }

        IConnectionPoint connectionPoints;
        String edgeStyle = styleMap.get("edgeStyle");
        Point worldSource = parameters.worldSourcePoint;
        Point worldTarget = parameters.worldTargetPoint;

        // Relative connection points are used only for orthogonal edges with waypoints and both
        // terminals; every other case uses the rotation-aware ConnectionPoints.
        if(parameters.points.size() > 0 && sourceCell != null && targetCell != null && edgeStyle != null && edgeStyle.equals("orthogonalEdgeStyle")) {
            connectionPoints = new RelativeConnectionPoint(sourceCell, targetCell, parameters.points, worldSource, worldTarget);
        } else {
            double sourceRotation = parameters.getSourceRotation();
            double targetRotation = parameters.getTargetRotation();
            connectionPoints = new ConnectionPoints(sourceCell, targetCell, sourceRotation, targetRotation, cell, styleMap, worldSource, worldTarget);
        }

        // An explicit style value wins over the computed one, and negatives are clamped to 0:
        // "-0.2" gives 0. There is no upper clamp, and a non-numeric string makes parseDouble
        // throw NumberFormatException.
        double exitX = Math.max(Double.parseDouble(styleMap.getOrDefault("exitX", connectionPoints.getExitX())), 0.0);
        double exitY = Math.max(Double.parseDouble(styleMap.getOrDefault("exitY", connectionPoints.getExitY())), 0.0);
        double entryX = Math.max(Double.parseDouble(styleMap.getOrDefault("entryX", connectionPoints.getEntryX())), 0.0 );
        double entryY = Math.max(Double.parseDouble(styleMap.getOrDefault("entryY", connectionPoints.getEntryY())), 0.0);
        // Offsets default to 0 and are stored in lineInfo without clamping.
        double entryDx =  Double.parseDouble(styleMap.getOrDefault("entryDx", "0"));
        double entryDy =  Double.parseDouble(styleMap.getOrDefault("entryDy", "0"));
        double exitDx = Double.parseDouble(styleMap.getOrDefault("exitDx", "0"));
        double exitDy = Double.parseDouble(styleMap.getOrDefault("exitDy", "0"));

        // A loop on one cell that leaves and enters at the same fraction gets no default end
        // arrow.
        boolean isCoterminal = sourceCell != null &&  sourceCell == targetCell && exitX == entryX && exitY == entryY;
        // Must be set before addDefaultPoints runs for this line, which reads these values.
        lineInfo = new LineInfo(exitX, exitY, entryX, entryY, sourceCell, targetCell, entryDx, entryDy, exitDx, exitDy);

        // determine if we'll have any endpoints.
        String defaultArrowType = "none";
        boolean isOrthogonalOrNone = "orthogonalEdgeStyle".equals(edgeStyle) || "none".equals(edgeStyle) || edgeStyle == null;
        // A classic end arrow is the default when the line is not coterminal, has a target or edge
        // style none, and names no endArrow. Example: a dangling line with no edge style ends with
        // no arrow.
        if(!isCoterminal && ("none".equals(styleMap.get("edgeStyle")) || targetCell != null) && !styleMap.containsKey("endArrow")) {
            defaultArrowType = "classic";
        }

        // The start arrow defaults to none, and the fill flags default to false.
        int startArrow = Utils.getArrowType(styleMap.getOrDefault("startArrow", "none"), StyleUtils.styleStringToBoolean(styleMap.get("startFill") , false));
        int endArrow = Utils.getArrowType(styleMap.getOrDefault("endArrow", defaultArrowType), StyleUtils.styleStringToBoolean(styleMap.get("endFill") , false));
        graphic.setStartGraphic(buildArrowGraphic(startArrow));
        graphic.setEndGraphic(buildArrowGraphic(endArrow));

        // Since && binds tighter than ||, edge style none counts as orthogonal only when the
        // geometry holds at least one waypoint; lifeline lines are never orthogonal.
        boolean isOrthogonal = ("orthogonalEdgeStyle".equals(styleMap.get("edgeStyle"))
                || "isometricEdgeStyle".equals(styleMap.get("edgeStyle"))
                || "elbowEdgeStyle".equals(styleMap.get("edgeStyle"))
                || "none".equals(styleMap.get("edgeStyle")) && (parameters.cell.getGeometry() != null && parameters.cell.getGeometry().getPoints() != null && parameters.cell.getGeometry().getPoints().size() > 0)
                || "entityRelationEdgeStyle".equals(styleMap.get("edgeStyle")))
                && !isTargetShapesUMLLifeLine ;
        if (isOrthogonal) {
            // Rounding gives a 10 px corner radius and applies only to orthogonal lines.
            if (StyleUtils.styleStringToBoolean(styleMap.get("rounded"), false) ) {
                graphic.setCornerRadius(new UnitValue(10.0, Unit.pixel));
            }
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_WAYPOINT_MAPPED
                    .format(new Object[]{styleMap.get("edgeStyle"), LINE_TYPE.ORTHOGONAL}));
        }
        if (!isOrthogonal && !isCurved) {
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_WAYPOINT_MAPPED
                    .format(new Object[]{styleMap.get("edgeStyle"), LINE_TYPE.STRAIGHT}));
        }
        // Reported for every line, with the style's shape name or "Line" when it is absent.
        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_TYPE_MAPPED
                .format(new Object[]{styleMap.getOrDefault("shape", "Line"), "Line"}));
        graphic.setOrthoganol(isOrthogonal);

        // The start constraint ties the line to the source node id at the exit fractions; lifeline
        // lines get none because their ends are placed at lifeline centres.
        if(sourceCell != null && !isTargetShapesUMLLifeLine) {
            StartPositionConstraint constraint = new StartPositionConstraint();
            constraint.setNodeId(IdUtils.getIdOrNewUUID(sourceCell.getId()));
            constraint.setPx(exitX);
            constraint.setPy(exitY);
            node.getConstraints().setStartConstraint(constraint);
        }

        if(targetCell != null && !isTargetShapesUMLLifeLine) {
            EndPositionConstraint constraint = new EndPositionConstraint();
            constraint.setNodeId(IdUtils.getIdOrNewUUID(targetCell.getId()));
            constraint.setPx(entryX);
            constraint.setPy(entryY);
            node.getConstraints().setEndConstraint(constraint);
        }

        LineStyle lineStyle = graphic.getStyle();
        Color strokeColor = StyleUtils.styleStringToColor(styleMap.get("strokeColor"), null, Color.BLACK);
        if (strokeColor != null) {
            lineStyle.setColor(strokeColor);
        }
        // Stroke width defaults to 1 px.
        lineStyle.setWidth(new UnitValue(StyleUtils.styleStringToDouble(styleMap.get("strokeWidth"), 1.0), Unit.pixel));
        if (StyleUtils.styleStringToBoolean(styleMap.get("dashed"), false)){
            // The pattern is split on single spaces, and each value is truncated to int: "3.5 2"
            // gives [3,2].
            String dashPattern = StyleUtils.styleStringOrDefault(styleMap.get("dashPattern"), "4 4");
            int[] dashPatternValues = Arrays.stream(dashPattern.split(" ")).map(s->(int)Double.parseDouble(s)).mapToInt(Integer::intValue).toArray();
            lineStyle.setPattern(LineStyle.getPattern(dashPatternValues));
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_DASH_PATTERN.format(new Object[]{dashPattern}));
        }

        GraphicProperties properties = graphic.getProperties();
        properties.setLibrary("com.solmeno.shape.basic.basic_v1.default");
        properties.setType("com.solmeno.shape.basic.basic_v1.default.line");
        // Runs last and may record the hop style on the parameters as well as on the graphic.
        buildHopType(parameters, graphic);

        return graphic;
    }

    /**
     * Sets both static lifeline flags as a side effect and returns the combined one. The terminals
     * are cast to mxCell, while null terminals are handled by isUMLLifeLine.
     */
    private static boolean getTargetShapesUMLLifeLine(NodeBuilder.Parameters parameters) {
        mxICell cell = parameters.cell;
        Map<String, String> styleMap = parameters.styleMap;
        mxICell sourceCell = cell.getTerminal(true);
        mxICell targetCell = cell.getTerminal(false);

        boolean isUMLLifeLine = isUMLLifeLine((mxCell)sourceCell) || isUMLLifeLine((mxCell)targetCell);
        isParentUMLLifeLine = (sourceCell != null && sourceCell.getParent() != null && isUMLLifeLine((mxCell)sourceCell.getParent())) ||
                (targetCell != null && targetCell.getParent() != null && isUMLLifeLine((mxCell)targetCell.getParent()));
        isTargetShapesUMLLifeLine =  isUMLLifeLine || isParentUMLLifeLine;
        return isTargetShapesUMLLifeLine;
    }

    private static boolean isUMLLifeLine(mxCell cell) {
        // A substring match, so any style text containing umlLifeline counts.
        return cell != null && cell.getStyle() != null && cell.getStyle().contains("umlLifeline");
    }

    private static void buildHopType(NodeBuilder.Parameters parameters, LineGraphic graphic) {
        String mappedHopType = parameters.styleMap.get("jumpStyle");
        // Without jumpStyle the graphic keeps its default hop type and nothing is reported.
        if (mappedHopType == null) {
            return;
        }
        String hopType = getHopType(parameters.styleMap.get("jumpStyle"));
        // Values mapped to null, namely none or any unknown value, leave both the parameters and
        // the graphic unchanged.
        if (hopType != null) {
            parameters.addLineHopStyle(hopType);
            graphic.setHopType(hopType);
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.LINE_HOP_TYPE_MAPPED
                    .format(new Object[]{mappedHopType, hopType}));
        }
    }

    private static String getHopType(String hopType) {
        // The caller guarantees a non-null value, since switching on a null string throws. Both
        // gap and line map to blank-space.
        switch (hopType) {
            case "arc":
                return "semi-circle";
            case "gap":
            case "line":
                return "blank-space";
            case "none":
                return null;
            case "sharp":
                return "rectangular-hop";
            default:
                return null;
        }
    }

    /**
     * Builds an arrow graphic with a custom library for arrows and a specified arrow type number.
     * @param arrowType the arrow type number, generated by {@link Utils#getArrowType(String, boolean)}
     * @return a shape graphic object with the correct properties set
     */
    private static ShapeGraphic buildArrowGraphic(int arrowType) {
        // The type is the arrow number written as decimal text, so arrow 3 becomes "3".
        ShapeGraphic graphic = new ShapeGraphic();
        graphic.getProperties().setLibrary("com.solmeno.shape.arrow_styles");
        graphic.getProperties().setType(Integer.toString(arrowType));
        return graphic;
    }

    /**
     * Holds the resolved connection data for one line. Exit and entry fractions are already
     * clamped to zero or above, and the offsets are stored as parsed.
     */
    private static class LineInfo {
        private double exitX;
        private double exitY;
        private double entryX;
        private double entryY;
        private mxICell sourceCell;
        private mxICell targetCell;
        private double entryDx;
        private double entryDy;
        private double exitDx;
        private double exitDy;

        public LineInfo(double exitX, double exitY, double entryX, double entryY, mxICell sourceCell,
                        mxICell targetCell, double entryDx, double entryDy, double exitDx, double exitDy) {
            this.exitX = exitX;
            this.exitY = exitY;
            this.entryX = entryX;
            this.entryY = entryY;
            this.sourceCell = sourceCell;
            this.targetCell = targetCell;
            this.entryDx = entryDx;
            this.entryDy = entryDy;
            this.exitDx = exitDx;
            this.exitDy = exitDy;
        }

        public double getExitX() {
            return exitX;
        }

        public double getExitY() {
            return exitY;
        }

        public double getEntryX() {
            return entryX;
        }

        public double getEntryY() {
            return entryY;
        }

        public mxICell getSourceCell() {
            return sourceCell;
        }

        public mxICell getTargetCell() {
            return this.targetCell;
        }

        public double getEntryDx() {
            return entryDx;
        }

        public double getEntryDy() {
            return entryDy;
        }

        public double getExitDx() {
            return exitDx;
        }

        public double getExitDy() {
            return exitDy;
        }

    }
}
