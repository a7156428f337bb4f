package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.scene.BasicNode;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.drawio.mapping.shapes.ResourceSVGManager;
import com.solmeno.transform.drawio.mxgraph.Utils;
import com.google.common.collect.Sets;
import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxICell;
import com.mxgraph.view.mxStylesheet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public abstract class NodeBuilder<NodeType extends Node> {
    public static final String RECTANGLE_TYPE_ID = "com.solmeno.shape.basic.basic_v1.default.rectangle";
    public static final String RECTANGLE_SHAPE_ID = "com.solmeno.stencil.rectangle.basic_v1";
    public static final String MXGRAPH_SHAPE_ID = "com.solmeno.shape.basic.basic_v1.default.mxgraph";

    /*
        Class used to encapsulate common objects necessary
        for node building.
     */
    public static class Parameters {

        /**
         * Shared by every Parameters instance and every build, not reset here. It keeps library
         * names sorted and unique.
         */
        private static final Set<String> libraries = Sets.newTreeSet();

        // The DrawIO cell object to use for node creation
        public final mxICell cell;

        // The parent node (or null) of the node being built.
        // The parent object is a mxCell, used by drawio to group cells
        public final BasicNode parentNode;

        public final String cellText;

        // true if the mxCell is a LINE type, false otherwise
        public final boolean isLine;

        // true if the mxCell is a GROUP, false otherwise
        public final boolean isGroup;

        public boolean isResourceSvg = false;

        // true if the mxCell is a LINE child, false otherwise
        public final boolean hasParentLine;

        public final boolean isTextCell;

        public String parentShapeName = "";

        public boolean isParentShapeWithChildStack = false;

        private boolean shouldWrapGroupNode = false;

        public boolean isEdgeLabel = false;

        /**
         * Static and shared across all instances. Hop styles from every line land in the same map.
         */
        public static HashMap<String, Object> lineStyles = new HashMap<String, Object>();

        // the (drawio specific) style string for the shape
        public final String styleString;

        // the (drawio specific) style string converted to a map for easy lookup
        public final Map<String, String> styleMap;

        // a convenience reference to the points contained in the cell
        public final List<Point> points;

        private double sourceRotation;

        private double targetRotation;

        public boolean isTextLinkNode = false;

        public String linkUrl;

        public Point worldSourcePoint = null;
        public Point worldTargetPoint = null;

        /**
         * The order of steps matters. styleMap must exist before the isLine and isGroup checks.
         * hasParentLine must be set before the edgeLabel fallback, and isTextCell before the
         * default text shape is chosen.
         */
        public Parameters(mxICell cell, BasicNode parentNode, mxStylesheet stylesheet) {
            super();
            this.cell = cell;
            this.parentNode = parentNode;
            styleString = cell.getStyle();
            styleMap = buildStyleMap(styleString, stylesheet);
            isLine = cell.isEdge() || "line".equals(styleMap.get("shape"));
            points = Utils.getGeometryPoints(cell);
            // Matches "group" through styleNames only when "group" is the sole bare style name.
            // For example, "group;rounded" gives "group;rounded", which does not match.
            isGroup = "group".equals(styleMap.get("shape")) || "group".equals(styleMap.get("styleNames"));
            hasParentLine = parentNode != null &&
                            parentNode instanceof GraphicNode &&
                            "com.solmeno.shape.basic.basic_v1.default.line".equals(
                                    ((GraphicNode) parentNode).getGraphic().getProperties().getType()
                            );


            String imageStyle = styleMap.get("image");
            if (imageStyle != null) {
                isResourceSvg = ResourceSVGManager.hasSvg(imageStyle);
            }


            Object cellValue = cell.getValue();

            // A String value is kept as raw text, which may hold HTML. Only the first anchor with
            // an href is read. An empty href still sets linkUrl to "" but leaves isTextLinkNode
            // false.
            if(cellValue instanceof String) {
                cellText = (String)cellValue;

                if(cellText.contains("<a")) {
                    Document doc = Jsoup.parse(cellText);
                    Element link = doc.selectFirst("a[href]");


                    if(link != null) {
                        linkUrl = link.attr("href");

                        if(!linkUrl.isEmpty()){
                            isTextLinkNode = true;
                        }

                    }

                }
            }
            else if(cellValue != null) {
                // A non-String value is read through mxCell attributes, so the cell must be an
                // mxCell.
                mxCell cellImpl = (mxCell) cell;

                cellText = cellImpl.getAttribute("label");
                linkUrl = cellImpl.getAttribute("link");

                if(linkUrl != null && !linkUrl.isEmpty()){
                    isTextLinkNode = true;
                }

            }
            else {
                cellText = null;
            }


            // If the style string is null or empty, styleMap has no "styleNames" entry. That null
            // counts as empty, so a blank label under a line still becomes an edgeLabel.
            String[] styleNames = new String[0];
            String styleNamesString = styleMap.get("styleNames");
            if (!StringUtils.isBlank(styleNamesString)) {
                styleNames = styleNamesString.split(";");
            } else if (StringUtils.isEmpty(styleNamesString) && hasParentLine) {
                // When the only style is text="" with a parent line
                // a shape style is defined as edgeLabel
                styleNames = new String[]{"edgeLabel"};

            }

            this.isEdgeLabel = ArrayUtils.contains(styleNames, "edgeLabel");

            this.isTextCell = ArrayUtils.contains(styleNames, "text") || isEdgeLabel;


            // The cell must have a parent. The parent's style is resolved against the same
            // stylesheet.
            Map<String, String> parentMap = buildStyleMap(cell.getParent().getStyle(), stylesheet);

            parentShapeName = parentMap.get("shape");


            isParentShapeWithChildStack = "swimlane".equals(parentShapeName) ||
                    (
                        parentMap.containsKey("childLayout") &&
                        "stackLayout".equals(
                                parentMap.get("childLayout")
                        )
                    );

            // A text cell with no explicit shape is drawn as shape "text", except directly inside
            // a swimlane. This writes into styleMap, so builders see the changed value.
            if(
                    StringUtils.isEmpty(styleMap.get("shape")) &&
                    isTextCell &&
                    !"swimlane".equals(parentShapeName)
            )
            {
                styleMap.put("shape","text");
            }


            // if the shape is a line then read the rotation of its source and target cells
            // and, for terminals inside nested parents, their world positions
            if (isLine) {
                mxICell sourceCell = cell.getTerminal(true);
                mxICell targetCell = cell.getTerminal(false);

                if(sourceCell != null) {
                    // Rotation includes values inherited from named styles and is 0 when absent. A
                    // non-numeric value makes parseDouble throw.
                    sourceRotation = buildStyleMap(sourceCell.getStyle(), stylesheet).containsKey("rotation") ? Double.parseDouble(buildStyleMap(sourceCell.getStyle(), stylesheet).get("rotation")) : 0;
                }
                if(targetCell != null) {
                    targetRotation = buildStyleMap(targetCell.getStyle(), stylesheet).containsKey("rotation") ? Double.parseDouble(buildStyleMap(targetCell.getStyle(), stylesheet).get("rotation")) : 0;
                }


                // World positions are needed only when the terminals have different parents and at
                // least one parent is not the cell with id "1". Only terminals outside that parent
                // get a world point. The others stay null.
                if (
                        sourceCell != null &&
                        targetCell != null &&
                        sourceCell.getParent() != null &&
                        targetCell.getParent() != null &&
                        !sourceCell.getParent().getId().equals(targetCell.getParent().getId()) &&
                        (!sourceCell.getParent().getId().equals("1") || !targetCell.getParent().getId().equals("1"))

                )
                {
                    if(!targetCell.getParent().getId().equals("1")) {
                        worldTargetPoint = Utils.getWorldPosition(targetCell);
                    }

                    if(!sourceCell.getParent().getId().equals("1")) {
                        worldSourcePoint = Utils.getWorldPosition(sourceCell);
                    }

                }

            }
        }




        public void setShouldWrapGroupNode(boolean shouldWrapGroupNode) {
        this.shouldWrapGroupNode = shouldWrapGroupNode;
        }

        public boolean getShouldWrapGroupNode() {
        return shouldWrapGroupNode;
        }

        public double getSourceRotation() {
        return sourceRotation;
        }

        public double getTargetRotation() {
        return targetRotation;
        }

        public void addLibrary(String library) {
            if (StringUtils.isNotBlank(library)) {
                libraries.add(library);
            }
        }

        public static Set<String> getLibraries() { return libraries; }

        /**
         * Writes into the shared static map, so the last call's hopType wins for all lines.
         */
        public void addLineHopStyle(String hopType) {
            if (!lineStyles.containsKey("global")) {
                lineStyles.put("global", new HashMap<String, Object>());
            }

            Map<String, Object> globalStyles = (Map<String, Object>) lineStyles.get("global");
            globalStyles.put("hopType", hopType);
        }

        public static Map<String, Object> getGlobalLineStyle() { return lineStyles; }

        /*
            Convert the drawio style string into a map.
         */
        private static Map<String, String> buildStyleMap(String styleString, mxStylesheet stylesheet) {

            // create the Map that collects the resolved styles
            Map<String, String> stylesMap = new HashMap<String, String>();


            // return an empty Map if the styleString is null or empty
            if (styleString == null || styleString.isEmpty()) {
                // A new mutable map is returned even here, because the constructor may add a
                // "shape" entry.
                return stylesMap;
            }

            // convert the stylesString into an array of "styleNames" AND key-value pairs
            String[] elements = styleString.split(";");

            // separate the array into styles and pairs based on whether they include an "=" character
            String[] styleNames = Arrays.stream(elements).filter(e -> !e.contains("=")).toArray(String[]::new);

            // add each of the styles to the Map
            for (String styleName : styleNames) {
                Map<String, Object> styleMap = stylesheet.getStyles().get(styleName);

                if (styleMap != null) {
                    stylesMap.putAll((Map) styleMap.entrySet().stream().collect(
                            Collectors.toMap(e -> e.getKey(), e -> e.getValue())
                    ));

                }

            }

            // get a stream of pairs
            Stream<String> propertiesStream = Arrays.stream(elements).filter(e -> e.contains("="));

            // convert the stream into a Map. Keys supplied without a value get an empty value
            Map<String, String> propertiesMap = propertiesStream.collect(Collectors.toMap(
                p -> p.split("=")[0],
                p -> p.split("=", 2).length > 1 ? p.split("=", 2)[1] : "",
                (p1, p2) -> p2 /* resolve duplicate keys by preferring the latter value */
            ));


            // add the property pairs to a style type parameter
            stylesMap.putAll(propertiesMap);

            // put the style names into a style type value of "styleNames"
            stylesMap.put("styleNames", String.join(";",styleNames));

            return stylesMap;

        }
    }

    abstract public NodeType buildNode(final Parameters parameters);

    /**
     * Applies only to relative geometry, where parentNode must be non-null. Px and Py are the
     * geometry's x and y. Offsets are set only when present.
     */
    protected static void addPositionConstraints(final Parameters parameters, final GraphicNode node) {
        mxGeometry geometry = parameters.cell.getGeometry();
        if (geometry != null && geometry.isRelative()) {
            PositionConstraint constraint = new PositionConstraint();
            constraint.setNodeId(parameters.parentNode.getId());
            constraint.setPx(geometry.getX());
            constraint.setPy(geometry.getY());
            if (geometry.getOffset() != null) {
                constraint.setxOffset(geometry.getOffset().getX());
                constraint.setyOffset(geometry.getOffset().getY());
            }
            node.getConstraints().addConstraintsDiagram(constraint);
        }
    }


}
