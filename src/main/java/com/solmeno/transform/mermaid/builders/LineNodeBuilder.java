/*
 * Turns one edge DTO, either a flowchart link or a sequence message, into a scene node that holds
 * a line graphic and any label text nodes. buildNode is the entry point and works in a fixed
 * order. It picks the line type and library for the diagram type, sets the arrowheads and style,
 * and turns the edge points into pixel points. It then adds the label children. When both end
 * nodes are given, it extends the points to their attachment points before building the path and
 * the start and end position constraints. The path and bounding box are built from the final point
 * list, so the extension must come before setConnectionPaths.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.constraint.EndPositionConstraint;
import com.solmeno.transform.diagram.scene.constraint.StartPositionConstraint;
import com.solmeno.transform.mermaid.dto.BaseLineDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidEdgeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.mermaid.dto.sequenceDiagram.MessageDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.LineUtils;
import com.solmeno.transform.mermaid.utils.LogUtils;
import com.solmeno.transform.mermaid.utils.NodeUtils;
import com.solmeno.transform.mermaid.utils.RelativeConnectionPoint;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;
import com.solmeno.transform.tools.IdUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.slf4j.LoggerFactory;

public class LineNodeBuilder {
    private final static org.slf4j.Logger log = LoggerFactory.getLogger(LineNodeBuilder.class);
    private final Logger logger = Logger.getLogger(LineNodeBuilder.class.getName());
    /**
     * Keys of the map returned by getLineGraphicPropertiesForDiagramType, which buildNode reads to
     * create the default line graphic.
     */
    public final static String LINE_TYPE = "LineType";
    public final static String LINE_LIBRARY = "LineLibrary";

    public LineNodeBuilder() {
    }

    /**
     * Gives the line a fixed line shape and a width of 1 pixel. buildNode overrides the width
     * later through SetEdgeStyle when CSS or a "thick" pattern applies.
     */
    public LineGraphic getDefaultLineGraphic(String lineType, String lineLibrary) {
        LineGraphic lineGraphic = new LineGraphic();
        lineGraphic.getProperties().setType(lineType);
        lineGraphic.getProperties().setLibrary(lineLibrary);
        lineGraphic.getProperties().setShape("com.solmeno.shape.line");
        lineGraphic.getStyle().setWidth(new UnitValue(1.0, Unit.pixel));
        return lineGraphic;
    }

    /**
     * Either connection may be null. Only when both are present are the points extended and
     * constraints added. An order of -1 leaves the node's order unset.
     */
    public GraphicNode buildNode(GraphicNode startConnection, GraphicNode endConnection, BaseLineDTO edge, String diagramType, int order) {
        if (startConnection != null && endConnection != null) {
            log.debug("Building edge node from node: " + startConnection.getId() + " to node: " + endConnection.getId() + " for " + diagramType + " diagram");
        } else {
            log.debug("Building edge node for " + diagramType + " diagram");
        }
        GraphicNode lineGraphicNode = new GraphicNode();
        // The "sequence" entry casts the edge to MessageDTO, so a sequence edge of another DTO
        // type fails here with a ClassCastException.
        HashMap<String, String> lineGraphicProperties = getLineGraphicPropertiesForDiagramType(diagramType, edge);
        LineGraphic lineGraphic = getDefaultLineGraphic(lineGraphicProperties.get(LINE_TYPE), lineGraphicProperties.get(LINE_LIBRARY));
        // Flowchart links carry arrow names that getArrowType maps to library numbers, while
        // messages already carry the numbers. Any other edge type keeps the line without start or
        // end graphics.
        if (edge instanceof MermaidEdgeDTO) {    // In case of link (flowchart nodes)
            int startArrow = getArrowType(((MermaidEdgeDTO) edge).getValue().getArrowTypeStart());
            int endArrow = getArrowType(((MermaidEdgeDTO) edge).getValue().getArrowTypeEnd());
            lineGraphic.setStartGraphic(buildArrowGraphic(startArrow));
            lineGraphic.setEndGraphic(buildArrowGraphic(endArrow));
        } else if (edge instanceof MessageDTO) {    // In case of message (sequence diagram nodes)
            int startArrow = ((MessageDTO) edge).getArrowTypeStart();
            int endArrow = ((MessageDTO) edge).getArrowTypeEnd();
            lineGraphic.setStartGraphic(buildArrowGraphic(startArrow));
            lineGraphic.setEndGraphic(buildArrowGraphic(endArrow));
        } else {
            log.warn("Unsupported edge type for setting arrow styles");
        }
        // Set explicit/implicit styles on links
        SetEdgeStyle(edge, lineGraphic);
        List<MermaidPointDTO> points = edge.getPoints();
        // For class nodes this changes the edge's own point list in place, so the result is seen
        // through `points` and the returned value is not needed here.
        updatePointsForClassNodeConnection(startConnection, endConnection, points);
        // Collinear points give a straight line. A null point list falls to the else branch and
        // gives an orthogonal, quadratically interpolated line.
        if (points != null && LineUtils.arePointsOnStraightLine(points)) {
            // Set line as straight when the points are in straight line
            lineGraphic.setOrthoganol(false);
        } else {
            lineGraphic.setOrthoganol(true);
            lineGraphic.setInterpolationType(LineGraphic.InterpolationType.quadratic);
        }
        // Stays empty when the edge has no points, and setConnectionPaths then adds no path.
        List<Point> linePoints = new ArrayList<>();
        if (points != null) {
            linePoints = points.stream()
                    .map(p -> new Point(p.getX(), p.getY(), Unit.pixel))
                    .collect(Collectors.toList());
        }
        String labelText = edge.getLabel();
        if (labelText != null && !labelText.isEmpty()) {
            // Labels are only built for MermaidEdgeDTO and MessageDTO. Any other labelled edge
            // type throws here, although for arrows such a type only logs a warning.
            BaseTextDTO baseTextDTO;
            if (edge instanceof MermaidEdgeDTO) {
                baseTextDTO = (MermaidEdgeDTO) edge;
            } else if (edge instanceof MessageDTO) {
                baseTextDTO = (MessageDTO) edge;
            } else {
                log.error("Invalid edge type DTO");
                throw new RuntimeException("Invalid edge type DTO");
            }
            TextNodeBuilder textNodeBuilder = new TextNodeBuilder();
            GraphicNode textNode = textNodeBuilder.build(baseTextDTO, diagramType, edge.getCssStyles());
            // Places message labels by a fraction along the line and a perpendicular offset. For a
            // left-to-right message (startX 100, stopX 300) the offset is -15 at t 0.5. Right to
            // left (startX 300, stopX 100) flips it to 15. A self message with the sequence
            // visible gets -20 at t 0.2.
            if (baseTextDTO instanceof MessageDTO) {
                MessageDTO edgeDTO = (MessageDTO) edge;
                double prepValue = edgeDTO.getStartX() > edgeDTO.getStopX() ?  // For right to left message flow
                        15.0
                        :
                        (edgeDTO.isSelfMessage() && edgeDTO.getSequenceVisible()) ?
                                -20.0
                                :
                                -15.0;
                double lineTValue = edgeDTO.isSelfMessage() ? 0.2 : 0.5;    // For self messages at corner and other at center
                TextGraphic startNodeGraphic = (TextGraphic) textNode.getGraphic();
                startNodeGraphic.getStyle().setLineTValue(lineTValue);
                startNodeGraphic.getStyle().setLinePerpValue(prepValue);
                startNodeGraphic.getStyle().setHorizontalOverflow(HorizontalOverflow.both);
            }
            lineGraphicNode.getChildren().add(textNode);
        }
        // Start and end labels use black text when the edge has no CSS styles.
        String textColor = edge.getCssStyles() != null ? edge.getCssStyles().getTextColor() : "#000000";
        String startLabel = edge.getStartLabel();
        if (startLabel != null && !startLabel.isEmpty()) {
            // The label box width is estimated at 8 px per character, so "1..*" gives 32 px by 12
            // px, with font size "11".
            GraphicNode startTextNode = TextNodeUtil.generateTextNode(startLabel, startLabel.length() * 8.0, 12.0, textColor, "justify", "11");
            TextGraphic startNodeGraphic = (TextGraphic) startTextNode.getGraphic();
            // The start label sits 20% along the line and 15 px to one side. The end label below
            // uses 80% and -15 px, the other side, and each is tagged with its cardinality end.
            startNodeGraphic.getStyle().setLineTValue(0.2);
            startNodeGraphic.getStyle().setLinePerpValue(15.0);
            startNodeGraphic.getStyle().setHorizontalOverflow(HorizontalOverflow.both);
            startNodeGraphic.getStyle().setCardinalityType("begin");
            lineGraphicNode.getChildren().add(startTextNode);
            log.debug("Added start label text node to line graphic in " + diagramType);
        }
        String endLabel = edge.getEndLabel();
        if (endLabel != null && !endLabel.isEmpty()) {
            GraphicNode endTextNode = TextNodeUtil.generateTextNode(endLabel, endLabel.length() * 8.0, 12.0, textColor, "justify", "11");
            TextGraphic endNodeGraphic = (TextGraphic) endTextNode.getGraphic();
            endNodeGraphic.getStyle().setLineTValue(0.8);
            endNodeGraphic.getStyle().setLinePerpValue(-15.0);
            endNodeGraphic.getStyle().setHorizontalOverflow(HorizontalOverflow.both);
            endNodeGraphic.getStyle().setCardinalityType("end");
            lineGraphicNode.getChildren().add(endTextNode);
            log.debug("Added end label text node to line graphic in " + diagramType);
        }
        log.debug("Added text node to line graphic.");
        // Every call assigns a fresh UUID, so building the same edge twice gives two distinct
        // nodes.
        lineGraphicNode.setId(IdUtils.getNewUUID());
        // This branch reads the first and last point of linePoints, so the edge must supply at
        // least one point when both connections are given.
        if (startConnection != null && endConnection != null) {
            RelativeConnectionPoint relativeConnectionPoint =
                    new RelativeConnectionPoint(startConnection, endConnection, linePoints);
            extendLinePoints(linePoints, startConnection, endConnection, relativeConnectionPoint);
            setConnectionPaths(lineGraphicNode, lineGraphic, linePoints);
            lineGraphic.setStartConnectionNode(startConnection);
            lineGraphic.setEndConnectionNode(endConnection);
            lineGraphicNode.setGraphic(lineGraphic);
            addConstraints(lineGraphicNode, endConnection, startConnection, relativeConnectionPoint);
            log.debug("Added constraints and connection paths for start and end nodes.");
        } else {
            setConnectionPaths(lineGraphicNode, lineGraphic, linePoints);
            lineGraphicNode.setGraphic(lineGraphic);
            log.debug("Added connection paths without start and/or end nodes.");
        }
        // -1 is the sentinel for keeping the node's default order.
        if (order != -1) {
            lineGraphicNode.setOrder(order);
        }

        // for class diagram if new line is added as node it is added on top of the previous nodes
        if ("classDiagram".equals(diagramType) || "class".equals(diagramType)) {
            lineGraphicNode.setAutoOrder(true);
        }

        log.debug(LogUtils.createLog("edge node created", lineGraphicNode));
        return lineGraphicNode;
    }

    // Function to update the points for class nodes by removing points that are inside the bounding box
    // of the start or end node and adding a new point as the center of the max Y value of the bounding box
    private List<MermaidPointDTO> updatePointsForClassNodeConnection(GraphicNode startConnection, GraphicNode endConnection, List<MermaidPointDTO> points) {
        // Check if the startConnection is a class node
        if (NodeUtils.isClassNode(startConnection)) {
            // Uses the node's transformed bounding box, so points are tested in the same
            // coordinates as the edge points. The replacement point is inserted at index 0 so the
            // line still starts at the start node.
            BoundingBox startBoundingBox = RelativeConnectionPoint.getTransformedBoundingBox(startConnection);
            List<MermaidPointDTO> pointsToRemove = NodeUtils.filterPointsInsideBoundingBox(points, startBoundingBox);
            if (!pointsToRemove.isEmpty()) {
                // Remove all the points inside the startBoundingBox
                points.removeAll(pointsToRemove);
                // Add the new point as the center of the max Y value of the bounding box
                points.add(0, new MermaidPointDTO(
                        startBoundingBox.getCenter().getX().getValue(),
                        startBoundingBox.getMax().getY().getValue()
                ));
            }
        }
        // Check if the endConnection is a class node
        if (NodeUtils.isClassNode(endConnection)) {
            BoundingBox endBoundingBox = RelativeConnectionPoint.getTransformedBoundingBox(endConnection);
            // Runs on the list as already changed by the start-node step. Its replacement point is
            // appended so the line still ends at the end node.
            List<MermaidPointDTO> pointsToRemove = NodeUtils.filterPointsInsideBoundingBox(points, endBoundingBox);
            if (!pointsToRemove.isEmpty()) {
                // Remove all the points inside the endBoundingBox
                points.removeAll(pointsToRemove);
                // Add the new point as the center of the max Y value of the bounding box
                points.add(new MermaidPointDTO(
                        endBoundingBox.getCenter().getX().getValue(),
                        endBoundingBox.getMax().getY().getValue()
                ));
            }
        }
        return points;
    }

    /**
     * Sets the precedence of styles. CSS styles apply first, and the edge pattern is used only
     * when the CSS dash array is exactly {0, 0}. Example: CSS present with dash {0, 0} and pattern
     * "thick" gives a width of 4 px. Without CSS, any non-null pattern is applied, and an empty
     * one reaches setEdgeType's default and sets a solid pattern.
     */
    private static void SetEdgeStyle(BaseLineDTO edge, LineGraphic lineGraphic) {
        CssStylesUtils cssStylesUtils = edge.getCssStyles();
        if (cssStylesUtils != null) {
            log.debug(("applying user defined explicit style to edge"));
            cssStylesUtils.applyStyleToEdge(lineGraphic);
            // Only if default line pattern and user have not explicitly defined line pattern, we use the link pattern
            if (Arrays.equals(cssStylesUtils.getEdgeStrokeDashArray(), new int[]{0, 0})) {
                String linePattern = edge.getPattern();
                if (linePattern != null && !linePattern.isEmpty()) {
                    setEdgeType(lineGraphic, linePattern);
                }
            }
        } else if (edge.getPattern() != null) {
            log.debug(("applying user defined implicit style to edge"));
            setEdgeType(lineGraphic, edge.getPattern());
        } else {
            log.debug(("applying default style to edge"));
        }
    }

    /**
     * Exit and entry values are fractional positions relative to each node.
     * getFractionalPointPosition turns them into absolute points. Each one is added only if it
     * differs from the current first or last point, so no end point is duplicated.
     */
    private void extendLinePoints(List<Point> linePoints,
                                  GraphicNode startConnection,
                                  GraphicNode endConnection,
                                  RelativeConnectionPoint relativeConnectionPoint) {
        Point startFractionalPoint = new Point(relativeConnectionPoint.getExitX(), relativeConnectionPoint.getExitY(), Unit.pixel);
        Point extendedStartPoint = RelativeConnectionPoint.getFractionalPointPosition(startConnection, startFractionalPoint);
        Point endFractionalPoint = new Point(relativeConnectionPoint.getEntryX(), relativeConnectionPoint.getEntryY(), Unit.pixel);
        Point extendedEndPoint = RelativeConnectionPoint.getFractionalPointPosition(endConnection, endFractionalPoint);
        if (!extendedStartPoint.equals(linePoints.get(0))) {
            linePoints.add(0, extendedStartPoint);
        }
        if (!extendedEndPoint.equals(linePoints.get(linePoints.size() - 1))) {
            linePoints.add(extendedEndPoint);
        }
        addAdditionalPoints(linePoints);
    }

    /**
     * Adds one point on the first segment and one on the last, found by LineUtils.findPointOnLine
     * with argument 1. Each is added only when it differs from both ends of its segment. Example:
     * A, B, C becomes A, n1, B, n2, C. The second insert uses size() - 1 after the first insert,
     * so it still lands just before the last point. Lists under 3 points are left unchanged.
     */
    private void addAdditionalPoints(List<Point> linePoints) {
        if (linePoints.size() < 3) return;
        Point firstPoint = linePoints.get(0);
        Point secondPoint = linePoints.get(1);
        Point lastPoint = linePoints.get(linePoints.size() - 1);
        Point secondLastPoint = linePoints.get(linePoints.size() - 2);
        if (!firstPoint.equals(secondPoint)) {
            Point newPoint = LineUtils.findPointOnLine(firstPoint, secondPoint, 1);
            if (!firstPoint.equals(newPoint) && !secondPoint.equals(newPoint)) {
                linePoints.add(1, newPoint);
            }
        }
        if (!lastPoint.equals(secondLastPoint)) {
            Point newPoint = LineUtils.findPointOnLine(lastPoint, secondLastPoint, 1);
            if (!secondLastPoint.equals(newPoint) && !lastPoint.equals(newPoint)) {
                linePoints.add(linePoints.size() - 1, newPoint);
            }
        }
    }

    /**
     * Positions the node at the minimum corner of the points' bounding box and stores the path
     * relative to that corner. Example: points (100, 50) and (300, 150) give the position (100,
     * 50), the path (0, 0), (200, 100) and the dimensions 200 by 100. An empty list returns
     * without setting the position or the path.
     */
    private void setConnectionPaths(GraphicNode node, LineGraphic lineGraphic, List<Point> points) {
        if (points.size() == 0) return;
        BoundingBox pointsBoundingBox = new BoundingBox();
        pointsBoundingBox.fit(points);
        Point worldPosition = pointsBoundingBox.getCenter();
        List<Point> localPoints = points.stream()
                .map(p -> new Point(p.getX().subtract(worldPosition.getX()), p.getY().subtract(worldPosition.getY())))
                .collect(Collectors.toList());
        node.getTransform().setPosition(pointsBoundingBox.getMin());
        Point origin = pointsBoundingBox.getMin();
        List<Point> newPoints = points.stream()
                .map(p ->
                        new Point(
                                p.getX().getValue() - origin.getX().getValue(),
                                p.getY().getValue() - origin.getY().getValue(),
                                Unit.pixel)).collect(Collectors.toList());
        lineGraphic.getPath().addAll(newPoints);
        lineGraphic.getProperties().setBoundingBox(pointsBoundingBox.getDimensions());
        setLockSegment(points, lineGraphic);
    }

    /**
     * For n points this locks segments 0 through n - 3. Five points lock segments 0, 1 and 2, and
     * two points lock none.
     */
    private void setLockSegment(List<Point> points, LineGraphic lineGraphic) {
        if (points.size() < 2) return;
        for (int i = 1; i < points.size() - 1; i++) { //lockedSegments always one less than no. of cx,cy points
            int segmentIndex = i - 1;
            lineGraphic.setLockedSegment(segmentIndex, LineGraphic.LockSegmentType.SERIALIZE.getValue());
        }
    }

    /*
     * Solmeno arrow_style library
     * mutually exclusive, only 1 arrow for each side
     */
    public static int getArrowType(String type) {
        // Any unrecognised name maps to 0. A null name throws a NullPointerException, because
        // Java's switch on String does.
        switch (type) {
            case "dependency": return 1;
            case "arrow_point": return 2;
            case "extension": return 3;
            case "aggregation": return 5;
            case "composition": return 7;
            case "arrow_circle": return 15;
            case "arrow_cross": return 16;
            default: return 0;
        }
    }

    /**
     * Only the named patterns change the width, pattern or colour. "thick" sets the width and
     * leaves the pattern alone, "invisible" turns the line white, and any other value, including
     * "", resets the pattern to solid.
     */
    public static void setEdgeType(LineGraphic lineGraphic, String linePattern) {
        switch (linePattern) {
            case "thick":
                lineGraphic.getStyle().setWidth(new UnitValue(4,Unit.pixel));
                break;
            case "dotted":
                lineGraphic.getStyle().setPattern(LineStyle.Pattern.dashedSmall);
                break;
            case "dashed":
                lineGraphic.getStyle().setPattern(LineStyle.Pattern.dashedSmall);
                break;
            case "invisible":
                lineGraphic.getStyle().setColor(Color.white);
                break;
            default:
                lineGraphic.getStyle().setPattern(LineStyle.Pattern.solid);
        }
    }

    /**
     * The value 0 from an unknown arrow name is passed on as the type "0".
     */
    public static ShapeGraphic buildArrowGraphic(int arrowType){
        ShapeGraphic graphic = new ShapeGraphic();
        graphic.getProperties().setLibrary("com.solmeno.shape.arrow_styles");
        graphic.getProperties().setType(Integer.toString(arrowType)); //Type is just the number of the corresponding shape in the library
        return graphic;
    }

    /**
     * The parameters list the end node before the start node. Exit fractions become the start
     * constraint and entry fractions the end constraint, tied to each node by its id. Both nodes
     * must be non-null.
     */
    public static void addConstraints(GraphicNode lineGraphicNode, GraphicNode endConnection, GraphicNode startConnection, RelativeConnectionPoint relativeConnectionPoint) {
        StartPositionConstraint startPositionConstraint = new StartPositionConstraint();
        startPositionConstraint.setNodeId(startConnection.getId());
        startPositionConstraint.setPx(relativeConnectionPoint.getExitX());
        startPositionConstraint.setPy(relativeConnectionPoint.getExitY());
        lineGraphicNode.getConstraints().setStartConstraint(startPositionConstraint);
        log.debug(String.format("Start position constraint set for startConnection: %s with px: %f, py: %f", startConnection.getId(), relativeConnectionPoint.getExitX(), relativeConnectionPoint.getExitY()));
        EndPositionConstraint endPositionConstraint = new EndPositionConstraint();
        endPositionConstraint.setNodeId(endConnection.getId());
        endPositionConstraint.setPx(relativeConnectionPoint.getEntryX());
        endPositionConstraint.setPy(relativeConnectionPoint.getEntryY());
        lineGraphicNode.getConstraints().setEndConstraint(endPositionConstraint);
        log.debug(String.format("end position constraint set for startConnection: %s with px: %f, py: %f", endConnection.getId(), relativeConnectionPoint.getEntryX(), relativeConnectionPoint.getEntryY()));
    }

    /**
     * "classDiagram" and "class" share the UML class association line, "sequence" takes its line
     * type from the MessageDTO, and everything else gets the basic default line. A null
     * diagramType throws a NullPointerException from the String switch. Each call builds a new
     * anonymous HashMap subclass through double-brace initialisation.
     */
    private HashMap<String, String> getLineGraphicPropertiesForDiagramType(String diagramType, BaseLineDTO edge) {
        switch (diagramType) {
            case "classDiagram":
            case "class": return new HashMap<String, String>() {{
                put(LINE_TYPE, "com.solmeno.shape.uml.uml_v2.class.association");
                put(LINE_LIBRARY, "com.solmeno.shape.uml.uml_v2.class");
            }};
            case "sequence":
                return new HashMap<String, String>() {{
                    put(LINE_TYPE, ((MessageDTO) edge).getLineType());
                    put(LINE_LIBRARY, "com.solmeno.libraries.uml.uml_v2.sequence");
                }};
            default: return new HashMap<String, String>() {{
                put(LINE_TYPE, "com.solmeno.shape.basic.basic_v1.default.line");
                put(LINE_LIBRARY, "com.solmeno.shape.basic.basic_v1.default");
            }};
        }
    }
}
