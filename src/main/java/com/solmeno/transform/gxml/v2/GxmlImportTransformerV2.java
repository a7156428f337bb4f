/*
 * Imports a version-2 GXML document into a Diagram scene graph. Each public importDiagram call
 * unmarshals the XML with JAXB and hands the document to a new inner importer, whose fields hold
 * all per-import state: pending line connections, groups, line graphics, embedded resources and an
 * order generator. The importer first copies embedded resources and page-level default styles. It
 * then turns each page object into a GraphicNode through the mapping manager, adding text,
 * multipart or swimlane child nodes. Grouping, ordering, line connections and line-end adjustments
 * wait until every object exists. Problems become warnings on the options' WarningHandler rather
 * than aborting, except unmarshal failures, which become ImportException.
 */
package com.solmeno.transform.gxml.v2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.shape.ShapeStencil;
import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.DisplayProperties;
import com.solmeno.transform.diagram.EmbeddedResources;
import com.solmeno.transform.diagram.HorizontalAlignment;
import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.PrintProperties;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic.InterpolationType;
import com.solmeno.transform.diagram.graphic.LineStyle.IPattern;
import com.solmeno.transform.diagram.graphic.LineStyle.Pattern;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.graphic.NullGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.diagram.scene.constraint.ConstraintInfo;
import com.solmeno.transform.diagram.scene.constraint.Constraints;
import com.solmeno.transform.diagram.scene.constraint.HeightConstraint;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.gon.document.v1.Line;
import com.solmeno.transform.gxml.GxmlTransformer;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.gxml.document.v2.SolmenoDocument;
import com.solmeno.transform.gxml.document.v2.Line.LineType;
import com.solmeno.transform.gxml.document.v2.LineConnection;
import com.solmeno.transform.gxml.document.v2.LineStyle;
import com.solmeno.transform.gxml.document.v2.Link;
import com.solmeno.transform.gxml.document.v2.Page;
import com.solmeno.transform.gxml.document.v2.Part;
import com.solmeno.transform.gxml.document.v2.Shape;
import com.solmeno.transform.gxml.document.v2.ShapeStyle;
import com.solmeno.transform.gxml.document.v2.Styles;
import com.solmeno.transform.gxml.document.v2.Symbol;
import com.solmeno.transform.gxml.document.v2.Text;
import com.solmeno.transform.gxml.document.v2.TextStyle;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.image.ImageHandlerException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;
import com.solmeno.transform.jaxb.JaxbXmlMarshaller;
import com.solmeno.transform.mapping.MappingManager;
import com.solmeno.transform.mapping.MetaData;
import com.solmeno.transform.tools.Connection;
import com.solmeno.transform.tools.DeepCopyUtil;
import com.solmeno.transform.tools.FlashTextConverter;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.tools.InvalidConnectionException;
import com.solmeno.transform.tools.LineManipulation;
import com.solmeno.transform.tools.OrderGenerator;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;
import com.solmeno.transform.warnings.types.DefaultValueWarning;
import com.solmeno.transform.warnings.types.ImportNodeUnsupportedWarning;
import com.solmeno.transform.warnings.types.ImportValueUnsupportedWarning;
import com.solmeno.transform.warnings.types.PathNotFoundWarning;
import com.solmeno.transform.warnings.types.Warning;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

import static com.solmeno.transform.diagram.Unit.pixel;
import static com.solmeno.transform.gxml.v2.GxmlUtil.DEFAULT_POSITION_UNIT;
import static com.solmeno.transform.gxml.v2.GxmlUtil.DEFAULT_ROTATION_UNIT;
import static com.solmeno.transform.gxml.v2.GxmlUtil.DEFAULT_SCALE_UNIT;
import static com.solmeno.transform.gxml.v2.GxmlUtil.PAGE_PADDING;
import static com.solmeno.transform.gxml.v2.GxmlUtil.POSITION_OFFSET;
import static com.solmeno.transform.gxml.v2.GxmlUtil.getMarshaller;
import static com.solmeno.transform.gxml.v2.GxmlUtil.getPartOffsets;
import static com.solmeno.transform.gxml.v2.GxmlUtil.getPattern;
import static java.awt.Color.black;
import static java.awt.Color.white;
import static java.lang.Math.ceil;
import static java.lang.Math.floor;

/**
 * The outer class holds only the version bounds and the mapping manager, so each import's changing
 * state lives in a new ThreadSafeImporter created by importDiagram.
 */
public class GxmlImportTransformerV2 extends GxmlTransformer
        implements VersionImporter<Node>{

    /**
     * Library id passed to LibraryManager.createGraphic in populateLineGraphic, where a line's
     * non-zero begin or end style number, as a string, selects the arrow head graphic.
     */
    private static final String METADATA_ARROW_STYLE_LIBRARY = "com.solmeno.shape.arrow_styles";

    /**
     * The customMap metadata value maps a shape attribute value to a graphic type, and
     * customMapKey names which shape attribute (a CustomMapKey constant) supplies the lookup key;
     * createGraphic(Shape) applies both.
     */
    private static final String METADATA_CUSTOM_MAP = "customMap";
    private static final String METADATA_CUSTOM_MAP_KEY = "customMapKey";

    /**
     * Keys read from a graphic's mapping MetaData, each tuning one adjustment: lineWidth overrides
     * a shape's line width in applyLineWidth, the part offset keys feed GxmlUtil.getPartOffsets,
     * and the line ending offsets are maps keyed by the rounded line width.
     */
    private static final String METADATA_LINE_WIDTH          = "lineWidth";
    private static final String METADATA_TEXT_OFFSET_X       = "textOffsetX";
    private static final String METADATA_PART_WIDTH_OFFSET   = "partWidthOffset";
    private static final String METADATA_PART_WIDTH_OFFSET_MAP = "partWidthOffsetMap";
    private static final String METADATA_PART_HEIGHT_OFFSET  = "partHeightOffset";
    private static final String METADATA_PART_HEIGHT_OFFSET_MAP = "partHeightOffsetMap";
    /**
     * The connected variant is used when a line end is attached to a node, and the plain variant
     * otherwise; both are read for the arrow head graphic's metadata in importDiagram.
     */
    private static final String METADATA_CONNECTED_LINE_ENDING_OFFSET = "connectedLineEndingOffset";
    private static final String METADATA_LINE_ENDING_OFFSET  = "lineEndingOffset";
    /**
     * Old-style width and height only take effect when the shape's line width is also odd, as
     * checked in isOldStyleWidth and isOldStyleHeight.
     */
    private static final String METADATA_OLD_STYLE_WIDTH     = "oldStyleWidth";
    private static final String METADATA_OLD_STYLE_HEIGHT    = "oldStyleHeight";
    /**
     * A true multipart flag makes each text part a separate sub-shape node built from a JSON
     * template, and swapColor exchanges fill and line colours in populateShapeGraphic(Symbol).
     */
    private static final String METADATA_MULTIPART           = "multipart";
    private static final String METADATA_SWAP_COLOR          = "swapColor";

    /**
     * Returned unchanged by getMinimumSupportedVersion and getMaximumSupportedVersion.
     */
    private final Version MIN_VERSION = NumericVersion.create("1.0");
    private final Version MAX_VERSION = NumericVersion.create("3.0");

    /**
     * Used both to create graphics from a library path and to fetch the MetaData that drives most
     * of the per-shape adjustments below.
     */
    private final MappingManager mappingManager = GxmlUtil.getMappingManager();

    private static final Logger logger = LoggerFactory.getLogger(GxmlImportTransformerV2.class);

    /**
     * Constant names must match the customMapKey metadata strings exactly, because
     * createGraphic(Shape) converts them with valueOf, which throws IllegalArgumentException for
     * any other value.
     */
    private enum CustomMapKey {
        
        valign, orientation, fill

    };

    /**
     * One instance serves a single import; its fields gather state while objects are read, and
     * importDiagram then uses that state in later passes over the whole diagram.
     */
    private class ThreadSafeImporter {

        /**
         * Line connections recorded while objects are read; they are resolved against the complete
         * diagram only after all nodes exist and orders are assigned, since a shape can reference
         * a line that appears later in the document.
         */
        private final List<Connection> connections = new ArrayList<>();
        /**
         * Both handlers are taken from the options at the start of importDiagram; every other
         * method assumes that call has already set them.
         */
        private WarningHandler warnings;
        private ImageHandler imageHandler;
        /**
         * Maps a document group id to its GroupNode; the first object carrying a given id creates
         * the group, and later objects join it.
         */
        private final Map<String, GroupNode> groups = new HashMap<>();
        /**
         * Every line graphic populated so far, kept so importDiagram can snap and extend their end
         * points after connections are made.
         */
        private final List<LineGraphic> lineGraphics = new ArrayList<>();
        /**
         * Keyed map of the document's resources, used by GxmlUtil.getImageData when filling image
         * graphics.
         */
        private Map<String, EmbeddedResource> embeddedResources; // embeddedResources from xml
        private TransformerOptions options;
        /**
         * Collects order suggestions for nodes, groups and child nodes; assignOrder in
         * importDiagram turns them into final orders.
         */
        private final OrderGenerator orderGenerator = new OrderGenerator();
        /**
         * The diagram's own resource store, used by createGraphic(Shape) to translate a shape's
         * embedded resource id.
         */
        private EmbeddedResources diagramEmbeddedResources;

        /**
         * Runs the whole import in a fixed order: resources, background, default styles, objects,
         * group positions, order assignment, connections, line end adjustments and page
         * properties; each stage catches RuntimeException on its own so one failure does not stop
         * the rest.
         */
        private Diagram importDiagram(SolmenoDocument document, TransformerOptions options) {

            this.options = options;
            warnings = options.getWarningHandler();
            imageHandler = options.getImageHandler();
            Diagram diagram = new Diagram();

            diagramEmbeddedResources = diagram.getEmbeddedResources();
            // add embeddedResoureces, checking here to see if the ids are all integer-like, if so just preserve them
            boolean isValidId = true;
            for (EmbeddedResource resource : document.getEmbeddedResources()) {
                // resources without data or with a missing graphic id are not checked
                if (resource.getData() != null && !resource.getId().startsWith("missing.graphic")) {
                    isValidId = TransformUtils.isInteger(resource.getId()) && isValidId;
                }
            }
            // A second loop is needed because the keep-or-reassign choice depends on all ids and
            // applies to every resource alike.
            for (EmbeddedResource resource : document.getEmbeddedResources()) {
                if (isValidId) {
                    diagramEmbeddedResources.addResourceAndPreserveId(resource);
                } else {
                    diagramEmbeddedResources.addResource(resource);
                }
            }
            // Built from the document's resources with their original ids, not from the diagram's
            // store, so image lookups use the ids written in the file.
            embeddedResources = GxmlUtil.generateEmbeddedResourceMap(document.getEmbeddedResources());
            // A parse failure here only warns; populateDiagramProperties later sets the background
            // again from the same value, with a black fallback there.
            String fillColor = document.getPage().getFillColor();
            if(fillColor != null) {
                try {
                    diagram.getProperties().getDisplayProperties().setBackgroundColor(TransformUtils.stringToColor(fillColor));
                } catch (Exception e) {
                    warnings.warn(new ImportValueUnsupportedWarning("background color",
                            "Page::getFillColor()", fillColor, getDisplayName()));
                }
            }
            // Default style failures are reported, and object import still proceeds.
            try {
                populateDefaultStyles(document.getPage().getStyles(), diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            List<com.solmeno.transform.gxml.document.v2.Object> objects = document.getPage().getObjects();
            // A RuntimeException while building one object skips only that object; the rest of the
            // page is still imported.
            for(com.solmeno.transform.gxml.document.v2.Object object : objects) {
                try {
                    GraphicNode graphicNode = createGraphicNode(object);
                    String groupId = object.getGroupId();
                    if(groupId != null) {
                        GroupNode groupNode = groups.get(groupId);
                        // A new group is added to the diagram's top-level nodes at the moment its
                        // first member is met, and later members are only added to its children.
                        if(groupNode == null) {
                            groupNode = new GroupNode();
                            groupNode.setNoId();
                            groups.put(groupId, groupNode);
                            diagram.getNodes().add(groupNode);
                        }
                        groupNode.getChildren().add(graphicNode);
                    } else {
                        diagram.getNodes().add(graphicNode);
                    }
                } catch (RuntimeException e) {
                    warnings.handleException(e);
                }
            }
            // fix groups
            for(GroupNode group : groups.values()) {
                // The group is centred on its children's bounding box and the children are made
                // relative to it; for example, if the centre is (20,20), a child at (10,10) moves
                // to (-10,-10).
                BoundingBox boundingBox = group.getBoundingBox();
                Point position = boundingBox.getCenter();
                group.getTransform().setPosition(position);
                // The group is given the smallest order among its children so it sorts where its
                // first member would have.
                int minOrder = Integer.MAX_VALUE;
                for(com.solmeno.transform.diagram.scene.Node node : group.getChildren()) {
                    node.getTransform().setPosition(node.getTransform().getPosition().subtract(position));
                    if(node.getOrder() < minOrder) {
                        minOrder = node.getOrder();
                    }
                }
                orderGenerator.suggestOrder(group, minOrder);
            }
            // Must follow every suggestOrder call, including those made for groups and for text
            // and sub-shape nodes while objects were populated.
            orderGenerator.assignOrder();
            // An InvalidConnectionException drops only that connection with no warning; other
            // runtime errors are reported and the loop goes on.
            for(Connection connection : connections) {
                try {
                    connection.connect(diagram);
                } catch (InvalidConnectionException e) {
                    // ignore the invalid connection
                } catch (RuntimeException e) {
                    warnings.handleException(e);
                }
            }

            // Runs only after every connection has been tried, so the connection state read by
            // hasStartConnectionNode and hasEndConnectionNode reflects the resolved connections.
            for(LineGraphic graphic : lineGraphics) {
                LineManipulation.snapStartPoint(graphic);
                LineManipulation.snapEndPoint(graphic);
                // The width is rounded to a whole number and used as a string key into the offset
                // maps; for example, a width of 2.6 gives the key "3".
                String lineWidth = String.valueOf(Math.round(graphic.getStyle().getWidth().getValue(DEFAULT_POSITION_UNIT)));
                if(graphic.getStartGraphic() != null) {
                    // The offset comes from the arrow head graphic's metadata, so each arrow style
                    // can set its own extension per line width.
                    MetaData metaData = getMetaData(graphic.getStartGraphic());
                    if(graphic.hasStartConnectionNode()) {
                        double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
                        LineManipulation.extendStartPoint(graphic, new UnitValue(offset, DEFAULT_POSITION_UNIT));
                    } else {
                        double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
                        LineManipulation.extendStartPoint(graphic, new UnitValue(offset, DEFAULT_POSITION_UNIT));
                    }
                }
                if(graphic.getEndGraphic() != null) {
                    MetaData metaData = getMetaData(graphic.getEndGraphic());
                    if(graphic.hasEndConnectionNode()) {
                        double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
                        LineManipulation.extendEndPoint(graphic, new UnitValue(offset, DEFAULT_POSITION_UNIT));
                    } else {
                        double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
                        LineManipulation.extendEndPoint(graphic, new UnitValue(offset, DEFAULT_POSITION_UNIT));
                    }
                }
            }
            // Page properties come last because the canvas size depends on whether any node was
            // added.
            try {
                populateDiagramProperties(diagram, document);
            } catch (RuntimeException e) {
                warnings.handleException(e);
            }
            return diagram;
        }
        
        /**
         * Reads the map stored under the given key and returns the entry for lineWidth as a
         * double; for example, a map {"3": 2} with lineWidth "3" gives 2.0. A missing key or entry
         * gives 0, and a value that is neither Integer nor Double warns and gives 0.
         */
        protected double getLineEndingOffset(MetaData metaData, String metaDataKey, String lineWidth) {
        	
        	if(metaData.hasValue(metaDataKey)) {
                Object offsetData = metaData.getValueAs(metaDataKey, Map.class).get(lineWidth);
                
                if(offsetData == null) {
                	
        			return 0;
        			
        		} else if (offsetData instanceof Integer) {
                	
                	return ((Integer)offsetData).doubleValue();
                	
                } else if (offsetData instanceof Double) {
                	
                	return (double)offsetData;
                	
                } else {
                	
                	warnings.warn(new ImportValueUnsupportedWarning("line ending offset", "METADATA_LINE_ENDING_OFFSET", offsetData, getDisplayName()));
                	
                	return 0;
                }
        		
        	} else {
        		
        		return 0;
        	}
        }

        /**
         * Never reports a parse failure to the caller: any exception produces an unsupported-value
         * warning and a default-value warning, and black is returned.
         */
        protected Color stringToColor(String color, String attributeName, String attributeDesciption) {
            try {
                return TransformUtils.stringToColor(color);
            } catch (Exception e) {
                warnings.warn(new ImportValueUnsupportedWarning(attributeDesciption, attributeName, color, getDisplayName()));
                warnings.warn(new DefaultValueWarning(attributeDesciption, "black"));
                return black;
            }
        }

        /**
         * The drawing size is the page drawing width and height minus PAGE_PADDING, and stays null
         * when either is missing. The canvas size is the page size when nodes exist; otherwise it
         * is the drawing size, or 100 by 100 for both when no drawing size is present.
         */
        protected void populateDiagramProperties(Diagram diagram, SolmenoDocument document) {
            // diagram properties
            Point canvasSize;
            Point drawingSize = null;
            Page page = document.getPage();
            if(page.getDrawingWidth() == null || page.getDrawingHeight() == null) {
                // keep drawing size null...
            } else {
                drawingSize = new Point(page.getDrawingWidth(), page.getDrawingHeight(), DEFAULT_POSITION_UNIT)
                        .subtract(PAGE_PADDING);
            }
            if(diagram.getNodes().size() == 0) {
                if(drawingSize != null) {
                    canvasSize = new Point(drawingSize);
                } else {
                    canvasSize = new Point(100, 100, DEFAULT_POSITION_UNIT);
                    drawingSize = new Point(canvasSize);
                }
            } else {
                canvasSize = new Point(page.getWidth(), page.getHeight(), DEFAULT_POSITION_UNIT);
            }
            diagram.setCanvasSize(canvasSize);
            diagram.setDrawingSize(drawingSize);

            // Display and Print Properties
            DisplayProperties displayProperties = diagram.getProperties().getDisplayProperties();
            PrintProperties printProperties = diagram.getProperties().getPrintProperties();

            Color backgroundColor = page.getFillColor() == null ? null
                    : stringToColor(page.getFillColor(), "Page::getFillColor()", "page fill color");
            // Integer flags count as true when non-zero, except the print layout, where 0 means
            // portrait.
            boolean gridLines = page.getGrid() != 0;
            boolean portrait = page.getPrintLayout() == 0;
            boolean pageBreaks = page.getPageBreaks() != 0;
            boolean printGrid = page.getPrintGrid() != 0;
            boolean guides = page.getGuides() != 0;
            boolean border = page.getBorder() != 0;
            boolean shrinkToFit = page.getPrintScale() != 0;

            boolean snapToGrid = page.getSnapToGrid();
            
            String paperType = page.getPrintPaper();

            // displayProperties setters
            if (backgroundColor != null) {
                displayProperties.setBackgroundColor( backgroundColor );
            }
            displayProperties.setBorder( border );
            displayProperties.setGridLines( gridLines );
            displayProperties.setGuides( guides );
            displayProperties.setPageBreaks( pageBreaks );
            displayProperties.setSnapToGrid( snapToGrid );
            // printProperties setters
            printProperties.setPaperType( paperType );
            printProperties.setPortrait( portrait );
            printProperties.setShrinkToFit( shrinkToFit );
            printProperties.setGrid( printGrid );
        }

        /**
         * Fills the diagram's shape, line and text style maps in place from the page's style
         * element.
         */
        protected void populateDefaultStyles(Styles styles, Diagram diagram) {
            populateDefaultShapeStyles(diagram.getShapeStyles(), styles);
            populateDefaultLineStyles(diagram.getLineStyles(), styles);
            populateDefaultTextStyles(diagram.getTextStyles(), styles);
        }

        /**
         * The basic and flowchart v1 default entries get the same shadow and gradient values;
         * strokeWidth is added only when the line width is above -1, and colours are added
         * afterwards by populateStyleColor, which may also create entries for other libraries.
         */
        private void populateDefaultShapeStyles(Map shapeStylesMap, Styles styles) {

            ShapeStyle shapeStyle = styles.getShapeStyle();
            Map basicShapeStylesMap = new HashMap();
            Map flowchartShapeStylesMap = new HashMap();

            basicShapeStylesMap.put("shadow", shapeStyle.isDropShadow());
            basicShapeStylesMap.put("gradient", shapeStyle.isGradient());
            if(shapeStyle.getLineWidth() > -1)
                basicShapeStylesMap.put("strokeWidth", shapeStyle.getLineWidth());

            flowchartShapeStylesMap.put("shadow", shapeStyle.isDropShadow());
            flowchartShapeStylesMap.put("gradient", shapeStyle.isGradient());
            if(shapeStyle.getLineWidth() > -1)
                flowchartShapeStylesMap.put("strokeWidth", shapeStyle.getLineWidth());

            shapeStylesMap.put("com.solmeno.shape.basic.basic_v1.default", basicShapeStylesMap);
            shapeStylesMap.put("com.solmeno.shape.flowchart.flowchart_v1.default", flowchartShapeStylesMap);

            shapeStyle.getFillColor();

            populateStyleColor( shapeStyle.getFillColor(), "fill", shapeStylesMap );
            populateStyleColor( shapeStyle.getLineColor(), "stroke", shapeStylesMap );

        }

        /**
         * Produces a single "global" line style entry. strokeWidth is the document width plus 1,
         * the same offset populateLineGraphic applies to individual lines.
         */
        private void populateDefaultLineStyles(Map lineStylesMap, Styles styles) {

            LineStyle lineStyle = styles.getLineStyle();

            Map globalLineStyles = new HashMap();

            globalLineStyles.put("startArrow", lineStyle.getBegin());
            globalLineStyles.put("endArrow", lineStyle.getEnd());
            if(lineStyle.getColor() != null) {
                Color color = stringToColor(lineStyle.getColor(), "stroke", "line color");
                if(color != null) {
                    globalLineStyles.put("stroke", TransformUtils.colorToString( color, "#"));
                }
            }
            globalLineStyles.put("strokeWidth", lineStyle.getWidth() + 1);

            // Pattern codes "1" to "4" map to fixed dash strings; any other value, including null,
            // leaves dashStyle unset.
            String pattern = lineStyle.getPattern();
            if("1".equals(pattern)) {
                globalLineStyles.put("dashStyle", "1.0,1.0");
            } else if("2".equals(pattern)) {
                globalLineStyles.put("dashStyle", "4.0,4.0");
            } else if("3".equals(pattern)) {
                globalLineStyles.put("dashStyle", "8.0,8.0");
            } else if("4".equals(pattern)) {
                globalLineStyles.put("dashStyle", "8.0,2.0");
            }


            // orthoMode is 0 only for "right" lines without rounded corners, 2 for "quadratic",
            // and 1 otherwise, so a "right" line with rounded corners gets 1.
            String connType = lineStyle.getConnectionType();
            boolean roundCorners = lineStyle.isRoundedCorners();

            if("right".equals(connType) && !roundCorners)
                globalLineStyles.put("orthoMode", 0);
            else if("quadratic".equals(connType))
                globalLineStyles.put("orthoMode", 2);
            else
                globalLineStyles.put("orthoMode", 1);

            // A fill colour is written only for bordered lines that also have an inner colour.
            boolean isFillLine = lineStyle.isBorderLine();
            if(isFillLine && lineStyle.getBorderedInnerColor() != null) {
                Color fill = stringToColor(lineStyle.getBorderedInnerColor(), "fill", "line fill color");
                if(fill != null) {
                    globalLineStyles.put("fill", TransformUtils.colorToString( fill, "#"));
                }
            }

            lineStylesMap.put("global", globalLineStyles);

        }

        /**
         * Produces the "global" text style entry; the font size gets a "px" suffix, and bold,
         * underline and italic start false.
         */
        private void populateDefaultTextStyles( Map textStylesMap, Styles styles ) {

            TextStyle textStyle = styles.getTextStyle();
            Map globalTextStyles = new HashMap();

            if(textStyle.getColor() != null) {
                Color color = stringToColor(textStyle.getColor(), "color", "text color");
                if(color != null) {
                    globalTextStyles.put("color", TransformUtils.colorToString(color, "#"));
                }
            }

            globalTextStyles.put("face", textStyle.getFontFace());
            globalTextStyles.put("size", textStyle.getFontSize() + "px");

            String styleAttr = textStyle.getStyle();

            globalTextStyles.put("bold", false);
            globalTextStyles.put("underline", false);
            globalTextStyles.put("italic", false);

            // The style attribute is a comma list of key=value pairs; for example,
            // "bold=true,italic=false" sets only bold to true. An entry without '=' throws, and
            // importDiagram reports that through handleException.
            if (styleAttr != null && !styleAttr.isEmpty()) {
                String[] attrs = styleAttr.split(",");
                for(int i=0; i < attrs.length ; i++){
                    String[] entry = attrs[i].split("=");
                    String key = entry[0];
                    String val = entry[1];
                    if( ("bold".equals(key) ||
                            "underline".equals(key) ||  "italic".equals(key) )
                            && "true".equals(val))
                        globalTextStyles.put(key, true);
                }
            }

            textStylesMap.put("global", globalTextStyles);

        }

        /**
         * The colour string is a comma list of libraryKey:colour pairs. Each pair's colour is
         * written as a "#" hex string under the given key into one or more shape style entries
         * chosen by the library key; unknown library keys are ignored.
         */
        private void populateStyleColor( String styleColorStr, String key, Map parentMap ) {

            if(styleColorStr == null)
                return;

            String[] styleColorArray = styleColorStr.split(",");
            for(int i=0; i < styleColorArray.length; i++) {
                String[] entry = styleColorArray[i].split(":");
                String libraryKey = entry[0];
                String value = entry[1];
                Color color = stringToColor(value, libraryKey, "shape style " + key + " color");

                if (color != null) {
                    String hex = TransformUtils.colorToString(color, "#");

                    // A "global" pair colours both the basic and the flowchart v1 defaults, like
                    // the values set in populateDefaultShapeStyles.
                    if("global".equals(libraryKey)){
                        Map basicStyleMap = getStyleMap("com.solmeno.shape.basic.basic_v1.default", parentMap);
                        basicStyleMap.put(key, hex);
                        Map flowchartStyleMap = getStyleMap("com.solmeno.shape.flowchart.flowchart_v1.default", parentMap);
                        flowchartStyleMap.put(key, hex);
                    } else if ("com.solmeno.basic".equals(libraryKey) || "com.solmeno.symbols.basic".equals(libraryKey)) {
                        Map subShapeMap = getStyleMap("com.solmeno.shape.basic.basic_v1.default", parentMap);
                        subShapeMap.put(key, hex);
                    } else if("com.solmeno.symbols.basic.skins.fresh".equals(libraryKey)) {
                        Map subShapeMap = getStyleMap("com.solmeno.shape.basic.basic_v2.default", parentMap);
                        subShapeMap.put(key, hex);
                        Map basicShapeMapv2 = getStyleMap("com.solmeno.shape.basic.basic_v2.default", parentMap);
                        basicShapeMapv2.put("gradient", true);
                    } else if ("com.solmeno.flowchart".equals(libraryKey) || "com.solmeno.symbols.flowchart".equals(libraryKey)) {
                        Map subShapeMap = getStyleMap("com.solmeno.shape.flowchart.flowchart_v1.default", parentMap);
                        subShapeMap.put(key, hex);
                    } else if("com.solmeno.symbols.flowchart.skins.fresh".equals(libraryKey)) {
                        Map subShapeMap = getStyleMap("com.solmeno.shape.flowchart.flowchart_v2.default", parentMap);
                        subShapeMap.put(key, hex);                    
                        Map flowchartShapeMapv2 = getStyleMap("com.solmeno.shape.flowchart.flowchart_v2.default", parentMap);
                        flowchartShapeMapv2.put("gradient", true);
                    } else if("com.solmeno.newnetwork".equals(libraryKey)){
                        Map homeNetworkStyleMap = getStyleMap("com.solmeno.shape.network.network_v3.home", parentMap);
                        homeNetworkStyleMap.put(key, hex);
                        Map busNetworkStyleMap  = getStyleMap("com.solmeno.shape.network.network_v3.business", parentMap);
                        busNetworkStyleMap.put(key, hex);
                        Map rackNetworkStyleMap = getStyleMap("com.solmeno.shape.network.network_v3.rack", parentMap);
                        rackNetworkStyleMap.put(key, hex);    
                    } else if("com.solmeno.bpmn".equals(libraryKey)){
                        Map bpmnShapeMap1 = getStyleMap("com.solmeno.shape.bpmn.bpmn_v1.events", parentMap);
                        bpmnShapeMap1.put(key, hex);
                        Map bpmnShapeMap2 = getStyleMap("com.solmeno.shape.bpmn.bpmn_v1.gateways", parentMap);
                        bpmnShapeMap2.put(key, hex);
                    } else if("com.solmeno.symbols.venn.skins.outline".equals(libraryKey)){
                        Map subShapeMap = getStyleMap("com.solmeno.shape.venn.outline.default", parentMap);
                        subShapeMap.put(key, hex);
                    } else if("com.solmeno.symbols.venn.skins.flat".equals(libraryKey)){
                        Map flatShapeMap = getStyleMap("com.solmeno.shape.venn.flat.default", parentMap);
                        flatShapeMap.put(key, hex);
                    } else if("com.solmeno.symbols.venn.skins.radial".equals(libraryKey)){
                        Map radialShapeMap = getStyleMap("com.solmeno.shape.venn.radial.default", parentMap);
                        radialShapeMap.put(key, hex);
                    } else if("com.solmeno.uml".equals(libraryKey)){
                        Map umlShapeMap = getStyleMap("com.solmeno.shape.uml.uml_v1.default", parentMap);
                        umlShapeMap.put(key, hex);
                    } else if("com.solmeno.erd".equals(libraryKey)){
                        Map erdShapeMap = getStyleMap("com.solmeno.shape.erd.erd_v1.default", parentMap);
                        erdShapeMap.put(key, hex);
                    } else if("com.solmeno.symbols.sitemap.skins.basic".equals(libraryKey)){
                        Map sitemapShapeMap = getStyleMap("com.solmeno.shape.sitemap.sitemap_v1.default", parentMap);
                        sitemapShapeMap.put(key, hex);
                    }
                }
            }            

        }

        /**
         * Returns the nested map for key, creating and storing an empty one when absent, so
         * repeated calls for the same key write into a single shared map.
         */
        private Map getStyleMap(String key, Map parentMap) {

            Map map = (Map)parentMap.get(key);

            if(map == null) {
                map = new HashMap();
                parentMap.put(key, map);
            }

            return map;

        }

        /**
         * The node is pushed as the affected node so any warning raised while it is populated is
         * tied to it. A Warning thrown part way stops the rest of population, but the partly
         * filled node is still returned and added.
         */
        protected GraphicNode createGraphicNode(com.solmeno.transform.gxml.document.v2.Object object) {
            GraphicNode graphicNode = new GraphicNode();
            warnings.pushAffectedNode(graphicNode);
            try {
                populateGraphicNode(graphicNode, object);
            } catch (Warning warning) {
                warnings.warn(warning);
            } finally {
                warnings.popAffectedNode();
            }
            return graphicNode;
        }

        /*
         * Stores the graphicNode ids already handed out so they are not duplicated.
         * If a duplicate is found, the graphicNode gets no id.
         */
        private Set<String> existingIds = new HashSet<>();

        /**
         * Builds the node's transform, graphic, links and pending connections from an object, then
         * hands off to the Shape or Symbol overload. Width and height are parsed from strings, so
         * a malformed value throws NumberFormatException, which importDiagram catches per object.
         */
        protected void populateGraphicNode(GraphicNode graphicNode, com.solmeno.transform.gxml.document.v2.Object object) throws Warning {
            Point boundingBox = new Point(Double.parseDouble(object.getWidth()), Double.parseDouble(object.getHeight()), DEFAULT_POSITION_UNIT);
            Point position = new Point(object.getX(), object.getY(), DEFAULT_POSITION_UNIT);
            Point scale = new Point(1.0, 1.0, DEFAULT_SCALE_UNIT);
            UnitValue rotation = new UnitValue(object.getRotation(), DEFAULT_ROTATION_UNIT);
            int order = object.getOrder();
            String id = object.getId();
            // The name is the id as a string, which becomes "null" when the id is absent.
            String name = String.valueOf(id);
            orderGenerator.suggestOrder(graphicNode, order);

            // Ids are unique per import: the first object with a given id keeps it, and later
            // duplicates get no id.
            if (existingIds.contains(id)) {
                graphicNode.setNoId();
            } else {
                graphicNode.setId(id);
                existingIds.add(id);
            }

            graphicNode.setName(name);

            Graphic graphic;
            // A library path with no match becomes a MissingGraphic named by the search path
            // joined with '|', so the object still has a place in the diagram.
            try {
                graphic = createGraphic(object);
            } catch (PathNotFoundException e) {
                warnings.warn(new PathNotFoundWarning("The solmeno diagram object could not find a matching shape.", e));
                graphic = new MissingGraphic(StringUtils.join(e.getSearchPath(), '|'));
            }
            graphicNode.setGraphic(graphic);
            // Only shapes are shifted by POSITION_OFFSET; symbols keep their document position.
            if(object instanceof com.solmeno.transform.gxml.document.v2.Shape) {
                position = position.subtract(POSITION_OFFSET);
            }
            // A swimlane with a pool width is turned by -90 in the default rotation unit and its
            // bounding box dimensions are swapped; for example, 200 by 600 becomes 600 by 200.
            if (object instanceof Shape && ((Shape)object).getPoolWidth() != null) {
                rotation = rotation.add(new UnitValue(-90, DEFAULT_ROTATION_UNIT));
                boundingBox = new Point(boundingBox.getY(), boundingBox.getX());
            }



            graphicNode.getTransform().setPosition(position);
            graphicNode.getTransform().setScale(scale);
            graphicNode.getTransform().setRotation(rotation);

            graphic.getProperties().setBoundingBox(boundingBox);

            // Check for either object based links, or links inside the text whose coordinates
            //   come from the text's link map.
            if(object.getLinks() != null && object.getLinks().size() > 0) {
                try {
	                for(Link link : object.getLinks()) {
	                    TextLink textLink = new TextLink(link.getHref());
	
	                    // Coordinates are "x1,y1,x2,y2" in pixels, and the link's box is fitted to
	                    // those two corners. Any parse failure skips the remaining links through
	                    // handleException.
	                    String[] coords = link.getCoordinates().split(",");
	                    Point corner1 = new Point(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]), pixel);
	                    Point corner2 = new Point(Double.parseDouble(coords[2]), Double.parseDouble(coords[3]), pixel);
	
	                    textLink.getBoundingBox().fit(corner1, corner2);
	                    graphicNode.getTextLinks().add(textLink);
	                }
                } catch(RuntimeException rte) {
                	warnings.handleException(rte);
                }
            } else if (object instanceof Shape) {
                    List<Text> textList;
                    textList = ((Shape) object).getTextChildren();
                    for (Text text : textList) {
                        String linkMapString = text.getLinkMap();
                        if (StringUtils.isNotBlank(linkMapString)) {
                            List<String> urlList = new ArrayList<>();
                            // URLs are taken in document order from the anchors in the text value
                            // and paired by index with the link map entries that follow.
                            parseTextForUrl(text.getValue(), urlList);
                            String[] urlArray = urlList.toArray(new String[urlList.size()]);
                            logger.debug("Object linkMap size={}", urlArray.length);
                            // Link map entries are separated by ';' and matched by position to the
                            // URLs in the text. A count mismatch is logged, and entries with no
                            // URL are skipped.
                            String[] linkMapEntries = linkMapString.split(";");
                            if (linkMapEntries.length != urlArray.length) {
                                logger.warn("linkMap entry count {} doesn't match url count {}",linkMapEntries.length, urlArray.length);
                            }
                            for (int i = 0; i < linkMapEntries.length && i < urlArray.length; i++) {
                                String linkMapEntry = linkMapEntries[i];
                                String[] coords = linkMapEntry.split(",");
                                Point corner1 = new Point(Double.parseDouble(coords[0]), Double.parseDouble(coords[1]), pixel);
                                Point corner2 = new Point(Double.parseDouble(coords[2]), Double.parseDouble(coords[3]), pixel);
                                TextLink textLink = new TextLink();
                                textLink.setUrl(urlArray[i]);
                                textLink.getBoundingBox().fit(corner1, corner2);
                                graphicNode.getTextLinks().add(textLink);
                                logger.debug("coords={} url={}",coords, urlArray[i]);
                            }

                        }
                    }
            }
            // Each connection is only recorded here, with its type name converted by valueOf,
            // which throws on an unknown name; entries without a line id are skipped.
            if(object.getLineConnections() != null) {
                for(LineConnection lineConnection : object.getLineConnections().getLineConnections()) {
                    if(lineConnection.getLineId() != null) {
                        Connection.Type type = Connection.Type.valueOf(lineConnection.getType());
                        connections.add(new Connection(type, lineConnection.getLineId(), graphicNode));
                    }
                }
            }
            // The type-specific pass runs last because it reads the graphic and bounding box set
            // above.
            if(object instanceof Shape) {
                populateGraphicNode(graphicNode, (Shape)object);
            } else if(object instanceof Symbol) {
                populateGraphicNode(graphicNode, (Symbol)object);
            } else {
                warnings.warn(new ImportNodeUnsupportedWarning(object, getDisplayName()));
            }
        }
        /**
         * Collects, in order, the quoted value after each case-sensitive occurrence of the exact
         * text <A HREF=" and then recurses on the rest of the string from the closing quote. A
         * fragment with two such anchors yields two URLs; lowercase anchors are not found.
         */
        private void parseTextForUrl(String htmlFragment, List<String> urls) {
            int beginIndex = htmlFragment.indexOf("<A HREF=\"");
            if (beginIndex == -1) {return;}
            int endIndex = htmlFragment.indexOf("\"", beginIndex + "<A HREF=\"".length());
            String url = htmlFragment.substring(beginIndex + "<A HREF=\"".length(), endIndex);
            urls.add(url);
            parseTextForUrl(htmlFragment.substring(endIndex), urls);
        }

        /**
         * Dispatches on object type; anything other than a Shape or Symbol throws an
         * ImportNodeUnsupportedWarning.
         */
        protected Graphic createGraphic(com.solmeno.transform.gxml.document.v2.Object object)
                throws PathNotFoundException, ImportNodeUnsupportedWarning {
            Graphic graphic;
            if(object instanceof com.solmeno.transform.gxml.document.v2.Shape) {
                graphic = createGraphic((com.solmeno.transform.gxml.document.v2.Shape)object);
            } else if (object instanceof com.solmeno.transform.gxml.document.v2.Symbol) {
                graphic = createGraphic((com.solmeno.transform.gxml.document.v2.Symbol)object);
            } else {
                throw new ImportNodeUnsupportedWarning(object, getDisplayName());
            }
            return graphic;
        }

        /**
         * Treats null, empty, "null" and "undefined" alike as absent path values.
         */
        protected boolean isNullPathValue(String pathValue) {
            return (pathValue == null
                || pathValue.length() == 0
                || pathValue.equals("null")
                || pathValue.equals("undefined")
            );
        }

        /**
         * Builds the mapping path as library, optional sub-library, class name, then svg id or
         * else symbol id; an absent library is still added as a null element. For example, library
         * L, no sub-library, class C and svg id S give [L, C, S].
         */
        protected Graphic createGraphic(com.solmeno.transform.gxml.document.v2.Shape shape) throws PathNotFoundException {
            List<String> path = new ArrayList<String>();
            String library = shape.getLibraryId();
            if(isNullPathValue(library)) library = null;
            path.add(library);

            if(!isNullPathValue(shape.getSubLibraryId())) {
                path.add(shape.getSubLibraryId());
            }
            path.add(shape.getClassName());

            if (!isNullPathValue(shape.getSvgId())) {
                path.add(shape.getSvgId());
            } else if(!isNullPathValue(shape.getSymbolId())) {
                path.add(shape.getSymbolId());
            }

           Graphic graphic;
           // shapes backed by an embedded resource get their type from that resource
            if (shape.getEmbeddedResourceId() != null &&
                    diagramEmbeddedResources.getResource(diagramEmbeddedResources.lookupId(shape.getEmbeddedResourceId())) != null) {
               graphic = new ShapeGraphic();
               String id = diagramEmbeddedResources.lookupId(shape.getEmbeddedResourceId());
               if (id == null) {
                   // fall back to the original id if the lookup fails
                   id = shape.getEmbeddedResourceId();
               }
               graphic.getProperties().setType(id);
           } else {
               graphic = mappingManager.createGraphic(path);
           }
            
           // When the metadata has a custom map, the type is replaced by the map entry for the
           // chosen shape attribute, which defaults to the fill colour; for example, key "valign"
           // with a vertical position of "top" sets the type to the map's "top" entry, or to null
           // if there is none.
           MetaData metaData = mappingManager.getMetaData(graphic);
           Map<String, String> customMap = metaData.getValueAs(METADATA_CUSTOM_MAP, Map.class);
           if(customMap != null) {
                String customMapKey = metaData.getValue(METADATA_CUSTOM_MAP_KEY, CustomMapKey.fill.toString());
                switch(CustomMapKey.valueOf(customMapKey)) {
                    case fill : customMapKey = shape.getFillColor(); break;
                    case valign : customMapKey = shape.getTextVerticalPosition(); break;
                    case orientation : customMapKey = shape.getOrientation(); break;
                    default : customMapKey = "";
                }
                graphic.getProperties().setType(customMap.get(customMapKey));
           }

           return graphic;
        }

        /**
         * A symbol's path is library, optional skin id, then symbol id, resolved by the mapping
         * manager with no custom map step.
         */
        protected Graphic createGraphic(com.solmeno.transform.gxml.document.v2.Symbol symbol) throws PathNotFoundException {
            List<String> path = new ArrayList<String>();
            String libraryId = symbol.getLibraryId();
            if(isNullPathValue(libraryId)) libraryId = null;
            path.add(libraryId);
            if(symbol.getSkinId() != null) path.add(symbol.getSkinId());
            path.add(symbol.getSymbolId());
            return mappingManager.createGraphic(path);
        }

        /**
         * A null text yields an empty TextGraphic. An IOException from the text converter is
         * turned into a warning and null is returned, so callers must handle null.
         */
        protected TextGraphic createTextGraphic(Text text, String library) {
            try {
                if(text == null) return new TextGraphic();
                TextGraphic textGraphic = FlashTextConverter.createTextGraphic(text.getValue(), warnings);
                if(library != null) {
                    // associate the text with the same library
                    String shape = textGraphic.getProperties().getShape();
                    try {
                        textGraphic.getProperties().setType(LibraryManager.getInstance().getShapeType(library, shape));
                    } catch (PathNotFoundException e) {
                        warnings.warn(new PathNotFoundWarning("Text library not found. Text will be in an anonymous library.", e));
                    }
                }
                return textGraphic;
            } catch (IOException e) {
                warnings.warn(new ActionFailedWarning("Text conversion failed on " +
                        "importing from " + getDisplayName() + ".",
                        "This is most likely caused by a corrupted file or a bug. If it is the latter, please " +
                                "contact support.", e));
            }
            return null;
        }
        /**
         * Unknown or null names fall back to center here and to middle in toVerticalAlignment.
         */
        protected HorizontalAlignment toHorizontalAlignment(String alignment) {
            try {
                return HorizontalAlignment.valueOf(alignment);
            } catch (Exception e) {
                return HorizontalAlignment.center;
            }
        }
        protected VerticalAlignment toVerticalAlignment(String alignment) {
            try {
                return VerticalAlignment.valueOf(alignment);
            } catch (Exception e) {
                return VerticalAlignment.middle;
            }
        }
        /**
         * The position is the text part's centre in shape-local coordinates plus the parent's
         * untransformed bounding box minimum, plus a placement offset. For example, a part at
         * (0,0) sized 100 by 40 in a parent whose box minimum is (-50,-20) lands at (0,0), the
         * parent's centre.
         */
        protected GraphicNode createGraphicNode(GraphicNode parent, TextPart text) {
            GraphicNode node = new GraphicNode();
            String library = null;
            boolean isLine = false;
            if(parent.getGraphic() != null) {
                library = parent.getGraphic().getProperties().getLibrary();
                isLine = parent.getGraphic() instanceof LineGraphic;
            }
            TextGraphic textGraphic = createTextGraphic(text.text, library);
            if (textGraphic == null) {
                textGraphic = new TextGraphic();
            }
            Point topLeft = new Point(text.x, text.y, DEFAULT_POSITION_UNIT);
            Point dimensions = new Point(text.width, text.height, DEFAULT_POSITION_UNIT);
            textGraphic.getProperties().getBoundingBox().setDimensions(dimensions);
            Point position = topLeft.add(dimensions.scale(new UnitValue(0.5, DEFAULT_SCALE_UNIT)));
            // This transformed copy of the parent box supplies only the sizes used for above,
            // below, left and right offsets, so rotated or scaled parents offset by their
            // on-screen extent.
            BoundingBox parentBoundingBox = new BoundingBox(parent.getBoundingBox());
            parentBoundingBox.applyTransform2x2(parent.getTransform());
            position = position.add(parent.getBoundingBox().getMin());
            VerticalAlignment verticalAlignment = VerticalAlignment.middle;
            VerticalPosition verticalPosition = VerticalPosition.none;

            HorizontalOverflow horizontalOverflow = HorizontalOverflow.none;
            Point offset = new Point(0.0, 0.0, DEFAULT_POSITION_UNIT);
            // Text on a line is always middle-aligned, has no vertical position and may overflow
            // on both sides.
            if(isLine) {
                verticalAlignment = VerticalAlignment.middle;
                verticalPosition = VerticalPosition.none;
                horizontalOverflow = HorizontalOverflow.both;
            } else {
                if(text.verticalPosition != null) { //vertical position
                    // With a parent height of 40, "above" gives a y offset of 38 with bottom
                    // alignment and "below" gives 42 with top alignment.
                    if(text.verticalPosition.equals("above")) {
                        offset = new Point(offset.getX(), parentBoundingBox.getDimensions().getY());
                        offset = offset.add(new Point(0.0, -2.0, DEFAULT_POSITION_UNIT));
                        verticalAlignment = VerticalAlignment.bottom;
                        verticalPosition = VerticalPosition.above;
                    } else if(text.verticalPosition.equals("below")) {
                        offset = new Point(offset.getX(), parentBoundingBox.getDimensions().getY());
                        offset = offset.add(new Point(0.0, 2.0, DEFAULT_POSITION_UNIT));
                        verticalAlignment = VerticalAlignment.top;
                        verticalPosition = VerticalPosition.below;
                    } else {
                        // Any other vertical value is taken as an alignment name, falling back to
                        // middle.
                        verticalAlignment = toVerticalAlignment(text.verticalPosition);
                    }
                }

                if(text.horizontalPosition != null) {
                    // With a parent width of 100, "left" gives an x offset of 95 and overflow
                    // left, while "right" or "rightflush" gives 105 and overflow right.
                    if(text.horizontalPosition.equals("left")) {
                        offset = new Point(parentBoundingBox.getDimensions().getX(), offset.getY());
                        offset = offset.add(new Point(-5.0, 0.0, DEFAULT_POSITION_UNIT));
                        horizontalOverflow = HorizontalOverflow.left;
                    } else if(text.horizontalPosition.equals("right") || text.horizontalPosition.equals("rightflush")) {
                        offset = new Point(parentBoundingBox.getDimensions().getX(), offset.getY());
                        offset = offset.add(new Point(5.0, 0.0, DEFAULT_POSITION_UNIT));
                        horizontalOverflow = HorizontalOverflow.right;
                    } else if(text.horizontalPosition.equals("center") && verticalPosition != VerticalPosition.none) {
                        horizontalOverflow = HorizontalOverflow.both;
                    }
                }
            }

            position = position.add(offset);

            textGraphic.getStyle().setHorizontalOverflow(horizontalOverflow);
            textGraphic.getStyle().setVerticalAlignment(verticalAlignment);
            textGraphic.getStyle().setVerticalPosition(verticalPosition);

            // Every generated text gets 2 px margins; inflate can later replace them with template
            // padding.
            textGraphic.getStyle().setTopMargin(new UnitValue(2, Unit.pixel));
            textGraphic.getStyle().setRightMargin(new UnitValue(2, Unit.pixel));
            textGraphic.getStyle().setBottomMargin(new UnitValue(2, Unit.pixel));
            textGraphic.getStyle().setLeftMargin(new UnitValue(2, Unit.pixel));

            node.getTransform().setPosition(position);
            node.setGraphic(textGraphic);
            node.setNoId();
            return node;
        }
        /**
         * An empty list has no text, a single entry counts only when its value is non-empty, and
         * two or more entries always count.
         */
        private boolean hasTextNodes(List<Text> texts){
            if(texts.size() == 1){
                return texts.get(0).getValue().length() >0;
            }

            return texts.size()>0;
        }
        /**
         * Parts or a parts attribute count as text even when the text children are empty, because
         * generateTextParts creates a region for each part.
         */
        private boolean hasTextNodes(com.solmeno.transform.gxml.document.v2.Shape shape) {
            if((shape.getParts() != null && shape.getParts().size() > 0) ||
                    (shape.getPartsAttribute() != null && shape.getPartsAttribute().length() > 0)) {
                return true;
            }
            return hasTextNodes(shape.getTextChildren());
        }


        /**
         * One text region in the parent's local coordinates, with its placement hints and the Text
         * it shows; a null text produces an empty text graphic.
         */
        class TextPart {
            double x = 0;
            double y = 0;
            double width = 0;
            double height = 0;
            String verticalPosition = "middle";
            String horizontalPosition = null;
            Text text = null;
            List<Link> textLinks = new ArrayList<>();
        }

        /**
         * Regions come from one of three sources: the "x,y,w,h;..." parts attribute, the swimlane
         * part list, or the whole shape. Text children are then assigned to regions by index.
         */
        protected List<TextPart> generateTextParts(com.solmeno.transform.gxml.document.v2.Shape shape, BoundingBox parentBoundingBox) {
            List<TextPart> textParts = new ArrayList<TextPart>();

            String parts = shape.getPartsAttribute();
            if(parts != null) {
                String[] partsArray = parts.split(";");
                for (String part : partsArray) {
                    String[] partValues = part.split(",");
                    TextPart textPart = new TextPart();
                    textPart.x = Double.parseDouble(partValues[0]);
                    textPart.y = Double.parseDouble(partValues[1]);
                    textPart.width = Double.parseDouble(partValues[2]);
                    textPart.height = Double.parseDouble(partValues[3]);
                    textPart.verticalPosition = shape.getTextVerticalPosition();
                    textPart.horizontalPosition = shape.getTextHorizontalPosition();
                    textParts.add(textPart);
                }
            } else if(shape.getParts() != null) {
                // we need to walk through all of the parts
                TextPart textPart = new TextPart();
                double xPosition = 0.0;
                double yPosition;
                textPart.width = GxmlUtil.toInt(parentBoundingBox.getDimensions().getX());
                // Without a pool height the shape is taken as sideways: the pool width is used,
                // and the shape's own part list is reversed in place.
                if (shape.getPoolHeight() != null) {
                    yPosition = shape.getPoolHeight();
                } else {
                    // and we need to flip the part list in the parttArray
                    yPosition = shape.getPoolWidth();
                    Collections.reverse(shape.getParts());
                }
                textPart.height = yPosition;
                textParts.add(textPart);
                for(Part part : shape.getParts()) {
                    textPart = new TextPart();
                    textPart.text = part.getText();
                    textPart.x = floor(xPosition);
                    textPart.y = yPosition;
                    if (part.getTextVerticalPostion() != null) {
                        textPart.verticalPosition = part.getTextVerticalPostion();
                    } else if (shape.getTextVerticalPosition() != null) {
                        textPart.verticalPosition = shape.getTextVerticalPosition();
                    }
                    if (shape.getTextHorizontalPosition() != null) {
                        textPart.horizontalPosition = shape.getTextHorizontalPosition();
                    }

                    // sometimes they're reversed
                    double width;
                    double height;
                    // A part without a width is treated as turned, using its height rounded up as
                    // the width and the shape width minus the header as the height.
                    if (part.getWidth() != null) {
                        width = part.getWidth();
                        height = Double.parseDouble(shape.getHeight()) - yPosition;
                    } else {
                        // it's flipped
                        width = ceil(part.getHeight());
                        height = Double.parseDouble(shape.getWidth()) - yPosition;
                    }

                    if ((xPosition - floor(xPosition)) > 0.0001) {
                    }
                    xPosition += width;
                    textPart.width = width;
                    textPart.height = height;

                    textParts.add(textPart);
                }
            } else {
                // The single whole-shape region is moved by the shape's text offsets when given.
                TextPart textPart = new TextPart();
                textPart.width = GxmlUtil.toInt(parentBoundingBox.getDimensions().getX());
                textPart.height = GxmlUtil.toInt(parentBoundingBox.getDimensions().getY());

                if(shape.getTextOffsetX() != null) {
                    textPart.x = shape.getTextOffsetX();
                }

                if(shape.getTextOffsetY() != null) {
                    textPart.y = shape.getTextOffsetY();
                }
                if(shape.getTextVerticalPosition() != null) {
                    textPart.verticalPosition = shape.getTextVerticalPosition();
                }
                if(shape.getTextHorizontalPosition() != null) {
                    textPart.horizontalPosition = shape.getTextHorizontalPosition();
                }
                textParts.add(textPart);
            }
            // Surplus text children beyond the number of regions are dropped, and regions without
            // a child keep a null text; a child's own vertical position overrides the region's.
            for(int i=0;i<shape.getTextChildren().size() && i < textParts.size(); i++ ){
                TextPart text = textParts.get(i);
                Text shapeText = shape.getTextChildren().get(i);
                if(shapeText.getTextVerticalPosition() != null) {
                    text.verticalPosition = shapeText.getTextVerticalPosition();
                }
                text.text = shapeText;
            }
            return textParts;
        }
        /**
         * A size counts as old-style when the line width is odd; for example, 3 is old-style and 2
         * is not, and -1 also counts because its lowest bit is set.
         */
        protected boolean isOldStyleSize(Shape shape) {
            return (shape.getLineWidth() & 0x01) == 1;
        }
        protected boolean isOldStyleWidth(Shape shape, MetaData metaData) {
            return metaData.getValue(METADATA_OLD_STYLE_WIDTH, false) && isOldStyleSize(shape);
        }
        protected boolean isOldStyleHeight(Shape shape, MetaData metaData) {
            return  metaData.getValue(METADATA_OLD_STYLE_HEIGHT, false) && isOldStyleSize(shape);
        }
        /**
         * Copies constraints and text padding from a template node onto the node tree built by the
         * import, walking children by index in parallel. It requires the node's children to line
         * up with the template's, and a template Text entry requires the matching node's graphic
         * to be a TextGraphic.
         */
        protected void inflate(GraphicNode graphicNode, com.solmeno.transform.gon.document.v1.Node copyObject) {
            if(copyObject.getConstraints() != null && !copyObject.getConstraints().getConstraintTypes().isEmpty()) {
                if(graphicNode.getConstraints() == null) {
                    graphicNode.setConstraints(new Constraints());
                }
                for(com.solmeno.transform.gon.document.v1.ConstraintType type : copyObject.getConstraints().getConstraintTypes()) {
                    com.solmeno.transform.diagram.scene.constraint.ConstraintType mappedConstraint =
                            DeepCopyUtil.deepCopy(
                                    type,
                                    com.solmeno.transform.diagram.scene.constraint.ConstraintType.class);
                    graphicNode.getConstraints().getConstraints().add(mappedConstraint);
                }
            }
            com.solmeno.transform.gon.document.v1.Geometry copyGeometry = copyObject.getGraphic();
            if(copyGeometry instanceof com.solmeno.transform.gon.document.v1.Text) {
                com.solmeno.transform.gon.document.v1.Text copyText = (com.solmeno.transform.gon.document.v1.Text)copyGeometry;
                com.solmeno.transform.diagram.graphic.TextStyle textStyle = ((TextGraphic)graphicNode.getGraphic()).getStyle();
                if(copyText.getPaddingTop() != null)
                    textStyle.setTopMargin(new UnitValue(copyText.getPaddingTop(),Unit.pixel));
                if(copyText.getPaddingRight() != null)
                    textStyle.setRightMargin(new UnitValue(copyText.getPaddingRight(),Unit.pixel));
                if(copyText.getPaddingBottom() != null)
                    textStyle.setBottomMargin(new UnitValue(copyText.getPaddingBottom(),Unit.pixel));
                if(copyText.getPaddingLeft() != null)
                    textStyle.setLeftMargin(new UnitValue(copyText.getPaddingLeft(),Unit.pixel));
            }
            for(int i=0;copyObject.getChildren() != null && i < copyObject.getChildren().size();i++) {
                inflate((GraphicNode) graphicNode.getChildren().get(i), copyObject.getChildren().get(i));
            }
        }

        /**
         * The missing graphic is named from the failed graphic's shape name when there is one, and
         * keeps the node's bounding box so the node keeps its size.
         */
        protected void replaceGraphicWithMissingGraphic(GraphicNode graphicNode){
            String id = "missing-graphic";
            if(graphicNode.getGraphic() != null && graphicNode.getGraphic().getProperties().getShape() != null) {
                id = graphicNode.getGraphic().getProperties().getShape() + "-convertion-failed";
            }
            MissingGraphic missingGraphic = new MissingGraphic(id);
            missingGraphic.getProperties().setBoundingBox(graphicNode.getBoundingBox());
            graphicNode.setGraphic(missingGraphic);
        }

        /**
         * Sets the lock flags and populates the graphic; a Warning or runtime failure swaps in a
         * MissingGraphic. It then applies old-style size trimming and builds the text, multipart
         * or swimlane children.
         */
        protected void populateGraphicNode(GraphicNode graphicNode, com.solmeno.transform.gxml.document.v2.Shape shape) throws Warning {
            boolean aspectRatioLocked = shape.isLockAspectRatio();
            boolean locked = shape.isLock();
            graphicNode.getTransform().setAspectRatioLocked(aspectRatioLocked);
            graphicNode.getTransform().setLocked(locked);


            try {
                populateGraphic(graphicNode.getGraphic(), shape);
            }

            catch(Warning w){
                replaceGraphicWithMissingGraphic(graphicNode);
                warnings.warn(w);
            }

            catch(RuntimeException rte){
                warnings.handleException(rte);
                replaceGraphicWithMissingGraphic(graphicNode);
            }

            // Metadata is read after any swap, so a replaced graphic gets blank metadata through
            // getMetaData and the adjustments below fall back to their defaults.
            MetaData metaData = getMetaData(graphicNode.getGraphic());
            boolean oldStyleWidth = isOldStyleWidth(shape, metaData);
            boolean oldStyleHeight = isOldStyleHeight(shape, metaData);

            // Old style sizes are 1 px larger than they should be, so the bounding box is reduced by 1 px

            if(oldStyleWidth){
                // The box maximum is reduced by 1 in place, so an old-style width of 101 becomes
                // 100.
                UnitValue maxX = graphicNode.getGraphic().getProperties().getBoundingBox().getMax().getX();
                maxX.subtract(new UnitValue(1, DEFAULT_POSITION_UNIT), maxX);
            }

            if(oldStyleHeight){
                UnitValue maxY = graphicNode.getGraphic().getProperties().getBoundingBox().getMax().getY();
                maxY.subtract(new UnitValue(1, DEFAULT_POSITION_UNIT), maxY);
            }

            // populate text
            if(hasTextNodes(shape) && !(graphicNode.getGraphic() instanceof TextGraphic)) {
                List<TextPart> textParts = generateTextParts(shape, graphicNode.getBoundingBox());
                // Each list holds one offset per region, or is null when the metadata defines
                // none.
                List<Integer> widthOffsets = getPartOffsets(METADATA_PART_WIDTH_OFFSET,
                        METADATA_PART_WIDTH_OFFSET_MAP, metaData, textParts.size(), warnings);
                List<Integer> heightOffsets = getPartOffsets(METADATA_PART_HEIGHT_OFFSET,
                        METADATA_PART_HEIGHT_OFFSET_MAP, metaData, textParts.size(), warnings);
                int i = 0;
                int currentOffsetX = 0;
                int currentOffsetY = 0;
                // Offsets accumulate: each region grows by its own offset and moves by the sum of
                // the earlier ones; for example, width offsets [2,3] widen region 0 by 2 at x+0
                // and region 1 by 3 at x+2. Swimlanes with two or fewer regions are left
                // untouched.
                for(TextPart text : textParts) {
                    if (!isSwimlane(shape) || textParts.size() > 2) {
                        if(widthOffsets != null) {
                            text.width += widthOffsets.get(i);
                            text.x += currentOffsetX;
                            currentOffsetX += widthOffsets.get(i);
                        }
                        if(heightOffsets != null) {
                            text.height += heightOffsets.get(i);
                            text.y += currentOffsetY;
                            currentOffsetY += heightOffsets.get(i);
                        }
                    }
                    GraphicNode textNode = createGraphicNode(graphicNode, text);
                    TextGraphic textGraphic = ((TextGraphic)textNode.getGraphic());
                    Point offset = new Point(DEFAULT_POSITION_UNIT);
                    // The text offset is the shape's offset minus the metadata textOffsetX, minus
                    // 1 more for old-style widths; for example, 5 with metadata 2 on an old-style
                    // shape gives 2.
                    if(shape.getTextOffsetX() != null) {
                        offset.setX(new UnitValue(shape.getTextOffsetX(), DEFAULT_POSITION_UNIT));
                    }
                    if(shape.getTextOffsetY() != null) {
                        offset.setY(new UnitValue(shape.getTextOffsetY(), DEFAULT_POSITION_UNIT));
                    }
                    offset.getX().subtract(
                            new UnitValue(
                                    metaData.getValue(METADATA_TEXT_OFFSET_X, 0),
                                    DEFAULT_POSITION_UNIT), offset.getX());
                    if(oldStyleWidth) {
                        offset.getX().subtract(new UnitValue(1, DEFAULT_POSITION_UNIT), offset.getX());
                    }
                    textGraphic.getStyle().getTextOffset().setXY(offset);
                    // Plain shapes take the text node as a direct child; multipart shapes and
                    // swimlanes wrap each region in its own sub-shape node.
                    if (!metaData.getValue(METADATA_MULTIPART, false) && !isSwimlane(shape)) {
                        graphicNode.getChildren().add(textNode);
                    } else {

                        // make sub shape node
                        GraphicNode subGraphicNode = new GraphicNode();
                        // A swimlane's parts and their texts get ids, because the lane constraints
                        // below refer to them.
                        if (isSwimlane(shape)) {
                            subGraphicNode.setId(IdUtils.getNewUUID());
                            textNode.setId(IdUtils.getNewUUID());
                        } else {
                            subGraphicNode.setNoId();
                        }
                        // The order is suggested with no value, so the generator decides its place
                        // among the nodes already suggested.
                        orderGenerator.suggestOrder(subGraphicNode);

                        final Graphic subGraphic;
                        // Swimlane regions become rectangles styled like the parent; every region
                        // after the header is given opacity 0, and the header's text is
                        // top-aligned.
                        if (isSwimlane(shape)) {
                            ShapeGraphic subShapeGraphic = new ShapeGraphic();
                            subShapeGraphic.getProperties().setShape("com.solmeno.stencil.rectangle.basic_v1");
                            subShapeGraphic.getProperties().setType(null);
                            subShapeGraphic.getProperties().setLibrary(null);
                            if (graphicNode.getGraphic() instanceof  ShapeGraphic) {
                                subShapeGraphic.getStyle().copy(((ShapeGraphic) graphicNode.getGraphic()).getStyle());
                                if (i > 0) {
                                    subShapeGraphic.getStyle().setOpacity(new UnitValue(0, Unit.ratio));
                                }
                            } else {
                                warnings.warn(new ImportNodeUnsupportedWarning(graphicNode.getGraphic(), getDisplayName()));
                            }
                            if (i == 0) {
                                textGraphic.getStyle().setVerticalAlignment(VerticalAlignment.top);
                            }
                            subGraphic = subShapeGraphic;
                        } else {
                            // Multipart regions take the graphic of the template child at the same
                            // index.
                            subGraphic = getSubGraphic(graphicNode, i);
                        }
                        // The sub node takes over the text node's transform and the text node
                        // becomes identity, so the text stays where it was, now relative to its
                        // sub node.
                        subGraphicNode.getTransform().set(textNode.getTransform());
                        textNode.getTransform().makeIdentity();

                        // set the node size
                        subGraphic.getProperties().getBoundingBox().setMinMax(textGraphic.getProperties().getBoundingBox());

                        // sub shape node
                        graphicNode.getGraphic().getProperties().setShape(null);

                        // Per-region metadata scales the sub node: with the defaults, 1.0 for size
                        // and 0.0 for position, no shift is added; otherwise the position moves by
                        // the box dimensions times xRatio and yRatio.
                        MetaData subMetaData = metaData.getSubMetaData("multipartMetaData", i);
                        Point dimensionRatio = new Point(subMetaData.getValue("widthRatio", 1.0),
                                                         subMetaData.getValue("heightRatio", 1.0),
                                                         Unit.ratio);
                        Point positionRatio = new Point(subMetaData.getValue("xRatio", 0.0),
                                                        subMetaData.getValue("yRatio", 0.0),
                                                        Unit.ratio);
                        BoundingBox boundingBox = subGraphic.getProperties().getBoundingBox();
                        Point position = subGraphicNode.getTransform().getPosition().add(boundingBox.getDimensions().multiply(positionRatio));
                        subGraphicNode.getTransform().setPosition(position);
                        boundingBox.setMax(boundingBox.getMin().lerp(boundingBox.getMax(), dimensionRatio));

                        // text node
                        if(subMetaData.hasValue("textVerticalAlignment")) {
                            textGraphic.getStyle().setVerticalAlignment(
                                    VerticalAlignment.valueOf(
                                        subMetaData.getValueAs("textVerticalAlignment", String.class)));
                        }
                        if(subMetaData.hasValue("textHorizontalPosition")) {
                            textGraphic.getStyle().setHorizontalPosition(
                                    HorizontalPosition.valueOf(
                                            subMetaData.getValueAs("textHorizontalPosition", String.class)));
                        }

                        subGraphicNode.setGraphic(subGraphic);
                        // When addTextNode is false the text node is still ordered but is left out
                        // of the tree.
                        if(subMetaData.getValue("addTextNode", true)) {
                            subGraphicNode.getChildren().add(textNode);
                        }

                        graphicNode.getChildren().add(subGraphicNode);
                    }

                    orderGenerator.suggestOrder(textNode);
                    i++;

                    // A shape with a single region has its text node sized to the whole shape.
                    if(textParts.size() == 1 && textNode != null) {
                        textNode.getBoundingBox().setDimensions(graphicNode.getBoundingBox().getDimensions());
                    }

                } //for(TextPart
                // Swimlane constraints: the parent's height is at least the header's, and the
                // header's height follows its text with padding 6 and a minimum of 30. Each lane's
                // height is the parent's minus the header's, and each lane is placed below the
                // header at a horizontal fraction equal to the widths of the earlier lanes over
                // the parent width.
                if(isSwimlane(shape)) {
                    if (graphicNode.getChildren().size() < 2) {
                        throw new RuntimeException("Dude, this is borked. The swim lane needs at least 2 children");
                    }
                    HeightConstraint heightConstraint = new HeightConstraint();
                    heightConstraint.getHeightInfo().add(new ConstraintInfo(graphicNode.getChildren().get(0), 1));
                    heightConstraint.setMin(true);
                    graphicNode.getConstraints().addConstraintsDiagram(heightConstraint);
                    GraphicNode topChild = (GraphicNode) graphicNode.getChildren().get(0);
                    heightConstraint = new HeightConstraint();
                    heightConstraint.getHeightInfo().add(new ConstraintInfo(topChild.getChildren().get(0), 1));
                    heightConstraint.setPadding(6);
                    heightConstraint.setMinHeight(30);
                    topChild.getConstraints().addConstraintsDiagram(heightConstraint);

                    // For example, with a parent width of 300 and lanes 100 and 200 wide, the
                    // lanes get px 0 and 1/3.
                    double width = 0.0;
                    for (i = 1; i < graphicNode.getChildren().size(); i++) {
                        GraphicNode child = (GraphicNode) graphicNode.getChildren().get(i);
                        heightConstraint = new HeightConstraint();
                        heightConstraint.getHeightInfo().add(new ConstraintInfo(topChild, -1));
                        heightConstraint.getHeightInfo().add(new ConstraintInfo(graphicNode, 1));
                        child.getConstraints().addConstraintsDiagram(heightConstraint);
                        PositionConstraint positionConstraintDiagram = new PositionConstraint();
                        if (topChild != null) {
                            // The header normally has an id because swimlane sub nodes receive
                            // UUIDs above; a lane is skipped when it does not.
                            if (topChild.getId() != null) {
                                positionConstraintDiagram.setNodeId(topChild.getId());
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                        positionConstraintDiagram.setPx(width / graphicNode.getBoundingBox().getDimensions().getX().getValue());
                        positionConstraintDiagram.setPy(1.0);
                        child.getConstraints().addConstraintsDiagram(positionConstraintDiagram);
                        width += child.getBoundingBox().getDimensions().getX().getValue();
                    }
                } else if(metaData.getValue(METADATA_MULTIPART, false)) {
                    Map<String, GraphicNode> subGraphicNodes = new HashMap<>();
                    // The template's constraints and padding are applied over the whole multipart
                    // tree once all regions exist.
                    com.solmeno.transform.gon.document.v1.Node node = getMultipartGonTemplateNode(graphicNode);
                    inflate(graphicNode, node);
                }
            }
        }

        /**
         * A shape is a swimlane when either pool dimension is set.
         */
        protected boolean isSwimlane(Shape shape) {
            return shape.getPoolWidth() != null || shape.getPoolHeight() != null;
        }

        /**
         * The template comes from a classpath JSON resource named from the graphic type with dots
         * turned into slashes; for example, type a.b.c loads /a/b/c.json. Its defaults entry
         * "copyObject" is written back to JSON and unmarshalled as a GON node, and any failure
         * becomes a RuntimeException.
         */
        protected com.solmeno.transform.gon.document.v1.Node getMultipartGonTemplateNode(GraphicNode multipartNode) {
            com.solmeno.transform.gon.document.v1.Node node;
            String type = multipartNode.getGraphic().getProperties().getType();
            InputStream stream = ShapeStencil.class.getResourceAsStream("/" + type.replaceAll("\\.","/") + ".json");
            try {
                ObjectMapper mapper = new ObjectMapper();
                com.solmeno.shape.Shape shape = mapper.readValue(stream, com.solmeno.shape.Shape.class);
                StringWriter writer = new StringWriter();
                mapper.writeValue(writer, shape.getDefaults().get("copyObject"));
                String copyObject = writer.toString();
                logger.debug(copyObject);
                JaxbJsonMarshaller<com.solmeno.transform.gon.document.v1.Node> marshaller = new JaxbJsonMarshaller<>(com.solmeno.transform.gon.document.v1.Node.class);
                node = marshaller.unmarshal(new ByteArrayInputStream(copyObject.getBytes()));
                return node;
            } catch (Exception e) {
                throw new RuntimeException("Could not load the multipart template.", e);
            }

        }

        /**
         * Looks up the template child at index: a Shape entry gives a ShapeGraphic using the
         * template's tid, and a Line entry gives a LineGraphic. Anything else warns and leaves a
         * MissingGraphic named type::childN, and an index beyond the template's children throws.
         */
        protected Graphic getSubGraphic(GraphicNode parent, int index) {
            Graphic subGraphic = null;
            MetaData metaData = getMetaData(parent.getGraphic());
            com.solmeno.transform.gon.document.v1.Node node = getMultipartGonTemplateNode(parent);

            if(index >= node.getChildren().size()) {
                throw new RuntimeException("Array out of bounds for multipart shape node lookup.");
            }

            node = node.getChildren().get(index);
            com.solmeno.transform.gon.document.v1.Geometry geometry = node.getGraphic();

            if(geometry instanceof com.solmeno.transform.gon.document.v1.Shape) {
                ShapeGraphic shapeSubGraphic = new ShapeGraphic();
                subGraphic = shapeSubGraphic;
                subGraphic.getProperties().setType(null);
                subGraphic.getProperties().setLibrary(null);
                subGraphic.getProperties().setShape(((com.solmeno.transform.gon.document.v1.Shape) geometry).getTid());
                // The parent's style is copied only when copyStyle, which defaults to true, is set
                // and the parent is a ShapeGraphic.
                if(metaData.getValue("copyStyle", true) && parent.getGraphic() instanceof ShapeGraphic) {
                    if(parent.getGraphic() instanceof ShapeGraphic) {
                        shapeSubGraphic.getStyle().copy(((ShapeGraphic) parent.getGraphic()).getStyle());
                    } else if (parent.getGraphic() instanceof LineGraphic) {
                        shapeSubGraphic.getStyle().getLineStyle().copy(((LineGraphic) parent.getGraphic()).getStyle());
                    }
                }
            } else if (geometry instanceof Line) {
                LineGraphic subLineGraphic = new LineGraphic();
                subGraphic = subLineGraphic;
                subGraphic.getProperties().setType(null);
                subGraphic.getProperties().setLibrary(null);
                subGraphic.getProperties().setShape(null);
                if(Boolean.TRUE.equals(metaData.getValue("copyStyle", true))
                        && parent.getGraphic() instanceof ShapeGraphic) {
                    if(parent.getGraphic() instanceof ShapeGraphic) {
                        subLineGraphic.getStyle().copy(((ShapeGraphic) parent.getGraphic()).getStyle().getLineStyle());
                    } else if (parent.getGraphic() instanceof LineGraphic) {
                        subLineGraphic.getStyle().copy(((LineGraphic) parent.getGraphic()).getStyle());
                    }
                }
            } else {
                logger.debug("parent={} index={}",parent.getId(), index);
                warnings.warn(new ImportNodeUnsupportedWarning(geometry, getDisplayName()));
            }

            if(subGraphic == null) {
                // node will be ungraphical
                subGraphic = new MissingGraphic(parent.getGraphic().getProperties().getType() + "::child" + index);
            }

            return subGraphic;
        }

        /**
         * Sets the lock flags, with rotation locked unless the symbol allows rotation. Each text
         * child becomes a text node covering the whole symbol from its origin, with no horizontal
         * overflow.
         */
        protected void populateGraphicNode(GraphicNode graphicNode, com.solmeno.transform.gxml.document.v2.Symbol symbol) {
            boolean locked = symbol.isLock();
            boolean aspectRatioLocked = symbol.isLockAspectRatio();
            boolean rotationLocked = !symbol.isAllowRotation();

            graphicNode.getTransform().setLocked(locked);
            graphicNode.getTransform().setAspectRatioLocked(aspectRatioLocked);
            graphicNode.getTransform().setRotationLocked(rotationLocked);
            populateGraphic(graphicNode.getGraphic(), symbol);
            if(hasTextNodes(symbol.getTextChildren())) {
            	
                for(Text text : symbol.getTextChildren()) {
                    TextPart textPart = new TextPart();
                    textPart.width = Double.parseDouble(symbol.getWidth());
                    textPart.height = Double.parseDouble(symbol.getHeight());
                    textPart.x = 0;
                    textPart.y = 0;
                    textPart.text = text;
                    GraphicNode textNode = createGraphicNode(graphicNode, textPart);
                    TextGraphic textGraphic = (TextGraphic) textNode.getGraphic();
                    HorizontalOverflow horizontalOverflow = HorizontalOverflow.none;
                    textGraphic.getStyle().setHorizontalOverflow(horizontalOverflow);
                    graphicNode.getChildren().add(textNode);
                    orderGenerator.suggestOrder(textNode);
                }
            }
        }

        /**
         * Dispatches on the graphic made from the mapping. A TextGraphic takes its paragraphs from
         * the first text child and optional margins; Missing and Null graphics are left alone, and
         * any other type warns.
         */
        protected void populateGraphic(Graphic graphic, com.solmeno.transform.gxml.document.v2.Shape shape) throws Warning {
            if (graphic instanceof ShapeGraphic) {
                populateShapeGraphic((ShapeGraphic)graphic, shape);
            } else if (graphic instanceof LineGraphic) {
                populateLineGraphic((LineGraphic)graphic, shape);
            } else if (graphic instanceof ImageGraphic) {
                populateImageGraphic((ImageGraphic)graphic, shape);
            } else if (graphic instanceof TextGraphic) {
                // populate from text
                TextGraphic temp = createTextGraphic(shape.getTextChildren().get(0), graphic.getProperties().getLibrary());
                TextGraphic target = (TextGraphic) graphic;
                target.getParagraphs().clear();
                target.getParagraphs().addAll(temp.getParagraphs());
                if(shape.getMarginLeft() != null){
                    target.getStyle().setLeftMargin(
                            new UnitValue(
                                    shape.getMarginLeft(),
                                    DEFAULT_POSITION_UNIT));
                }
                if(shape.getMarginRight() != null){
                    target.getStyle().setRightMargin(
                            new UnitValue(
                                    shape.getMarginRight(),
                                    DEFAULT_POSITION_UNIT));
                }
                if(shape.getMarginTop() != null){
                    target.getStyle().setTopMargin(
                            new UnitValue(
                                    shape.getMarginTop(),
                                    DEFAULT_POSITION_UNIT));
                }
                if(shape.getMarginBottom() != null){
                    target.getStyle().setBottomMargin(
                            new UnitValue(
                                    shape.getMarginBottom(),
                                    DEFAULT_POSITION_UNIT));
                }

            } else if (! (graphic instanceof MissingGraphic) && ! (graphic instanceof NullGraphic)) {
                warnings.warn(new ImportNodeUnsupportedWarning(graphic, getDisplayName()));
            }
        }

        /**
         * A gradient gives a white background, the line width goes through applyLineWidth, and the
         * image data comes from the embedded resources. A handler failure becomes an
         * ActionFailedWarning, which populateGraphicNode turns into a MissingGraphic.
         */
        private void populateImageGraphic(ImageGraphic graphic, com.solmeno.transform.gxml.document.v2.Shape shape) throws Warning {
            Boolean dropShadow = shape.isDropShadow() != null ? shape.isDropShadow() : false;
            double dropShadowOffsetX = 4;
            double dropShadowOffsetY = 4;
            Point dropShadowOffset = new Point(dropShadowOffsetX, dropShadowOffsetY, DEFAULT_POSITION_UNIT);
            String filename = shape.getFilename();
            Boolean gradient = shape.isGradient() != null ? shape.isGradient() : false;
            Color foregroundColor = stringToColor(shape.getFillColor(), "Shape::getFillColor()", "fill color");
            Color backgroundColor = gradient ? white : foregroundColor;
            Color lineColor = stringToColor(shape.getLineColor(), "Shape::getLineColor()", "line color");
            applyLineWidth(graphic, graphic.getStyle().getLineStyle(), shape.getLineWidth());

            graphic.setFileName(filename);
            graphic.getStyle().setBackgroundColor(backgroundColor);
            graphic.getStyle().setForegroundColor(foregroundColor);
            graphic.getStyle().setGradient(gradient);
            graphic.getStyle().setDropShadow(dropShadow);
            graphic.getStyle().setDropShadowOffset(dropShadowOffset);
            graphic.getStyle().getLineStyle().setColor(lineColor);
            try {
                imageHandler.populateImageData(graphic.getImageData(), GxmlUtil.getImageData(shape, embeddedResources), options);
            }
            catch(ImageHandlerException e) {
                throw new ActionFailedWarning("Could not generate the image url.", e);
            }
        }

        /**
         * Only ShapeGraphic symbols are populated; a MissingGraphic is skipped quietly, and any
         * other type warns.
         */
        protected void populateGraphic(Graphic graphic, com.solmeno.transform.gxml.document.v2.Symbol symbol) {
            if (graphic instanceof ShapeGraphic) {
                populateShapeGraphic((ShapeGraphic)graphic, symbol);
            } else if (! (graphic instanceof MissingGraphic)) {
                warnings.warn(new ImportNodeUnsupportedWarning(graphic, getDisplayName()));
            }
        }

        protected void populateShapeGraphic(ShapeGraphic shapeGraphic, com.solmeno.transform.gxml.document.v2.Shape shape) {
            com.solmeno.transform.diagram.graphic.ShapeStyle shapeStyle = shapeGraphic.getStyle();
            Integer state = shape.getState();
            MetaData metaData = getMetaData(shapeGraphic);
            // When the metadata has a "state" map, a state whose string form matches a key is
            // replaced by that entry's value; for example, {"2": 5} turns state 2 into 5, and
            // unmatched states stay as they are.
            findState: {
                if (state != null && metaData.hasValue("state")) {
                    Map<String, Integer> map = metaData.getValueAs("state", Map.class);
                    for (Map.Entry<String, Integer> entry : map.entrySet()) {
                        if (entry.getKey().equals(state.toString())) {
                            state = entry.getValue();
                            break findState;
                        }
                    }
                }
            }
            Color foregroundColor;
            UnitValue opacity;
            // nofill gets a weird color in shapes
            if(shape.getFillColor().equals("nofill")) {
                foregroundColor = black;
                opacity = new UnitValue(0, DEFAULT_SCALE_UNIT);
            } else {
                foregroundColor = stringToColor(shape.getFillColor(), "Shape::getFillColor()", "fill color");
                opacity = new UnitValue(1, DEFAULT_SCALE_UNIT);
            }
            boolean gradient = shape.isGradient();
            // A gradient shape blends from white; otherwise both colours are the fill.
            Color backgroundColor = gradient ? white : foregroundColor;
            // none gets a weird color for line color
            Color lineColor;
            UnitValue lineOpacity;
            if(shape.getLineColor().equals("none")) {
                lineColor = black;
                lineOpacity = new UnitValue(0, DEFAULT_SCALE_UNIT);
            } else {
                lineColor = stringToColor(shape.getLineColor(), "Shape::getLineColor()", "line color");
                lineOpacity = new UnitValue(1, DEFAULT_SCALE_UNIT);
            }
            // The drop shadow offset is a fixed 4 by 4 in the default position unit.
            boolean dropShadow = shape.isDropShadow();
            double dropShadowOffsetX = 4;
            double dropShadowOffsetY = 4;
            Point dropShadowOffset = new Point(dropShadowOffsetX, dropShadowOffsetY, DEFAULT_POSITION_UNIT);
            shapeStyle.setForegroundColor(foregroundColor);
            shapeStyle.setBackgroundColor(backgroundColor);
            shapeStyle.setGradient(gradient);
            shapeStyle.setDropShadow(dropShadow);
            shapeStyle.setDropShadowOffset(dropShadowOffset);
            shapeStyle.setOpacity(opacity);
            shapeStyle.setState(state);
            shapeStyle.getLineStyle().setColor(lineColor);
            shapeStyle.getLineStyle().setOpacity(lineOpacity);
            applyLineWidth(shapeGraphic, shapeGraphic.getStyle().getLineStyle(), shape.getLineWidth());
        }

        /**
         * Symbols always use a gradient with no drop shadow and a base line width of 0 unless the
         * metadata overrides it. With swapColor, the fill and background take the line colour and
         * the line takes the old fill.
         */
        protected void populateShapeGraphic(ShapeGraphic shapeGraphic, com.solmeno.transform.gxml.document.v2.Symbol symbol) {
            com.solmeno.transform.diagram.graphic.ShapeStyle shapeStyle = shapeGraphic.getStyle();
            Color foregroundColor;
            UnitValue opacity;
            if(symbol.getFillColor().equals("nofill")) {
                foregroundColor = black;
                opacity = new UnitValue(0, DEFAULT_SCALE_UNIT);
            } else {
                foregroundColor = stringToColor(symbol.getFillColor(), "Symbol::getFillColor()", "fill color");
                opacity = new UnitValue(1, DEFAULT_SCALE_UNIT);
            }
            Color backgroundColor = foregroundColor;
            Color lineColor = stringToColor(symbol.getLineColor(), "Symbol::getLineColor()", "line color");
            if(getMetaData(shapeGraphic).getValue(METADATA_SWAP_COLOR, false)) {
                Color temp = foregroundColor;
                foregroundColor = backgroundColor = lineColor;
                lineColor = temp;
            }
            boolean dropShadow = false;
            boolean gradient = true;
            shapeStyle.setForegroundColor(foregroundColor);
            shapeStyle.setBackgroundColor(backgroundColor);
            shapeStyle.setGradient(gradient);
            shapeStyle.setDropShadow(dropShadow);
            shapeStyle.setOpacity(opacity);
            shapeStyle.getLineStyle().setColor(lineColor);
            applyLineWidth(shapeGraphic, shapeGraphic.getStyle().getLineStyle(), 0);
        }

        /**
         * Registers the line for the end-point pass in importDiagram, then parses the path as
         * "x,y[,locked];...". Any malformed point throws an ActionFailedWarning, which makes the
         * node a MissingGraphic.
         */
        private void populateLineGraphic(LineGraphic graphic, com.solmeno.transform.gxml.document.v2.Shape shape) throws Warning {
            lineGraphics.add(graphic);
            String[] path = shape.getPath().split(";");
            Point prevPosition = null;
            boolean prevLocked = false;
            for(int i=0;i<path.length;i++) {
                String pointData = path[i];
                try {
                    String[] data = pointData.split(",");
                    Point position = new Point(Double.parseDouble(data[0]), Double.parseDouble(data[1]), DEFAULT_POSITION_UNIT);
                    // In version 2 paths, two consecutive locked points lock the segment ending at
                    // the second one with a STRONG lock; for example, "0,0,true;10,0,true" locks
                    // segment 0. The index is the raw point index, counted before duplicates are
                    // removed.
                    if(shape.getVersion() == 2 && Boolean.parseBoolean(data[2])) {
                        if(prevLocked) {
                            graphic.setLockedSegment(i - 1, LineGraphic.LockSegmentType.STRONG.getValue());
                        }
                        prevLocked = true;
                    } else {
                        prevLocked = false;
                    }
                    if(prevPosition == null) {
                        // just add it
                    } else {
                        // A point equal to the one just added is skipped, so repeated points do
                        // not create zero-length segments.
                        if(!position.equals(prevPosition)) {
                            // OK to add
                        } else {
                            continue; // normalize
                        }
                    }
                    graphic.getPath().add(position);
                    prevPosition = position;
                } catch (Exception e) {
                    throw new ActionFailedWarning("Path data is malformed.",
                            "This is an issue with the file being imported.", e);
                }
            }
            // The class name must be a LineType constant name; otherwise valueOf throws
            // IllegalArgumentException.
            LineType lineType = LineType.valueOf(shape.getClassName());
            boolean orthoganol = false;
            Double beginArrowRotation = shape.getBeginArrowRotation();
            Double endArrowRotation = shape.getEndArrowRotation();
            UnitValue startGraphicRotation = beginArrowRotation != null ? new UnitValue(beginArrowRotation, GxmlUtil.DEFAULT_ROTATION_UNIT) : null;
            UnitValue endGraphicRotation = endArrowRotation != null ? new UnitValue(endArrowRotation, GxmlUtil.DEFAULT_ROTATION_UNIT) : null;
            UnitValue cornerRadius;
            // The corner radius is used only when rounded corners are on; otherwise the radius is
            // a UnitValue built from the unit alone.
            if(shape.isRoundedCorners() != null && shape.isRoundedCorners()) {
                cornerRadius = new UnitValue(shape.getCornerRadius().intValue(), DEFAULT_POSITION_UNIT);
            } else {
                cornerRadius = new UnitValue(DEFAULT_POSITION_UNIT);
            }
            InterpolationType interpolationType;
            // Quadratic curve lines and ortho lines are both marked orthogonal, but only the
            // quadratic type uses quadratic interpolation.
            if(lineType == LineType.SolmenoQuadraticCurveLine) {
                interpolationType = InterpolationType.quadratic;
                orthoganol = true;
            } else if(lineType == LineType.TheOrthoLine) {
                orthoganol = true;
                interpolationType = InterpolationType.linear;
            } else {
                interpolationType = InterpolationType.linear;
            }
            Graphic startGraphic = null;
            Graphic endGraphic = null;
            Color color;
            UnitValue opacity;
            if(shape.getLineColor().equals("none")) {
                color = black;
                opacity = new UnitValue(0, DEFAULT_SCALE_UNIT);
            } else {
                color = stringToColor(shape.getLineColor(), "Shape::getLineColor()", "line color");
                opacity = new UnitValue(1, DEFAULT_SCALE_UNIT);
            }

            Color fillColor = null;
            // A fill colour is set only for bordered lines, from the style's inner colour.
            if (shape.getStyle() != null) {
                if(shape.getStyle().isBorderLine()) {
                    fillColor = stringToColor(
                            shape.getStyle().getBorderInnerColor(),
                            "Line::getStyle()::getBorderInnerColor()",
                            "bordered line fill color");
                }
            }

            IPattern pattern = getPattern(shape.getLinePattern());
            // The stored width is one less than the drawn width, the same +1 used for the default
            // line style.
            int lineWidth = shape.getLineWidth() + 1;
            UnitValue width = new UnitValue(lineWidth, DEFAULT_POSITION_UNIT);

            // A null or zero style means no arrow head; otherwise the style number as a string
            // selects the arrow head graphic, and a lookup failure only warns.
            if(shape.getBeginStyle() != null && shape.getBeginStyle() != 0){
                try {
                    startGraphic = LibraryManager.getInstance().createGraphic(METADATA_ARROW_STYLE_LIBRARY, shape.getBeginStyle().toString());
                } catch (PathNotFoundException e) {
                    warnings.warn(new PathNotFoundWarning("Could not find the start graphic style for this line.", e));
                }
            }
            if(shape.getEndStyle() != null && shape.getEndStyle() != 0){
                try {
                    endGraphic = LibraryManager.getInstance().createGraphic(METADATA_ARROW_STYLE_LIBRARY, shape.getEndStyle().toString());
                } catch (PathNotFoundException e) {
                    warnings.warn(new PathNotFoundWarning("Could not find the start graphic style for this line.", e));
                }
            }

            graphic.setCornerRadius(cornerRadius);
            graphic.setInterpolationType(interpolationType);
            graphic.setOrthoganol(orthoganol);
            graphic.getStyle().setColor(color);
            graphic.getStyle().setPattern(pattern);
            graphic.getStyle().setWidth(width);
            graphic.getStyle().setOpacity(opacity);
            graphic.getStyle().setFill(fillColor);
            graphic.setStartGraphic(startGraphic);
            graphic.setEndGraphic(endGraphic);
            graphic.setStartGraphicRotation(startGraphicRotation);
            graphic.setEndGraphicRotation(endGraphicRotation);
            // The bounding box is fitted after every point is added, so it covers the cleaned
            // path.
            graphic.getProperties().getBoundingBox().fit(graphic.getPath());
        }

        protected void applyLineWidth(Graphic graphic, com.solmeno.transform.diagram.graphic.LineStyle style, int width) {
            // a metadata line width overrides the given one; -1 means no line
            MetaData metaData = getMetaData(graphic);
            // For example, a shape width of 2 with metadata lineWidth 0 gives 0 with a solid
            // pattern, while -1 gives a width from the unit alone and pattern none.
            width = metaData.getValue(METADATA_LINE_WIDTH, width);
            final UnitValue lineWidth;
            final Pattern linePattern;
            if(width == -1) {
                lineWidth = new UnitValue(DEFAULT_POSITION_UNIT);
                linePattern = Pattern.none;
            } else {
                lineWidth = new UnitValue(width, DEFAULT_POSITION_UNIT);
                linePattern = Pattern.solid;
            }
            style.setWidth(lineWidth);
            style.setPattern(linePattern);
        }

        /**
         * Falls back to blank metadata with a warning, so callers can always read values with
         * defaults; each call repeats the lookup.
         */
        protected MetaData getMetaData(Graphic graphic) {
            MetaData metaData;
            try {
                metaData = mappingManager.getMetaData(graphic);
            } catch (PathNotFoundException e) {
                metaData = MetaData.getBlankMetaData();
                warnings.warn(new PathNotFoundWarning("Shape has no meta data", e));
            }
            return metaData;
        }
    }



    /**
     * Unmarshal errors become ImportException; after that a new importer is made for this call and
     * problems are reported as warnings.
     */
    @Override
    public Diagram importDiagram( InputStream stream, TransformerOptions options ) throws ImportException {
        JaxbXmlMarshaller<SolmenoDocument> marshal = getMarshaller(options);
        SolmenoDocument document;
        try {
            document = marshal.unmarshal(stream);
        } catch (Exception e) {
            throw new ImportException(e);
        }

        ThreadSafeImporter importer = new ThreadSafeImporter();
        return importer.importDiagram(document, options);
    }


    /**
     * Same flow as the stream overload, but unmarshals from an already parsed DOM node.
     */
    @Override
    public Diagram importDiagram(Node inputDom, TransformerOptions options) throws ImportException {
        JaxbXmlMarshaller<SolmenoDocument> marshal = getMarshaller(options);
        SolmenoDocument document;
        try {
            document = marshal.unmarshal(inputDom);
        } catch (Exception e) {
            throw new ImportException(e);
        }

        ThreadSafeImporter importer = new ThreadSafeImporter();
        return importer.importDiagram(document, options);
    }
    /**
     * The lower and upper bounds are the fixed 1.0 and 3.0 versions created above.
     */
    @Override
    public Version getMinimumSupportedVersion() {
        return MIN_VERSION;
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return MAX_VERSION;
    }

}
