package com.solmeno.transform.gxml.v2;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.DisplayProperties;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.PrintProperties;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.NodeList;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.gxml.GxmlTransformer;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.gxml.document.v2.SolmenoDocument;
import com.solmeno.transform.gxml.document.v2.Line;
import com.solmeno.transform.gxml.document.v2.LineConnection;
import com.solmeno.transform.gxml.document.v2.LineConnections;
import com.solmeno.transform.gxml.document.v2.LineStyle;
import com.solmeno.transform.gxml.document.v2.Link;
import com.solmeno.transform.gxml.document.v2.Log;
import com.solmeno.transform.gxml.document.v2.Page;
import com.solmeno.transform.gxml.document.v2.Part;
import com.solmeno.transform.gxml.document.v2.Shape;
import com.solmeno.transform.gxml.document.v2.ShapeStyle;
import com.solmeno.transform.gxml.document.v2.Style;
import com.solmeno.transform.gxml.document.v2.Symbol;
import com.solmeno.transform.gxml.document.v2.Text;
import com.solmeno.transform.gxml.document.v2.TextStyle;
import com.solmeno.transform.gxml.document.v2.WarningLog;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.jaxb.Marshaller;
import com.solmeno.transform.mapping.MappingManager;
import com.solmeno.transform.mapping.MetaData;
import com.solmeno.transform.tools.FlashTextConverter;
import com.solmeno.transform.tools.HtmlTextConverter;
import com.solmeno.transform.tools.LineManipulation;
import com.solmeno.transform.tools.MissingGraphicGenerator;
import com.solmeno.transform.tools.OrderGenerator;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;
import com.solmeno.transform.warnings.types.DefaultValueWarning;
import com.solmeno.transform.warnings.types.ExportNodeUnsupportedWarning;
import com.solmeno.transform.warnings.types.ExportValueUnsupportedWarning;
import com.solmeno.transform.warnings.types.ImportValueUnsupportedWarning;
import com.solmeno.transform.warnings.types.PathNotFoundWarning;
import com.solmeno.transform.warnings.types.Warning;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exports a Diagram as a version 2 Solmeno document. All per-export state lives in
 * ThreadSafeExporter, so this instance holds only fixed settings and the mapping manager.
 */
public class GxmlExportTransformerV2 extends GxmlTransformer implements ExportTransformer {

  /** The metadata key for the type of flipped shape. */
  private static final String METADATA_X_FLIPPED_TYPE = "xFlippedType";
  /** The metadata key for the type of flipped shape. */
  private static final String METADATA_Y_FLIPPED_TYPE = "yFlippedType";
  /** The metadata key for the type of flipped shape. */
  private static final String METADATA_ANGLE_FLIPPED_TYPE = "angleFlippedType";
  /** The metadata key for the supported connection pattern of a shape. */
  private static final String METADATA_CONNECTION_PATTERN = "connectionPattern";
  /** The metadata key for whether or not a shape is actually a symbol. */
  private static final String METADATA_IS_SYMBOL = "isSymbol";
  /** The metadata key for whether or not a shape is an SVG or PNG shape. */
  private static final String METADATA_IS_SVG = "isSvg";
  /** The metadata key for the skin id of symbols. */
  private static final String METADATA_SKIN_ID = "skinId";
  /** The metadata key for whether or to use geometric center or visual center for the drop shadow. */
  private static final String METADATA_CENTER_DROP_SHADOW_OFFSET = "centerDropShadowOffset";
  /** The metadata key for the vertical alignment of text in a shape. */
  private static final String METADATA_TEXT_VERTICAL_ALIGNMENT = "textVerticalAlignment";
  /** The metadata key for the horizontal alignment of text in a shape. */
  private static final String METADATA_TEXT_HORIZONTAL_ALIGNMENT = "textHorizontalAlignment";
  /** The metadata key for the number of text objects that should be applied to shapes. */
  private static final String METADATA_TEXT_COUNT = "textCount";
  /** The metadata key for whether or not child nodes should be converted to graphic parts. */
  private static final String METADATA_HAS_PARTS = "hasParts";
  /** The metadata key for whether or not graphic parts should have their width determined by their parent. */
  private static final String METADATA_PARTS_INHERIT_PARENT_WIDTH = "partsInheritParentWidth";
  /** The metadata key for whether or not the background and line colors should be inverted. */
  private static final String METADATA_SWAP_COLOR = "swapColor";
  /** The metadata key for the offset of line endings on connected lines. */
  private static final String METADATA_CONNECTED_LINE_ENDING_OFFSET = "connectedLineEndingOffset";
  /** The metadata key for the offset of line endings on unconnected lines. */
  private static final String METADATA_LINE_ENDING_OFFSET = "lineEndingOffset";
  /** The metadata key for the x offset of a shape's text label. */
  private static final String METADATA_TEXT_OFFSET_X = "textOffsetX";
  /** The metadata key for the y offset of a shape's text label. */
	private static final String METADATA_TEXT_OFFSET_Y = "textOffsetY";
  /** The metadata key for whether or not a shape is actually a swim lane. */
	private static final String METADATA_IS_SWIMLANE = "isSwimLane";
  /** The metadata key for partWidthOffset */
	private static final String METADATA_PART_WIDTH_OFFSET = "partWidthOffset";
  /** The metadata key for partWidthOffsetMap */
	private static final String METADATA_PART_WIDTH_OFFSET_MAP = "partWidthOffsetMap";
  /** The metadata key for partHeightOffset */
	private static final String METADATA_PART_HEIGHT_OFFSET = "partHeightOffset";
  /** The metadata key for partHeightOffsetMap */
	private static final String METADATA_PART_HEIGHT_OFFSET_MAP = "partHeightOffsetMap";

  /** The library id reference to replace a missing shape. */
  private static final String MISSING_SHAPE_LIBRARY = "com.solmeno.images";
  /** The Solmeno internal shape type to replace a missing shape. */
  private static final String MISSING_SHAPE_TYPE = "SolmenoImageShape";
  /** The Solmeno internal class name to replace a missing shape. */
  private static final String CUSTOM_SHAPE_CLASS = "SolmenoImageShape";
  /** The value to create an object without a fill color. */
  private static final String NO_FILL = "nofill";
  /** The maximum allowed line weight of a Solmeno object. */
  private static final int MAX_LINE_WEIGHT = 10;
  /** The minimum allowed line weight of a Solmeno object. */
  private static final int MIN_LINE_WEIGHT = 1;
  /** The maximum canvas size of editor. */
  private static final int MAX_CANVAS_SIZE = 5000;
  /** The minimum canvas size of editor. */
  private static final int MIN_CANVAS_SIZE = 1;
  /** The maximum viewbox area of a SVG object. */
  private static final int MAX_SVG_IMAGE_AREA = 512*512;
  /** The maximum dimension allowed for a SVG object. */
  private static final int MAX_SVG_DIMENSION = 2048;
  /** The minimum dimension allowed for a SVG object. */
  private static final int MIN_SVG_DIMENSION = 15;
  /** The origin point. */
  private static final Point ORIGIN = new Point(0, 0, Unit.pixel);
  /** The default connection pattern. */
  private static final String DEFAULT_CONNECTION_PATTERN = "Midpoint,Center,Octagon";

  /** The version 2 logger. */
  private static final Logger logger = LoggerFactory.getLogger(GxmlExportTransformerV2.class);

  /** The mapping manager that keeps track of shape conversions. */
  private final MappingManager mappingManager = GxmlUtil.getMappingManager();

  /** The minimum Solmeno version supported by this transformer. */
  private final Version MIN_VERSION = NumericVersion.create("1.0");
  /** The max Solmeno version supported by this transformer. */
  private final Version MAX_VERSION = NumericVersion.create("3.0");

  /**
   * Text taken from a child node, with its derived positions and offsets. source is the text node
   * and parent is the node that owns it.
   */
  private static class TextData {
    Text text;
    String textVerticalPosition;
    String textHorizontalPosition;
    int textOffsetX;
    int textOffsetY;
    int widthOffset;
    int heightOffset;
    GraphicNode source;
    GraphicNode parent;
  }

  /**
   * A class for a line point along with associated data we've computed.
   */
  private static class LinePoint {
    /**
     * Coordinates as doubles. fixed marks a locked point. segmentLengthSquared is 0 for a point
     * with no following point.
     */
    private double x;
    private double y;
    private boolean fixed;
    private char axis;
    private int magnitude;
    private double segmentLengthSquared;

    private static final char X = 'x';
    private static final char Y = 'y';
    private static final char N = 'n';

    /**
     * The segment from this point to nextPoint is put into one of four angle bands, in
     * GxmlUtil.DEFAULT_ROTATION_UNIT. The band (-45, 45] gives axis x, magnitude 1. The band (45,
     * 135] gives y, 1. Above 135 or at most -135 gives x, 0. The rest, (-135, -45], gives y, 0. So
     * an angle of 90 gives y,1 and an angle of 180 gives x,0. Without a next point the axis is
     * 'n', the magnitude is 0 and segmentLengthSquared stays 0.
     */
    private LinePoint(Point point, Point nextPoint, boolean fixed) {
      this.x = GxmlUtil.toDouble(point.getX());
      this.y = GxmlUtil.toDouble(point.getY());
      this.fixed = fixed;
      if (nextPoint != null) {
        double angle = point.angle(nextPoint).getValue(GxmlUtil.DEFAULT_ROTATION_UNIT);
        if (angle > -45 && angle <= 45) {
          axis = X;
          magnitude = 1;
        }
        else if (angle > 45 && angle <= 135) {
          axis = Y;
          magnitude = 1;
        }
        else if (angle > 135 || angle <= -135) {
          axis = X;
          magnitude = 0;
        }
        else {
          axis = Y;
          magnitude = 0;
        }
        segmentLengthSquared = point.distanceSquared(nextPoint);
      }
      else {
        this.axis = N;
        this.magnitude = 0;
      }
    }

    private LinePoint(Point point, boolean fixed) {
      this(point, null, fixed);
    }

    @Override
    public String toString() {
      return "" + x + "," + y + "," + fixed + "," + axis + "," + magnitude + ";";
    }
  }

  /**
   * A class to ensure the visibility and state of class variables remain isolated to each execution of an export() call.
   */
  private class ThreadSafeExporter {

    /**
     * Wraps a group node or graphic node together with its world transform, bounding box, group id
     * and mapping metadata, all captured at construction.
     */
    private class NodeWrapper {
      private GraphicNode node;
      private GroupNode groupNode;
      private String groupId;
      private MetaData metaData;
      private Transform worldTransform;
      private BoundingBox boundingBox;
      private boolean pathNotFound;

      public NodeWrapper(GroupNode groupNode) {
        this.groupNode = groupNode;
        this.worldTransform = groupNode.getWorldTransform();
        this.metaData = null;
        this.boundingBox = groupNode.getBoundingBox();
        this.groupId = getGroupId(groupNode);
      }

      public NodeWrapper(GraphicNode node) {
        this.node = node;
        this.worldTransform = node.getWorldTransform();
        // This class keeps its own BoundingBox built from the node's box, separate from the node's
        // object.
        this.boundingBox = new BoundingBox(node.getBoundingBox());
        this.groupId = getGroupId(node);
        try {
          metaData = GxmlExportTransformerV2.this.mappingManager.getMetaData(node.getGraphic());
          pathNotFound = false;
        } catch (PathNotFoundException e) {
          warnings.warn(new PathNotFoundWarning("No matching solmeno meta data could be found for this node.", e));
          metaData = MetaData.getBlankMetaData();
          pathNotFound = true;
        }
      }

      public boolean isMissingGraphic() {
        return pathNotFound || node.getGraphic() instanceof MissingGraphic;
      }

      /**
       * Returns the ancestor directly under the top-level node. For root R > group G > shape S,
       * getRoot(S) is G. The top-level node itself gives null.
       */
      private Node getRoot(Node node) {
        if (node.getParent() == null) {
          return null;
        }
        if (node.getParent().getParent() == null) {
          return node;
        }
        return getRoot(node.getParent());
      }

      private String getGroupId(Node node) {
        Node root = getRoot(node);

        // The top-level ancestor's id is the group id only when that ancestor has children and is
        // either a group or a custom shape graphic.
        if (root.getChildren().size() > 0 &&
            ((root instanceof GroupNode) || (root instanceof GraphicNode && ((GraphicNode)root).getGraphic().getProperties().isCustomGraphic() && ((GraphicNode)root).getGraphic() instanceof ShapeGraphic))) {
          return root.getId();
        }
        return null;
      }

      public BoundingBox getBoundingBox() {
        return boundingBox;
      }

      public Transform getTransform() {
        return worldTransform;
      }

      public String getGroupId() {
        return groupId;
      }

      public MetaData getMetaData() {
        return metaData;
      }

      public GraphicNode getGraphicNode() {
        return node;
      }

      public GroupNode getGroupNode() {
        return groupNode;
      }

      /**
       * Replaces the metadata with that of another shape type from the same library. If the type
       * is not found, the current metadata is kept and a warning is added.
       */
      private void lookupMetaData(String type) {
        if (type != null) {
          try {
            Graphic graphic = LibraryManager.getInstance().createGraphic(node.getGraphic().getProperties().getLibrary(), type);
            metaData = GxmlExportTransformerV2.this.mappingManager.getMetaData(graphic);
          } catch (PathNotFoundException e) {
            warnings.warn(new PathNotFoundWarning("The flipped shape was not found.", e));
          }
        }
      }
    }

    /** A map of graphic nodes to the Solmeno objects they've been converted to. */
    private final Map<GraphicNode, com.solmeno.transform.gxml.document.v2.Object> objectMap = new HashMap<>();
    /** The lines imported into the new document. */
    private final List<LineGraphic> lines = new ArrayList<>();
    /** A map of line graphics to their line path point list */
    private final Map<LineGraphic, List<Point>> transformedPaths = new HashMap<>();

    /** The current page being operated on. */
    private Page currentPage;
    /** The Gliff document that represents the current diagram. */
    private SolmenoDocument solmenoDocument;
    /** The embedded resources that failed conversion */
    private Set<String> failedEmbeddedGraphics = new HashSet<>();
    /** The options choices used for converting the diagram. */
    private TransformerOptions options;
    /** The Solmeno warnings to be populated into a log file. */
    private WarningHandler warnings;
    /** The url mapper for transforming images to image urls */
    private ImageHandler imageHandler;

    /** The standard separator used for all console messages. */
    private static final String WARNING_SEPARATOR = "\n    at ";

    /**
     * Exports a {@link Diagram}.
     *
     * @param diagram The diagram to export
     * @param output The stream to write the exported diagram
     * @param options The {@link TransformerOptions} for this export call
     * @throws ExportException Problems writing the exported diagram to output
     */
    private void exportDiagram(final Diagram diagram, final OutputStream output, final TransformerOptions options) throws ExportException {
      this.options = options;

      warnings = options.getWarningHandler();
      imageHandler = options.getImageHandler();

      // Instantiate instance variables
      solmenoDocument = new SolmenoDocument();

      solmenoDocument.setVersion(MAX_VERSION.getDisplayName());

      objectMap.clear();
      lines.clear();

      // Populate basic metadata of the Solmeno document
      solmenoDocument.setVersion(MAX_VERSION.getDisplayName());

      // Populate the page
      currentPage = createPage(diagram);
      solmenoDocument.setPage(currentPage);

      // Embedded resources must be added before nodes are converted, because createCustomGraphic
      // checks failedEmbeddedGraphics.
      for (EmbeddedGraphic embeddedGraphic : diagram.getEmbeddedResources().getResources()) {
        addEmbeddedResource(embeddedGraphic);
      }

      // Each object gets an order of its own; auto-ordered nodes follow the node listed before them.
      OrderGenerator orderGenerator = new OrderGenerator();
      suggestOrders(diagram.getNodes(), orderGenerator);
      orderGenerator.assignOrder();

      // Populate all objects, lines last
      convertNodes(diagram.getNodes());
      // Lines are connected only after every node is converted, because connect() looks up its
      // targets in objectMap.
      if (lines.size() > 0) {
        connectLines();
      }

      // Clear instance variables
      objectMap.clear();
      lines.clear();

      // Marshall the diagram
      Marshaller<SolmenoDocument> marshal = GxmlUtil.getMarshaller(options);
      // Any marshalling failure is rethrown wrapped in ExportException.
      try {
        marshal.marshal(solmenoDocument, output);
      } catch (Exception e) {
        throw new ExportException(e);
      }
    }

    /**
     * Returns the path of a line graphic as a list of points.
     * <p>
     * This method is identical to {@link LineGraphic#getPath()} except that it expands all segment endpoints to account for the line width of the lines.
     *
     * @param line The line graphic to compute the path for
     * @return The line graphic's path list
     */
    protected List<Point> getPath(final LineGraphic line) {
      // The path is extended at each end that has an ending graphic. The offset comes from the
      // connected or unconnected offset table, depending on whether that end is attached to a
      // node.
      List<Point> results = new ArrayList<>(line.getPath());

      String lineWidth = String.valueOf(Math.round(line.getStyle().getWidth().getValue(GxmlUtil.DEFAULT_POSITION_UNIT)));

      if (line.getStartGraphic() != null) {
        MetaData metaData = getMetaData(line);
        if (line.hasStartConnectionNode()) {
          double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
          LineManipulation.extendStartPoint(results, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
        } else {
          double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
          LineManipulation.extendStartPoint(results, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
        }
      }
      if (line.getEndGraphic() != null) {
        MetaData metaData = getMetaData(line);
        if (line.hasEndConnectionNode()) {
          double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
          LineManipulation.extendEndPoint(results, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
        } else {
          double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
          LineManipulation.extendEndPoint(results, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
        }
      }
      return results;
    }

    /**
     * Returns the {@link MetaData} fetched from the {@link #mappingManager} for a given {@link Graphic}.
     *
     * @param graphic The graphic to lookup the metadata for.
     * @return The metadata for the given graphic
     */
    protected MetaData getMetaData(final Graphic graphic) {
      MetaData metaData;
      try {
        metaData = mappingManager.getMetaData(graphic);
      } catch (PathNotFoundException e) {
        metaData = MetaData.getBlankMetaData();
        warnings.warn(new PathNotFoundWarning("Shape has no meta data", e));
      }
      return metaData;
    }

    /**
     * Gets the line ending offset.
     *
     * @param metaData the meta data
     * @param metaDataKey the meta data key
     * @param lineWidth the line width
     * @return the line ending offset
     */
    protected double getLineEndingOffset(final MetaData metaData, final String metaDataKey, final String lineWidth) {
      // The metadata value is a map from line-width strings to numbers, and the offset comes back
      // negated. With {"2": 3} and width "2" the result is -3.0. A missing key, a width not in the
      // map, or a value that is neither Integer nor Double gives 0; the last case also adds a
      // warning.
      if (metaData.hasValue(metaDataKey)) {
        Object offsetData = metaData.getValueAs(metaDataKey, Map.class).get(lineWidth);
        if (offsetData == null) {
          // Case where we don't have the actual line width defined in our metadata
          return 0;
        }
        if (offsetData instanceof Integer) {
          return -((Integer)offsetData).doubleValue();
        }
        if (offsetData instanceof Double) {
          return -((Double)offsetData).doubleValue();
        }
        // NOTE, this section should not be reached.
        warnings.warn(new ImportValueUnsupportedWarning("line ending offset", "METADATA_LINE_ENDING_OFFSET", offsetData, getDisplayName()));
      }
      return 0;
    }

    /**
     * Converts the {@link EmbeddedGraphic} to a {@link EmbeddedResource} and adds it to the {@link #solmenoDocument}. This requires the data be base 64 encoded.
     *
     * @param embeddedGraphic The embedded graphic to convert
     */
    private void addEmbeddedResource(final EmbeddedGraphic embeddedGraphic) {
      // On any failure the resource is left out, its id is recorded so that custom shapes using it
      // become missing shapes, and the exception goes to the warning handler.
      try {
        EmbeddedResource embeddedResource = new EmbeddedResource();
        embeddedResource.setData(base64Encode(embeddedGraphic.getData()));
        embeddedResource.setId(embeddedGraphic.getId());
			  embeddedResource.setMimeType(embeddedGraphic.getMimeType().getContentType());
			  embeddedResource.setImageData(embeddedGraphic.getImageDataUrl());
        solmenoDocument.getEmbeddedResources().add(embeddedResource);
      } catch (Exception e) {
        failedEmbeddedGraphics.add(embeddedGraphic.getId());
        warnings.handleException(e);
      }
    }

    /**
     * Base 64 encodes a string.
     *
     * @param data The data to encode
     * @return The base64 encoded data
     * @throws Exception Unable to encode the data
     */
    private String base64Encode(final String data) throws Exception {
      // The text is encoded from its UTF-8 bytes, so "abc" becomes "YWJj".
      byte[] base64Bytes = Base64.encodeBase64(data.getBytes("UTF-8"));
      return new String(base64Bytes, "UTF-8");
    }

    /**
     * Recursively converts a set of nodes and their children to Solmeno objects.
     *
     * @param nodes The root node list
     */
    protected void convertNodes(final NodeList<Node> nodes) {
      // Group nodes produce no object; their children are converted at the same level. Children of
      // ordinary graphic nodes are not visited here, because they are read as texts when the shape
      // is populated.
      for (Node node : nodes) {
        // Warnings raised while converting are attributed to this node. A runtime failure skips
        // only this node.
        warnings.pushAffectedNode(node);
        try {
          if (node instanceof GraphicNode) {
            NodeWrapper nodeWrapper = new NodeWrapper((GraphicNode)node);
            com.solmeno.transform.gxml.document.v2.Object object = createObject(nodeWrapper);
            if (object != null) {
              objectMap.put(nodeWrapper.getGraphicNode(), object);
              currentPage.getObjects().add(object);
            }
			      // Check for custom shapes that have nodes deeper in the hierarchy
            if (nodeWrapper.getGraphicNode().getGraphic().getProperties().isCustomGraphic()) {
              // Every descendant of a custom graphic is visited. Each graphic node at any depth,
              // text included, becomes its own page object, while group nodes are only descended.
              convertCustomNodes(node.getChildren());
            }
          } else if (node instanceof GroupNode){
            convertNodes(node.getChildren());
          } else {
            warnings.warn(new ExportNodeUnsupportedWarning(node, getDisplayName()));
          }
        } catch (RuntimeException e) {
          warnings.handleException(e);
        }
        warnings.popAffectedNode();
      }
    }

    /**
     * Suggests each graphic node's order, or none for an auto-ordered one, parents before their
     * children. Group nodes become no objects, and the GON importer leaves their order unset.
     */
    private void suggestOrders(final NodeList<Node> nodes, final OrderGenerator orderGenerator) {
      for (Node node : nodes) {
        if (node instanceof GraphicNode) {
          orderGenerator.suggestOrder(node, node.isAutoOrder() ? null : node.getOrder());
        }
        suggestOrders(node.getChildren(), orderGenerator);
      }
    }

    /**
     * Recursively converts a set of custom nodes and their children to Solmeno objects.
     *
     * @param nodes The root node list
     */
    protected void convertCustomNodes(final NodeList<Node> nodes) {
      for (Node node : nodes) {
        warnings.pushAffectedNode(node);
        try {
          if (node instanceof GraphicNode) {
            NodeWrapper nodeWrapper = new NodeWrapper((GraphicNode)node);
            com.solmeno.transform.gxml.document.v2.Object object = createObject(nodeWrapper);
            if (object != null) {
              objectMap.put(nodeWrapper.getGraphicNode(), object);
              currentPage.getObjects().add(object);
            }
          } else if (!(node instanceof GroupNode)) {
            warnings.warn(new ExportNodeUnsupportedWarning(node, getDisplayName()));
          }
          convertCustomNodes(node.getChildren());
        } catch (RuntimeException e){
          warnings.handleException(e);
        }
        warnings.popAffectedNode();
      }
    }

    /** Connects lines to the objects that they connect together. */
    protected void connectLines() {
      // Sort the lines ahead of all other objects on the page before connecting them.
      TransformUtils.sort(currentPage.getObjects(), new Comparator<Object>() {
        @Override
        public int compare(Object o1, Object o2) {
          if (o1 instanceof Line && o2 instanceof Line) {
            return 0;
          } else if (o1 instanceof Line) {
            return -1;
          } else {
            return 1;
          }
        }
      });

      // Each end with a connection node is attached separately. A failure on one line is warned,
      // and the remaining lines are still connected.
      for (LineGraphic line : lines) {
        try {
          if (line.hasStartConnectionNode()) {
            connect(line.getStartConnection(), line.getStartConnectionNode(), line.getNode(), "start");
          }
          if (line.hasEndConnectionNode()) {
            connect(line.getEndConnection(), line.getEndConnectionNode(), line.getNode(), "end");
          }
        } catch (RuntimeException e) {
          warnings.handleException(e);
        }
      }
    }

    /**
     * Connects a line to a Solmeno object.
     *
     * @param point The point on the line graphic where it should be connected
     * @param connectedNode The node reference for the object the line is connecting to
     * @param lineNode The line object to use in the connection
     * @param type The connection type, either `start` or `end`
     */
    protected void connect(final Point point, final GraphicNode connectedNode, final GraphicNode lineNode, final String type) {
      com.solmeno.transform.gxml.document.v2.Object object = objectMap.get(connectedNode);
      // This also covers targets that produced no object, for example nodes with a zero-size box
      // or blank text.
      if (object == null) {
        return; // This can occur if a given diagram had a child deeper in the tree connected to the line
      }
      LineConnections connections = object.getLineConnections();
      if (connections == null) {
        connections = new LineConnections();
        object.setLineConnections(connections);
      }
      LineConnection connection = new LineConnection();
      // The pattern set on the object wins. Next comes the connected graphic's metadata, and then
      // DEFAULT_CONNECTION_PATTERN.
      String connectionPointPattern = object.getConnectionPointPattern();
      if (connectionPointPattern == null) {
        try {
          MetaData metaData = mappingManager.getMetaData(connectedNode.getGraphic());
          connectionPointPattern = metaData.getValue(METADATA_CONNECTION_PATTERN, DEFAULT_CONNECTION_PATTERN);
        } catch (PathNotFoundException e) {
          warnings.warn(
              new PathNotFoundWarning(
                  "The connection point pattern for this node could not be determined thus a default setting is being used.", e),
              connectedNode);
          connectionPointPattern = DEFAULT_CONNECTION_PATTERN;
        }
      }

      // The connection point is moved from the line's world frame into the connected node's frame
      // and then expressed as a ratio of that node's bounding box. computeIndex uses the ratio to
      // choose a point in the pattern.
      Point ratio = connectedNode.getWorldTransform().changeCoordinateSystem(lineNode.getWorldTransform(), point);
      ratio = connectedNode.getBoundingBox().convertToRatio(ratio);
      int connectionPointId = GxmlUtil.computeIndex(ratio, connectionPointPattern);

      connection.setConnectionPointId(connectionPointId);
      connections.getLineConnections().add(connection);
      connection.setLineId(lineNode.getId());
      connection.setType(type);
    }

    /**
     * Creates a populated {@link Page} object for the diagram.
     *
     * @param diagram The diagram to use as reference
     * @return The populated Solmeno page object
     */
    protected Page createPage(final Diagram diagram) {
      Page page = new Page();
      populatePage(page, diagram);
      return page;
    }

    /**
     * Populates a {@link Page} object with the data from the diagram.
     *
     * @param page The Solmeno page object to populate
     * @param diagram The diagram to use as reference
     */
    protected void populatePage(Page page, final Diagram diagram) {
      final DisplayProperties displayProperties = diagram.getProperties().getDisplayProperties();
      final PrintProperties printProperties = diagram.getProperties().getPrintProperties();

      final int border = displayProperties.isBorder() ? 1 : 0;
      final int grid = displayProperties.isGridLines() ? 1 : 0;
      final int guides = displayProperties.isGuides() ? 1 : 0;
      final int pageBreaks = displayProperties.isPageBreaks() ? 1 : 0;
      final boolean snapToGrid = displayProperties.isSnapToGrid();

      final int printGrid = printProperties.hasGrid() ? 1 : 0;
      // 0 means portrait and 1 means otherwise.
      final int printLayout = printProperties.isPortrait() ? 0 : 1;
      final int printScale = printProperties.isShrinkToFit() ? 1 : 0;
      final BoundingBox diagramBoundingBox = diagram.getBoundingBox();
      // The canvas is always 5000x5000. The drawing size is the far corner plus padding, clamped
      // to 1..5000, so a far corner that reaches 6000 after padding is recorded as 5000.
      final Point drawingDimensions = diagramBoundingBox.getMax().add(GxmlUtil.PAGE_PADDING).clamp(MIN_CANVAS_SIZE, MAX_CANVAS_SIZE, GxmlUtil.DEFAULT_POSITION_UNIT);
      final int width = MAX_CANVAS_SIZE;
      final int height = MAX_CANVAS_SIZE;
      final int drawingWidth = GxmlUtil.toInt(drawingDimensions.getX());
      final int drawingHeight = GxmlUtil.toInt(drawingDimensions.getY());
      final boolean istt = false;

      String printPaper = printProperties.getPaperType();
      final String fillColor = colorToString(displayProperties.getBackgroundColor());

      page.setBorder(border);
      page.setDrawingHeight(drawingHeight);
      page.setDrawingWidth(drawingWidth);
      page.setFillColor(fillColor);
      page.setGrid(grid);
      page.setGuides(guides);
      page.setSnapToGrid(snapToGrid);
      page.setIstt(istt);
      page.setPageBreaks(pageBreaks);
      page.setPrintGrid(printGrid);
      page.setPrintPaper(printPaper);
      page.setPrintLayout(printLayout);
      page.setPrintScale(printScale);
      page.setWidth(width);
      page.setHeight(height);

      // All three style populators share one try block. A ClassCastException or
      // NumberFormatException from a wrongly typed style value is warned, and the styles after the
      // failing one keep their initial values.
      try {
        populateLineStyle(page.getStyles().getLineStyle(), diagram);
        populateShapeStyle(page.getStyles().getShapeStyle(), diagram);
        populateTextStyle(page.getStyles().getTextStyle(), diagram);
      } catch (RuntimeException re) {
        warnings.handleException(re);
      }
    }

    /**
     * Populates the line style of a Solmeno diagram with the defaults defined on a Solmeno diagram.
     *
     * @param lineStyle The style to populate
     * @param diagram The diagram to use as the data source
     */
    protected void populateLineStyle(final LineStyle lineStyle, final Diagram diagram) {
      int width = 1;
      int begin = 0;
      int end = 0;
      String pattern = "0";
      String color = "0x000000";
      boolean borderLine = false;
      String connectionType = "right";
      boolean roundCorners = true;
      String borderedInnerColor = null;
      int orthoMode = 1;

      if (diagram.getLineStyles() != null) {
        // TODO Diagram.lineStyles is a Map<String, java.lang.Object>. Consider creating type-strict model
        Map globalLineStyles = (Map)diagram.getLineStyles().get("global");
        if (globalLineStyles != null) {
          if (globalLineStyles.get("strokeWidth") != null) {
            // The diagram stroke width is one larger than the document width, so a strokeWidth of
            // 3 is written as 2. Every global value here is cast directly, so a value of the wrong
            // type throws and is handled in populatePage.
            width = (Integer)globalLineStyles.get("strokeWidth") - 1;
          }
          if (globalLineStyles.get("startArrow") != null) {
            begin = (Integer)globalLineStyles.get("startArrow");
          }
          if (globalLineStyles.get("endArrow") != null) {
            end = (Integer)globalLineStyles.get("endArrow");
          }
          borderedInnerColor = (String)globalLineStyles.get("fill");
          if (borderedInnerColor != null) {
            borderLine = true;
          }
          if (globalLineStyles.get("orthoMode") != null) {
            orthoMode = (Integer)globalLineStyles.get("orthoMode");
          }
          // orthoMode 0 gives square corners with the "right" connection type. 2 gives a quadratic
          // connection with rounded corners. 1, or any other value, keeps "right" with rounded
          // corners.
          if (orthoMode == 0) {
            roundCorners = false;
          } else if (orthoMode == 2) {
            connectionType = "quadratic";
          }
          String colorHex = (String)globalLineStyles.get("stroke");
          if (colorHex != null) {
            color = colorToString(stringToColor(colorHex, "stroke", "line color"));
          }
          String dashStyle = (String)globalLineStyles.get("dashStyle");
          if (dashStyle != null) {
            // Only these four dash strings map to patterns 1 to 4. Any other dash string leaves
            // pattern "0".
            if ("1.0,1.0".equals(dashStyle)) {
              pattern = "1";
            } else if ("4.0,4.0".equals(dashStyle)) {
              pattern = "2";
            } else if ("8.0,8.0".equals(dashStyle)) {
              pattern = "3";
            } else if ("8.0,2.0".equals(dashStyle)) {
              pattern = "4";
            }
          }
        }
      }

      lineStyle.setWidth(width);
      lineStyle.setBegin(begin);
      lineStyle.setEnd(end);
      lineStyle.setPattern(pattern);
      lineStyle.setBorderLine(borderLine);
      if (borderedInnerColor != null) {
        borderedInnerColor = colorToString(stringToColor(borderedInnerColor, "fill", "line fill color"));
        lineStyle.setBorderedInnerColor(borderedInnerColor);
      }
      lineStyle.setRoundedCorners(roundCorners);
      lineStyle.setColor(color);
      lineStyle.setConnectionType(connectionType);
    }

    /**
     * Populates the shape style of a Solmeno diagram with the defaults defined on a Solmeno diagram.
     *
     * @param shapeStyle The style to populate
     * @param diagram The diagram to use as the data source
     */
    protected void populateShapeStyle(final ShapeStyle shapeStyle, final Diagram diagram) {
      // This maps diagram style library keys to the library ids written into the document. The
      // keys are used as they stand. Both bpmn keys map to "com.solmeno.bpmn", so when both are
      // styled, whichever HashMap iteration visits last supplies that color.
      final Map<String, String> libraryMap = new HashMap<>();
      libraryMap.put("com.solmeno.shape.network.network_v3.rack", "com.solmeno.newnetwork");
      libraryMap.put("com.solmeno.shape.network.network_v3.business", "com.solmeno.newnetwork");
      libraryMap.put("com.solmeno.shape.network.network_v3.home", "com.solmeno.newnetwork");
      libraryMap.put("com.solmeno.shape.basic.basic_v2.default", "com.solmeno.symbols.basic.skins.fresh");
      libraryMap.put("com.solmeno.shape.flowchart.flowchart_v2.default", "com.solmeno.symbols.flowchart.skins.fresh");
      libraryMap.put("com.solmeno.shape.venn.outline.default", "com.solmeno.symbols.venn.skins.outline");
      libraryMap.put("com.solmeno.shape.venn.flat.default", "com.solmeno.symbols.venn.skins.flat");
      libraryMap.put("com.solmeno.shape.venn.radial.default", "com.solmeno.symbols.venn.skins.radial");
      libraryMap.put("com.solmeno.shape.bpmn.bpmn_v1.gateways", "com.solmeno.bpmn");
      libraryMap.put("com.solmeno.shape.bpmn.bpmn_v1.events", "com.solmeno.bpmn");
      libraryMap.put("com.solmeno.shape.uml.uml_v1.default", "com.solmeno.uml");
      libraryMap.put("com.solmeno.shape.erd.erd_v1.default", "com.solmeno.erd");
      libraryMap.put("com.solmeno.shape.sitemap.sitemap_v1.default", "com.solmeno.symbols.sitemap.skins.basic");

      boolean dropShadow = true;
      boolean gradient = true;
      int lineWidth = -1;
      String lineColor = "global:0x333333";
      String fillColor = "global:0xd1d1d1";

      // colorMap is used to store a mapping of colors associated to other classes of shapes.
      // A linkedHashMaps are used so that the order of keys can be known. 
      // In a linked hash map, the first key might be set to "global" if the style has changed from Solmeno's original default. 
      final Map<String, String> fillColorsMap = new LinkedHashMap<>();
      final Map<String, String> strokeColorsMap = new LinkedHashMap<>();

      if (diagram.getShapeStyles() != null) {
        Map basicStylesMap = (Map)    diagram.getShapeStyles().get("com.solmeno.shape.basic.basic_v1.default");
        if (basicStylesMap!= null) {
          Object value = basicStylesMap.get("shadow");
          if (value instanceof Boolean) dropShadow = (Boolean)    value;
          value = basicStylesMap.get("gradient");
          if (value instanceof Boolean) gradient = (Boolean)      value;
          value = basicStylesMap.get("strokeWidth");
          if (value instanceof Integer) lineWidth = (Integer)     value;
          value = basicStylesMap.get("fill");
          String fill;
          if (value instanceof String) {
            fill = colorToString(stringToColor((String)           value, "fill", "fill value for basic map"));
            fillColorsMap.put("global", fill);
            fillColorsMap.put("com.solmeno.basic", fill);
            fillColorsMap.put("com.solmeno.symbols.basic", fill);
          }
          value = basicStylesMap.get("stroke");
          String stroke;
          if (value instanceof String) {
            stroke = colorToString(stringToColor((String)         value, "stroke", "stroke value for basic map"));
            strokeColorsMap.put("global", stroke);
            strokeColorsMap.put("com.solmeno.basic", stroke);
            strokeColorsMap.put("com.solmeno.symbols.basic", stroke);
          }
        }

        // This block runs after the basic block, so a flowchart value for shadow, gradient, line
        // width or the global colors overrides the basic one.
        Map flowchartStylesMap = (Map) diagram.getShapeStyles().get("com.solmeno.shape.flowchart.flowchart_v1.default");
        if (flowchartStylesMap!= null) {
          Object value = flowchartStylesMap.get("shadow");
          if (value instanceof Boolean) dropShadow = (Boolean)    value;
          value = flowchartStylesMap.get("gradient");
          if (value instanceof Boolean) gradient = (Boolean)      value;
          value = flowchartStylesMap.get("strokeWidth");
          if (value instanceof Integer) lineWidth = (Integer)     value;
          value = flowchartStylesMap.get("fill");
          String fill;
          if (value instanceof String) {
            fill = colorToString(stringToColor((String)           value, "fill", "fill value for basic map"));
            fillColorsMap.put("global", fill);
            fillColorsMap.put("com.solmeno.flowchart", fill);
            fillColorsMap.put("com.solmeno.symbols.flowchart", fill);
          }
          value = flowchartStylesMap.get("stroke");
          String stroke;
          if (value instanceof String) {
            stroke = colorToString(stringToColor((String)         value, "stroke", "stroke value for basic map"));
            strokeColorsMap.put("global", stroke);
            strokeColorsMap.put("com.solmeno.flowchart", stroke);
            strokeColorsMap.put("com.solmeno.symbols.flowchart", stroke);
          }
        }

        populateColorMapForLibraries("fill", fillColorsMap, diagram.getShapeStyles(), libraryMap);
        populateColorMapForLibraries("stroke", strokeColorsMap, diagram.getShapeStyles(), libraryMap);

        // Each map entry becomes "key:color". Output order is insertion order. "global" comes
        // first whenever the basic or flowchart style set it. A later put, for example flowchart
        // after basic, replaces the value but keeps the key's first position. Library entries
        // follow in HashMap order.
        Set<String> fillColorMapKeys = fillColorsMap.keySet();
        String[] fillColors = new String[fillColorMapKeys.size()];
        int i = 0;
        for (String key : fillColorMapKeys) {
          fillColors[i] = key + ":" + fillColorsMap.get(key);
          i++;
        }

        Set<String> strokeColorMapKeys = strokeColorsMap.keySet();
        String[] strokeColors = new String[strokeColorMapKeys.size()];
        i = 0;
        for (String key : strokeColorMapKeys) {
          strokeColors[i] = key + ":" + strokeColorsMap.get(key);
          i++;
        }

        if (fillColors.length > 0) {
           fillColor = StringUtils.join(fillColors, ",");
        }

        // A global entry is always present. A diagram with only a venn outline fill gives
        // "global:0xd1d1d1,com.solmeno.symbols.venn.skins.outline:<color>".
        if (fillColor.indexOf("global:") == -1) {
           fillColor = "global:0xd1d1d1," + fillColor;
        }

        if (strokeColors.length > 0) {
           lineColor = StringUtils.join(strokeColors, ",");
        }

        if (lineColor.indexOf("global:") == -1) {
           lineColor = "global:0x333333," + lineColor;
        }
      }

      shapeStyle.setDropShadow(dropShadow);
      shapeStyle.setFillColor(fillColor);
      shapeStyle.setGradient(gradient);
      shapeStyle.setLineColor(lineColor);
      shapeStyle.setLineWidth(lineWidth);
    }

    /**
     * Populates the color map for the supported libraries.
     * 
     * @param colorKey Key for colorMap. Eg. "fill" or "stroke".
     * @param colorMap Map to store color values.
     * @param shapeStyles Map from diagram styles.
     * @param libraryMap Map from Solmeno vue library name to file format library name.
     */
    private void populateColorMapForLibraries(final String colorKey, final Map colorMap, final Map shapeStyles, final Map libraryMap) {
      Set<String> keys = libraryMap.keySet();
      String colorStr, newColorStr;
      for (String key : keys) {
        if (shapeStyles.get(key)!= null) {
          colorStr = (String)((Map)shapeStyles.get(key)).get(colorKey);
          if (colorStr != null) {
            newColorStr = colorToString(stringToColor(colorStr, colorKey, "Getting fill value for library" + key + " in shape styles"));
            colorMap.put(libraryMap.get(key), newColorStr);
          }
        }
      }
    }

    /**
     * Populates the text style of a Solmeno diagram with the defaults defined on a Solmeno diagram.
     *
     * @param textStyle The style to populate
     * @param diagram The diagram to use as the data source
     */
    protected void populateTextStyle(final TextStyle textStyle, final Diagram diagram) {
      int fontSize = 12;
      String color = "0";
      String fontFace = "Arial";
      String style = "";

      boolean bold = false;
      boolean underline = false;
      boolean italic = false;

      if (diagram.getTextStyles() != null) {
        // TODO Diagram.textStyles is a Map<String, java.lang.Object>. Consider creating type-strict model
        Map globalTextStyles = (Map)diagram.getTextStyles().get("global");
        if (globalTextStyles != null) {
          String fontSizeStr = (String)globalTextStyles.get("size");
          // The size string drops its last two characters, so "14px" gives 14. A string of two
          // characters or fewer keeps 12. A prefix that is not numeric throws
          // NumberFormatException, which populatePage handles.
          if (fontSizeStr != null && fontSizeStr.length() > 2 ) {
            fontSizeStr = fontSizeStr.substring(0, fontSizeStr.length() - 2);
            fontSize = Integer.parseInt(fontSizeStr);
          }
          color = colorToString(stringToColor((String)globalTextStyles.get("color"), "color", "font color"));
          fontFace = globalTextStyles.get("face") != null ? (String)globalTextStyles.get("face") : fontFace;

          StringBuffer styleBuffer = new StringBuffer();
          if (globalTextStyles.containsKey("bold")) {
            bold = (Boolean)globalTextStyles.get("bold");
          }
          if (globalTextStyles.containsKey("underline")) {
            underline = (Boolean)globalTextStyles.get("underline");
          }
          if (globalTextStyles.containsKey("italic")) {
            italic = (Boolean)globalTextStyles.get("italic");
          }
          // Flags are joined in a fixed order. Bold and italic together give
          // "bold=true,italic=true", and no flags give "".
          if (bold) {
            styleBuffer.append("bold=true");
          }
          if (underline) {
            if (styleBuffer.length() > 0) {
              styleBuffer.append(",");
            }
            styleBuffer.append("underline=true");
          }
          if (italic) {
            if (styleBuffer.length() > 0) {
              styleBuffer.append(",");
            }
            styleBuffer.append("italic=true");
          }
          style = styleBuffer.toString();
        }
      }
      textStyle.setColor(color);
      textStyle.setFontFace(fontFace);
      textStyle.setFontSize(fontSize);
      textStyle.setStyle(style);
    }

    /**
     * Determines if a node was originally a missing shape.
     *
     * @param node The node to use to derive if the object contained a missing shape
     * @return true if the node was a missing shape, false otherwise
     */
    protected boolean isMissingShape(Node node) {
      if (node instanceof GraphicNode && ((GraphicNode)node).getGraphic() instanceof MissingGraphic) {
        return true;
      }
      float childMissingShapes = 0;
      for (Node child : node.getChildren()) {
        if (isMissingShape(child)) {
          childMissingShapes += 1;
        }
      }
      // At least 30% of direct children must be missing. One of three (0.333) qualifies; one of
      // four (0.25) does not. For a childless node that is not missing, 0f/0 is NaN and the
      // comparison is false.
      return childMissingShapes / node.getChildren().size() >= 0.3;
    }

    /**
     * Creates a Solmeno populated object from a node.
     *
     * @param nodeWrapper The node to use as reference
     * @return The popular Solmeno object that was created
     */
    protected com.solmeno.transform.gxml.document.v2.Object createObject(NodeWrapper nodeWrapper) {
      com.solmeno.transform.gxml.document.v2.Object object;
      GraphicNode node = nodeWrapper.getGraphicNode();

      // Nodes with a zero-size box produce no object and never enter objectMap, so connect() finds
      // no target for lines attached to them.
      if (node.getBoundingBox().getDimensions().equals(ORIGIN)) {
        // This stops transforms with zero sized bounding boxes to be output as objects.
        return null;
      }
      else if (nodeWrapper.isMissingGraphic()) {
        object = createMissingGraphic();
      } else if (node.getGraphic() instanceof LineGraphic) {
        object = createLine((LineGraphic)node.getGraphic());
      } else if (node.getGraphic() instanceof ShapeGraphic && node.getGraphic().getProperties().isCustomGraphic()) {
        object = createCustomGraphic((ShapeGraphic)node.getGraphic());
      } else {
        try {
          if (nodeWrapper.getMetaData().getValue(METADATA_IS_SYMBOL, false)) {
            object = createSymbol(nodeWrapper.getMetaData());
          } else {
            object = createShape(nodeWrapper.getMetaData());
          }
        } catch (PathNotFoundException e) {
          warnings.warn(new PathNotFoundWarning("No matching solmeno shape could be found for this node.", e));
          object = createMissingGraphic();
        }
      }
      // A text graphic whose text is blank is built and then discarded, so it appears neither on
      // the page nor in objectMap. A raw-HTML text is blank when its HTML holds no text.
      if (node.getGraphic() instanceof TextGraphic) {
        TextGraphic textGraphic = (TextGraphic) node.getGraphic();
        if ((textGraphic.hasRawHtml() ? Jsoup.parse(textGraphic.getRawHtml()).text() : textGraphic.toString()).trim().length() == 0) {
          return null;
        }
      }
      populateObject(object, nodeWrapper);
      return object;
    }

    /**
     * Returns a {@link Shape} that represents a {@link MissingGraphic}.
     *
     * @return A Solmeno shape that represents a missing graphic
     */
    private com.solmeno.transform.gxml.document.v2.Object createMissingGraphic() {
      Shape missingGraphic = new Shape();
      missingGraphic.setClassName(CUSTOM_SHAPE_CLASS);
      missingGraphic.setLibraryId(MISSING_SHAPE_LIBRARY);
      return missingGraphic;
    }

    /**
     * Returns the transformed line graphic path. This accounts for the line ending shift required by all located metadata shape types.
     * <p>
     * If no metadata could be located then only the expansion calculation applied by {@link #getPath(LineGraphic)} will be applied.
     *
     * @param line The line graphic to get the path for
     * @return The path of the line graphic as a list of points
     */
    protected List<Point> getLinePath(final LineGraphic line) {
      List<Point> linePath = transformedPaths.get(line);
      // The result is computed once per line and cached for this export. createLine and later
      // callers share the same list instance.
      if (linePath == null) {
        linePath = new ArrayList<>(line.getPath().size());

        // Move all the points for the position of the node, then back to the start of the node
        Transform transform = new Transform();
        // The points first go through a transform that carries the node's world rotation, with the
        // first path point as origin offset. A second pass translates every point by the negated
        // first result, so the path begins at (0, 0). If the first point comes out at (5, -3),
        // every point shifts by (-5, 3).
        transform.setRotation(line.getNode().getWorldTransform().getRotation());
        transform.setOriginOffset(line.getPath().get(0).negate());
        for (Point point : line.getPath()) {
          linePath.add(transform.transform(point));
        }
        transform.makeIdentity();
        transform.setPosition(linePath.get(0).scale(new UnitValue(-1, GxmlUtil.DEFAULT_SCALE_UNIT)));
        transform.transform(linePath);

        // The metadata offset tables are keyed by the rounded stroke width as a string. A width of
        // 1.5 looks up "2" and a width of 2.4 looks up "2".
        String lineWidth = String.valueOf(Math.round(line.getStyle().getWidth().getValue(GxmlUtil.DEFAULT_POSITION_UNIT)));

        if (line.getStartGraphic() != null) {
          MetaData metaData = getMetaData(line.getStartGraphic());
          if (line.hasStartConnectionNode()) {
            double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
            LineManipulation.extendStartPoint(linePath, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
          } else {
            double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
            LineManipulation.extendStartPoint(linePath, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
          }
        }
        if (line.getEndGraphic() != null) {
          MetaData metaData = getMetaData(line.getEndGraphic());
          if (line.hasEndConnectionNode()) {
            double offset = getLineEndingOffset(metaData, METADATA_CONNECTED_LINE_ENDING_OFFSET, lineWidth);
            LineManipulation.extendEndPoint(linePath, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
          } else {
            double offset = getLineEndingOffset(metaData, METADATA_LINE_ENDING_OFFSET, lineWidth);
            LineManipulation.extendEndPoint(linePath, new UnitValue(offset, GxmlUtil.DEFAULT_POSITION_UNIT));
          }
        }
        transformedPaths.put(line, linePath);
      }
      return linePath;
    }

    /**
     * Creates a Solmeno line from a line graphic.
     *
     * @param line The line to use as reference
     * @return The Solmeno line object that was created
     */
    protected Line createLine(LineGraphic line) {
      Line gLine = new Line();

      // The line is tracked before its object is built, because connectLines later walks this
      // list.
      lines.add(line); // Track the line until we can connect all the objects

      String path = "";
      Boolean roundCorners = null;
      Integer cornerRadius = null;

      int numberOfSegments = line.getSegmentCount();

      // A non-zero corner radius turns on rounded corners with the radius as an integer. A zero
      // radius leaves both values null.
      if (!line.getCornerRadius().equals(new UnitValue(0, GxmlUtil.DEFAULT_POSITION_UNIT))) {
        roundCorners = true;
        cornerRadius = GxmlUtil.toInt(line.getCornerRadius());
      }

      List<Point> linePath = getLinePath(line);
      LinePoint start = null;
      LinePoint end = null;

      // Each point is written as "x,y,fixed,axis,magnitude;". Interior points have no next point,
      // so they carry axis n and magnitude 0. A path with fewer than two points writes an empty
      // path, and start and end stay null.
      if (linePath.size() > 1) {
        start = new LinePoint(linePath.get(0), linePath.get(1), line.isLockedPoint(0));
        path += start.toString();
        for (int i = 1; i < linePath.size() - 1; i++) {
          path += new LinePoint(linePath.get(i), line.isLockedPoint(i)).toString();
        }
        // The end point is measured back toward the previous point, so its axis and magnitude
        // describe the last segment in reverse. The parallel test in populateTheOrthoLine depends
        // on this direction.
        end = new LinePoint(linePath.get(linePath.size() - 1), linePath.get(linePath.size() - 2), line.isLockedPoint(linePath.size() - 1));
        path += end.toString();
      }

      if (line.getInterpolationType() == LineGraphic.InterpolationType.linear) {
        if (linePath.size() > 0) {
          // A line is treated as orthogonal only when the node's rotation is exactly zero radians
          // and every segment angle, truncated to an int, is a multiple of 90. An angle of 90
          // passes; 45 does not.
          boolean isOrthoNormal = line.getNode().getTransform().getRotation().equals(new UnitValue(0, Unit.radian));
          if (isOrthoNormal) {
            Point prev = linePath.get(0);
            for (int i=1; i<linePath.size(); i++) {
              Point current = linePath.get(i);
              int angle = GxmlUtil.toInt(prev.angle(current));
              if (angle % 90 != 0) {
                isOrthoNormal = false;
                break;
              }
              prev = current;
            }
          }
          if (isOrthoNormal) {
            populateTheOrthoLine(gLine, line, start, end);
          }  else {
            populateTheStraightLine(gLine, line);
          }
        }
      } else if (line.getInterpolationType() == LineGraphic.InterpolationType.quadratic) {
        gLine.setLineStartPoint(start.x + "," + start.y);
        gLine.setLineEndPoint(end.x + "," + end.y);
        populateSolmenoQuadraticCurveLine(gLine, line);
      } else {
        warnings.warn(new ExportValueUnsupportedWarning("interpolation type", "LineGraphic::getInterpolationType()", line.getInterpolationType(), getDisplayName()));
        warnings.warn(new DefaultValueWarning("interpolation type", LineGraphic.InterpolationType.linear));
        populateTheStraightLine(gLine, line);
      }

      int beginStyle = getLineEndingStyle(line.getStartGraphic(), "beginning");
      int endStyle = getLineEndingStyle(line.getEndGraphic(), "ending");

      gLine.setBeginStyle(beginStyle);
      gLine.setEndStyle(endStyle);
      gLine.setPath(path);
      gLine.setCornerRadius(cornerRadius);
      gLine.setRoundedCorners(roundCorners);
      gLine.setNumberOfSegments(numberOfSegments);
      gLine.setVersion(2);

      return gLine;
    }

    /**
     * Returns the line ending style object for a given graphic.
     * <p>
     * If no metadata could be found a warning will be generated and the style will be set to none.
     *
     * @param graphic The graphic to get the metadata from
     * @param type The type of line ending
     * @return The solmeno line ending style
     */
    protected int getLineEndingStyle(final Graphic graphic, final String type) {
      if (graphic != null) {
        try {
          MetaData metaData = mappingManager.getMetaData(graphic);
		      List<String> converterPath = metaData.getConverterPath();
          // The ending style is the last converter path entry read as an integer. A value that is
          // not numeric throws NumberFormatException to the caller. A missing graphic or missing
          // metadata gives 0 (no style).
          String id = converterPath.get(converterPath.size()-1);
          return Integer.parseInt(id);
        } catch (PathNotFoundException e) {
          warnings.warn(new PathNotFoundWarning("The line " + type + " style could not be found.", e));
          warnings.warn(new DefaultValueWarning("line " + type + " style", "no style"));
          return 0;
        }
      } else {
        return 0;
      }
    }

    /**
     * Sets the appropriate the straight line type for a given line.
     *
     * @param gLine The Solmeno line to prepare
     * @param line The line to use as reference
     */
    protected void populateTheStraightLine(Line gLine, LineGraphic line) {
      Line.LineType lineType = Line.LineType.TheStraightLine;
      // The buffer is written as the string "11". The ortho buffer is "20" and the quadratic
      // buffer is "50".
      int buffer = 2+9;

      gLine.setLineType(lineType);
      gLine.setBuffer(Integer.toString(buffer));
    }

    /**
     * Sets the appropriate the ortho line type for a given line.
     *
     * @param gLine The Solmeno line to prepare
     * @param line The line to use as reference
     * @param start The start point
     * @param end The end point
     */
    protected void populateTheOrthoLine(Line gLine, LineGraphic line, LinePoint start, LinePoint end) {
      Line.LineType lineType = Line.LineType.TheOrthoLine;
      int buffer = 8+12;
      Line.Algorithm algorithm;

      // The choice goes by segment count. Two segments always give threeMid. So do a count of 1, 0
      // or more than 5. Three segments compare the first segment with the reversed last one. Four
      // segments compare the segment angles. Five segments always give fiveMid.
      switch (line.getSegmentCount()) {
        case 2:
          algorithm = Line.Algorithm.threeMid;
          break;
        case 3:
          // See if the segments are parallel
          if (start.axis != end.axis || start.magnitude != end.magnitude) {
            algorithm = Line.Algorithm.threeMid;
          } else if (start.segmentLengthSquared > end.segmentLengthSquared) {
            algorithm = Line.Algorithm.threeEP;
          } else {
            algorithm = Line.Algorithm.threeSP;
          }
          break;
        case 4:
          // This reads five points, 0 to 4, from the raw path and not from the transformed path,
          // so a four-segment line must carry at least five points. Turning angles that sum to
          // about zero give fourSPEP. Equal successive turns (angle1 - angle2 equal to angle2 -
          // angle3) give fourSP. Anything else gives fourEP.
          List<Point> path = line.getPath();
          double segmentAngle1 = path.get(0).angle(path.get(1)).getValue(GxmlUtil.DEFAULT_ROTATION_UNIT);
          double segmentAngle2 = path.get(1).angle(path.get(2)).getValue(GxmlUtil.DEFAULT_ROTATION_UNIT);
          double segmentAngle3 = path.get(2).angle(path.get(3)).getValue(GxmlUtil.DEFAULT_ROTATION_UNIT);
          double segmentAngle4 = path.get(3).angle(path.get(4)).getValue(GxmlUtil.DEFAULT_ROTATION_UNIT);
          if (TransformUtils.similar(segmentAngle1 + segmentAngle2 + segmentAngle3 + segmentAngle4, 0) ) {
            algorithm = Line.Algorithm.fourSPEP;
          } else if (TransformUtils.similar(segmentAngle1 - segmentAngle2, segmentAngle2 - segmentAngle3)) {
            algorithm = Line.Algorithm.fourSP;
          } else {
            algorithm = Line.Algorithm.fourEP;
          }
          break;
        case 5:
          algorithm = Line.Algorithm.fiveMid;
          break;
        default:
          algorithm = Line.Algorithm.threeMid;
          break;
      }

      gLine.setLineType(lineType);
      gLine.setBuffer(Integer.toString(buffer));
      gLine.setAlgorithm(algorithm);
    }

    /**
     * Sets the appropriate the quadratic line type for a given line.
     *
     * @param gLine The Solmeno line to prepare
     * @param line The line to use as reference
     */
    protected void populateSolmenoQuadraticCurveLine(Line gLine, LineGraphic line) {
      Line.LineType lineType = Line.LineType.SolmenoQuadraticCurveLine;
      int buffer = 2 * 25;
      String algorithm = "";

      gLine.setLineType(lineType);
      gLine.setBuffer(Integer.toString(buffer));
      gLine.setAlgorithm(algorithm);
    }

    /**
     * Creates a custom graphic from the diagram.
     *
     * @param shape The shape to use as the source
     * @return The custom shape created
     */
    protected com.solmeno.transform.gxml.document.v2.Object createCustomGraphic(ShapeGraphic shape) {
      String id = shape.getProperties().getType();
      // The shape type doubles as the embedded resource id. Embedded resources are registered
      // before any node is converted, so this set is complete by the time it is checked here.
      if (failedEmbeddedGraphics.contains(id)) {
        // If the embeddedGraphic was unable to be parsed, return a standard missing shape error.
        return createMissingGraphic();
      }
      Shape customGraphic = new Shape();
      customGraphic.setLibraryId(shape.getProperties().getLibrary());
      customGraphic.setClassName(CUSTOM_SHAPE_CLASS);
      customGraphic.setEmbeddedResourceId(shape.getProperties().getType());
      customGraphic.setDisableText(true);
      // The group id is the node's own id when it has children, matching the child objects that
      // convertCustomNodes emits.
      if (shape.getNode().getChildren().size()>0) {
        customGraphic.setGroupId(shape.getNode().getId());
      }
      customGraphic.getTextChildren().add(new Text()); // Required child
      return customGraphic;
    }

    /**
     * Creates a vue Shape from the given metadata.
     *
     * @param metaData The vue metadata to use to create the vue {@link Shape}
     * @return The shape created
     * @throws PathNotFoundException if the metadata contains fewer than the two values required to create a Solmeno Shape.
     */
    protected Shape createShape(MetaData metaData) throws PathNotFoundException {
      // Converter path layouts are [library, class], [library, class, svgOrSymbol] and [library,
      // subLibrary, class, svgOrSymbol]. The third entry is an svg id only when METADATA_IS_SVG is
      // true. For example, ["lib", "cls", "x"] without that flag gives symbol id "x". A path
      // longer than four sets only the library id.
      List<String> path = metaData.getConverterPath();
      if (path.size() < 2 ) {
        throw new PathNotFoundException(path, 0); // Insufficient quantity of values
      }
      Shape shape = new Shape();
      String libraryId = path.get(0);
      String className = null;
      String svgId = null;
      String symbolId = null;
      String subLibraryId = null;
      if (path.size()==2) {
        className = path.get(1);
      } else if (path.size()==3) {
        className = path.get(1);
        if (metaData.getValue(METADATA_IS_SVG, false)) {
          svgId = path.get(2);
        } else {
          symbolId = path.get(2);
        }
      } else if (path.size()==4) {
        subLibraryId = path.get(1);
        className = path.get(2);
        if (metaData.getValue(METADATA_IS_SVG, false)) {
          svgId = path.get(3);
        } else {
          symbolId = path.get(3);
        }
      }
      shape.setClassName(className);
      shape.setLibraryId(libraryId);
      shape.setSvgId(svgId);
      shape.setSymbolId(symbolId);
      shape.setSubLibraryId(subLibraryId);
      return shape;
    }

    /**
     * Creates a {@link Symbol} from the given {@link MetaData}
     *
     * @param metaData The {@link MetaData} to use as a reference
     * @return The {@link Symbol} created
     * @throws PathNotFoundException if the metadata does not contain the proper values to create a Solmeno symbol.
     */
    protected Symbol createSymbol(MetaData metaData) throws PathNotFoundException {
      // Symbol paths are [library, symbol] or [library, skin, symbol]. Other lengths throw so that
      // createObject falls back to a missing shape.
      List<String> path = metaData.getConverterPath();
      if (path.size() != 2 && path.size() != 3) {
        throw new PathNotFoundException(path, 0); // Insufficient quantity of values
      }
      Symbol symbol = new Symbol();
      String libraryId = path.get(0);
      String skinId = null;
      String symbolId;
      if (path.size() == 3) {
        skinId = path.get(1);
        symbolId = path.get(2);
      } else {
        symbolId = path.get(1);
      }
      symbol.setLibraryId(libraryId);
      symbol.setSymbolId(symbolId);
      symbol.setSkinId(skinId);
      return symbol;
    }

    /**
     * Populates the transform, x, y, width, height, and rotation parameters of a Solmeno object.
     *
     * @param object The Solmeno object to populate
     * @param transform The transform to use as reference
     * @param boundingBox The bounding box to use to calculate the height and width
     * @param originOffset The point that represents {0, 0} for the children of a graphic node
     */
    protected void populateObject(com.solmeno.transform.gxml.document.v2.Object object, final Transform transform, final BoundingBox boundingBox, final Point originOffset) {
      // The position is the origin offset mapped through the node's world transform. Shapes then
      // get GxmlUtil.POSITION_OFFSET added.
      Point position = transform.transform(originOffset);
      if (object instanceof Shape) {
        position = position.add(GxmlUtil.POSITION_OFFSET);
      }

      Point dimensions = boundingBox.getDimensions();
      // Scale is taken as an absolute value, so mirrored nodes keep a positive size. A 40x20 box
      // with scale (-2, 1) is written as 80x20.
      Point scale = transform.getScale().absoluteValue();
      dimensions = dimensions.multiply(scale);

      double x = GxmlUtil.toDouble(position.getX());
      double y = GxmlUtil.toDouble(position.getY());
      double width = GxmlUtil.toDouble(dimensions.getX());
      double height = GxmlUtil.toDouble(dimensions.getY());
      double rotation = GxmlUtil.toDouble(transform.getRotation());

      object.setX(x);
      object.setY(y);
      object.setRotation(rotation);
      if (object instanceof Line) {
        // Lines thinner than MIN_LINE_WEIGHT / 2.0 (0.5) in either dimension are widened to 2, so
        // a horizontal line of 100x0 is written as 100x2. Other objects are raised to at least
        // MIN_SVG_DIMENSION, so 10x40 becomes 15x40. Both values are written with Double.toString,
        // for example "15.0".
        if (width < MIN_LINE_WEIGHT / 2.0) {
          width = MIN_LINE_WEIGHT*2;
        }
        if (height < MIN_LINE_WEIGHT / 2.0) {
          height = MIN_LINE_WEIGHT*2;
        }
      } else {
        if (width < MIN_SVG_DIMENSION) {
          width = MIN_SVG_DIMENSION;
        }
        if (height < MIN_SVG_DIMENSION) {
          height = MIN_SVG_DIMENSION;
        }
      }
      object.setWidth(Double.toString(width));
      object.setHeight(Double.toString(height));
    }

    /**
     * Populates all the common attributes of a Solmeno object from a graphic node.
     *
     * @param object The Solmeno object to populate
     * @param nodeWrapper The Graphic node to use as reference
     */
    protected void populateObject(final com.solmeno.transform.gxml.document.v2.Object object, final NodeWrapper nodeWrapper) {
      final GraphicNode node = nodeWrapper.getGraphicNode();

      String id = node.getId();
      // A missing id is replaced by a diagram-unique id and reported with two warnings. A missing
      // order becomes 0 with one warning.
      if (id == null) {
        id = node.getDiagram().generateUniqueId();
        warnings.warn(new ExportValueUnsupportedWarning("id", "GraphicNode::getId()", null, getDisplayName()));
        warnings.warn(new DefaultValueWarning("id", id));
      }
      Integer order = node.getOrder();
      if (order == null) {
        order = 0;
        warnings.warn(new ExportValueUnsupportedWarning("order", "Node::getOrder()", null, getDisplayName()));
      }
      object.setId(id);
      object.setOrder(order);

      Point originOffset;
      Graphic graphic = nodeWrapper.getGraphicNode().getGraphic();
      // Lines are placed from their first path point. Other objects are placed from their bounding
      // box center.
      if (graphic instanceof LineGraphic) {
        originOffset = ((LineGraphic)graphic).getPath().get(0);
      } else {
        originOffset = nodeWrapper.getBoundingBox().getCenter();
      }

      populateObject(object, nodeWrapper.getTransform(), nodeWrapper.getBoundingBox(), originOffset);
      if (object instanceof Shape) {
        populateShape((Shape)object, nodeWrapper);
      } else if (object instanceof Symbol) {
        populateSymbol((Symbol)object, nodeWrapper);
      } else {
        warnings.warn(new ExportNodeUnsupportedWarning(object, getDisplayName()));
      }

      if (node.getTextLinks().size() > 0) {
        try {
          List<Link> links = new ArrayList<>();
          object.setLinks(links);
          for (TextLink textLink : node.getTextLinks()) {
            Link link = new Link();
            link.setHref(textLink.getUrl());
            // Link coordinates are written as integers "minX,minY,maxX,maxY", for example
            // "10,20,110,40". A failure part way through leaves the links added so far in place.
            String coords = GxmlUtil.toInt(textLink.getBoundingBox().getMin().getX()) + "," +
                            GxmlUtil.toInt(textLink.getBoundingBox().getMin().getY()) + "," +
                            GxmlUtil.toInt(textLink.getBoundingBox().getMax().getX()) + "," +
                            GxmlUtil.toInt(textLink.getBoundingBox().getMax().getY());
            link.setCoordinates(coords);
            links.add(link);
          }
        } catch (RuntimeException rte) {
          warnings.handleException(rte);
        }
      }
    }

    /**
     * Adds the created text to the list of texts contained by an object 
     * unless there is a parent and the text overflows the parents bounds.
     * On overflow, the text will be added as a separate shape so it can overflow
     * within the diagram of Solmeno.
     *
     * @param text The {@link TextData} to add of call addExtraTextNodeToPage
     * @param texts The {@link TextData} list of text data that is contained by the parent
     */
    protected void addText(final TextData text, final List<TextData> texts) {
      // add extra text to page objects if it will overflow from parent object.
      if (text != null) {
        TextGraphic textGraphic = (TextGraphic)text.source.getGraphic();
        HorizontalOverflow horizontalOverflow = textGraphic.getStyle().getHorizontalOverflow();
        VerticalPosition verticalPosition = textGraphic.getStyle().getVerticalPosition();
        VerticalAlignment verticalAlignment = textGraphic.getStyle().getVerticalAlignment();
        GraphicNode parent = text.parent;
        boolean addExtra = false;

        // Overflow is only considered for parents without a graphic or with a custom graphic. Text
        // under an ordinary shape always stays on that shape.
        if (parent.getGraphic() == null || parent.getGraphic().getProperties().isCustomGraphic()) {

          if (verticalPosition == VerticalPosition.above) {//If text is above the parent, add as extra text
            addExtra = true;
  
          } else if (verticalAlignment == VerticalAlignment.bottom) {//If text is align bottom, add as extra text
            addExtra = true;

          } else if (parent instanceof GraphicNode && parent.getGraphic() != null) {
            Graphic parentGraphic = parent.getGraphic();
            Point textCenter = textGraphic.getProperties().getBoundingBox().getCenter();
            Point parentGraphicCenter = parentGraphic.getProperties().getBoundingBox().getCenter();
            Point parentDimensions = parentGraphic.getProperties().getBoundingBox().getDimensions();
            // The text counts as inside when its transformed center lies within plus or minus 5%
            // of the parent's dimensions around the parent's center. A 200x100 parent allows x
            // offsets from -10 to 10 and y offsets from -5 to 5.
            Point min = parentDimensions.scale(new UnitValue(-.05, Unit.ratio));
            Point max = parentDimensions.scale(new UnitValue(.05, Unit.ratio));

            //If the x&&y position of the text is not within a small area of the parent, add a extra text.
            textCenter = textGraphic.getNode().getTransform().transform(textCenter);
            textCenter = textCenter.subtract(parentGraphicCenter);

            // The horizontal test applies only when overflow is none or both. The vertical test
            // applies only to middle alignment.
            if ((horizontalOverflow == HorizontalOverflow.none || horizontalOverflow == HorizontalOverflow.both) && !textCenter.getX().isBetween(min.getX(), max.getX())) {
                addExtra = true;
            }
            if (verticalAlignment == VerticalAlignment.middle && !textCenter.getY().isBetween(min.getY(), max.getY())) {
              addExtra = true;
            }      
          }
        } //not grouped or custom shape
        
        if (addExtra) {
          addExtraTextNodeToPage(text);
        } else { //add text to shape
          texts.add(text);
        }

      } else {
        // A null text data is kept as a placeholder so that the list stays aligned with the child
        // indexes.
        texts.add(text);
      }
    }

    /**
     * Populates the text children of a Solmeno Shape object.
     * Text that does not fit the shape is added to the page as separate text nodes.
     * 
     * @param shape The Solmeno Shape
     * @param nodeWrapper The node wrapper with the data
     */
    protected void populateShapeText(Shape shape, NodeWrapper nodeWrapper) {
      GraphicNode node = nodeWrapper.getGraphicNode();

      // Get the override for the vertical text position
      String textVerticalPositionOverride = nodeWrapper.getMetaData().getValueAs(METADATA_TEXT_VERTICAL_ALIGNMENT, String.class);

      // Get the default text position if required
      String textHorizontalPosition = nodeWrapper.getMetaData().getValue(GxmlExportTransformerV2.METADATA_TEXT_HORIZONTAL_ALIGNMENT, "center");
      String textVerticalPosition = nodeWrapper.getMetaData().getValue(GxmlExportTransformerV2.METADATA_TEXT_VERTICAL_ALIGNMENT, "middle");

      // Determine how many texts to output and if the children should be converted to parts
      int textCount = nodeWrapper.getMetaData().getValue(METADATA_TEXT_COUNT, 1);
      boolean hasParts = nodeWrapper.getMetaData().getValue(METADATA_HAS_PARTS, false);
      final boolean isSwimlane = nodeWrapper.getMetaData().getValue(METADATA_IS_SWIMLANE, false);
      // This is true only when the node rotation is exactly zero radians.
      boolean isVertical = nodeWrapper.getTransform().getRotation().equals(new UnitValue(0, Unit.radian));
      int maxTextCount = node.getChildren().size();

      final List<Integer> widthOffsets = GxmlUtil.getPartOffsets(METADATA_PART_WIDTH_OFFSET, METADATA_PART_WIDTH_OFFSET_MAP, nodeWrapper.getMetaData(), maxTextCount, warnings);
      final List<Integer> heightOffsets = GxmlUtil.getPartOffsets(METADATA_PART_HEIGHT_OFFSET, METADATA_PART_HEIGHT_OFFSET_MAP, nodeWrapper.getMetaData(), maxTextCount, warnings);

      // Extract any text children of the node
      List<TextData> textDatas = new ArrayList<>();

      // Since all widths are cumulative, already existing widths and heights must be taken into
      // account to correctly calculate sizes and positions.
      UnitValue xOffset = new UnitValue(0, GxmlUtil.DEFAULT_POSITION_UNIT);
      UnitValue yOffset = new UnitValue(0, GxmlUtil.DEFAULT_POSITION_UNIT);

      // Part offsets are cumulative. Each child pulls its own right and bottom edge in by its
      // offset and is shifted by the running total of the earlier offsets. With width offsets [10,
      // 20], child 0 loses 10 from max x and moves by 0. Child 1 loses 20 and moves by -10, and
      // the running total ends at -30. The three-argument add and subtract calls write into their
      // last argument, and that is how the child's box and position change. Swim lanes with two or
      // fewer children skip this adjustment.
      for (int i = 0; i < node.getChildren().size(); i++) {
        final Node child = node.getChildren().get(i);
        TextData textData = createTextData(node, child);
        // The offsets are applied only when text was found. A swim lane with two or fewer children
        // is left unadjusted.
        if (textData != null && (!isSwimlane || maxTextCount > 2)) {
          Point max = textData.source.getBoundingBox().getMax();
          Point position = textData.source.getTransform().getPosition();

          if (widthOffsets != null) {
            final UnitValue widthOffset = new UnitValue(widthOffsets.get(i), GxmlUtil.DEFAULT_POSITION_UNIT);
            max.getX().subtract(widthOffset, max.getX()); // Move the top right corner in
            position.getX().add(xOffset, position.getX()); // Fix the position
            xOffset.subtract(widthOffset, xOffset); // Remove the part from width offset
          }
          if (heightOffsets != null) {
            final UnitValue heightOffset = new UnitValue(heightOffsets.get(i), GxmlUtil.DEFAULT_POSITION_UNIT);
            max.getY().subtract(heightOffset, max.getY()); // Move the top right corner in
            position.getY().add(yOffset, position.getY()); // Fix the position
            yOffset.subtract(heightOffset, yOffset); // Remove the part from height offset
          }
        }

        addText(textData, textDatas);
      }
      
      // With exactly one text, that text's non-zero offsets override any offsets taken from
      // metadata.
      if (textDatas.size() == 1 && textDatas.get(0) != null) {
        final TextData textData = textDatas.get(0);
        if (textData.textOffsetX != 0) {
          shape.setTextOffsetX(textData.textOffsetX);
        }
        if (textData.textOffsetY != 0) {
          shape.setTextOffsetY(textData.textOffsetY);
        }
      }

      // A swim lane with more than one text gets its lanes from the texts
      if (textDatas.size() > 1 && isSwimlane) {
        // The first child is the pool, not a lane, so the lane count is one less than the number
        // of children, and the pool's height becomes the pool depth. When the rotation is not
        // zero, the width and height are swapped and the rotation is reset to 0.
        shape.setLaneCount(node.getChildren().size()-1);
        double poolDepth = GxmlUtil.toDouble(node.getChildren().get(0).getBoundingBox().getDimensions().getY());
        if (isVertical) {
          shape.setPoolHeight(poolDepth);
          shape.setOrientation("vertical");
        } else {
          shape.setPoolWidth(poolDepth);
          shape.setOrientation("horizontal");
          shape.setRotation(0d);
          String width = shape.getWidth();
          shape.setWidth(shape.getHeight());
          shape.setHeight(width);
        }
      } else if (textCount > textDatas.size()){
        // Fewer texts than the metadata expects are padded with nulls. A warning is added only
        // when more than one text was expected.
        if (textCount > 1) {
         warnings.warn(new Warning("This shape is expecting "+textCount+" children but got "+textDatas.size()+". The file may not render correctly."));
        }
        // Normalize count selected from meta data with number of texts found (extra nodes are created for the floating text)
        for (int i=textDatas.size(); i<textCount; i++) {
          textDatas.add(null);
        }
      }

      // Add the text to the shape
      StringBuilder parts = new StringBuilder();

      // This loop runs exactly textCount times. The list has already been padded with nulls up to
      // textCount, so a missing text becomes an empty required Text. Only the first text can
      // override the horizontal position.
      for (int i=0; i<textCount; i++) {
        TextData data = textDatas.get(i);
        if (data == null) {
          shape.getTextChildren().add(new Text()); // Required child
        } else {
          if (i == 0) {
            // If its the first one, doesn't matter how many there are
            // Check if position data was derived
            if (data.textHorizontalPosition != null) {
              textHorizontalPosition = data.textHorizontalPosition;
            }
          }
          // With a single text, its derived vertical position becomes the shape-level one. With
          // several texts, each Text gets its own position: the metadata override wins, and
          // otherwise the text's own position is used and the shape-level value is cleared to
          // null.
          if (textCount == 1) {
            if (data.textVerticalPosition != null) {
              // Check if position data was derived
              textVerticalPosition = data.textVerticalPosition;
            }
          } else {
            if (data.textVerticalPosition != null) {
              if (textVerticalPositionOverride != null) {
                // Check if there was a meta data override for the first text node
                data.text.setTextVerticalPosition(textVerticalPositionOverride);
              } else {
                // Check if position data was derived
                data.text.setTextVerticalPosition(data.textVerticalPosition);
                // This removes vertical position from shape
                textVerticalPosition = null;
              }
            }
          }

          shape.getTextChildren().add(data.text);
        }

        // Each part is written as "minX,minY,width,height;" relative to the parent's min corner.
        // For example, a child at (10, 20) that is 80x30 gives "10.0,20.0,80.0,30.0;". When
        // METADATA_PARTS_INHERIT_PARENT_WIDTH is set, the width is the parent's width. A missing
        // or non-graphic child writes "0,0,0,0;" so that the indexes stay aligned with the texts.
        if (hasParts) {
          if (node.getChildren().size() > i && node.getChildren().get(i) instanceof GraphicNode) {
            GraphicNode part = (GraphicNode) node.getChildren().get(i);

            BoundingBox parentBoundingBox = node.getBoundingBox();
            BoundingBox partBoundingBox = new BoundingBox(part.getBoundingBox());
            partBoundingBox.applyTransform(part.getTransform());
            Point min = partBoundingBox.getMin().subtract(parentBoundingBox.getMin());
            Point dimensions =  partBoundingBox.getDimensions();
            parts.append(GxmlUtil.toDouble(min.getX()));
            parts.append(",");
            parts.append(GxmlUtil.toDouble(min.getY()));
            parts.append(",");
            if (nodeWrapper.getMetaData().getValue(METADATA_PARTS_INHERIT_PARENT_WIDTH, false)) {
              parts.append(GxmlUtil.toDouble(parentBoundingBox.getDimensions().getX()));
            } else {
              parts.append(GxmlUtil.toDouble(dimensions.getX()));
            }
            parts.append(",");
            parts.append(GxmlUtil.toDouble(dimensions.getY()));
            parts.append(";");
          } else {
            parts.append("0,0,0,0;");
          }

        }
      }

      // For swim lanes, the part list skips the pool header text. With texts [pool, A, B] and zero
      // rotation, the loop starts at 1 and emits A, B. Otherwise the list is reversed to [B, A,
      // pool] and the last entry is dropped, which emits B, A. The lane size is the text source's
      // width, stored as width when vertical and as height otherwise.
      if (isSwimlane) {
        // The goal is to rotate swim lanes to be horizontal
        // This requires all horizontal swim lanes have to be reversed
        List<Part> swimlanes = new ArrayList<Part>();
        int i, size;
        if (isVertical) {
          i = 1;
          size = textDatas.size();
        } else {
          i = 0;
          size = textDatas.size()-1;
          Collections.reverse(textDatas);
        }
        for (; i<size; i++) {
          TextData textData = textDatas.get(i);
          Part part = new Part();
          part.setText(textData.text);
          double laneWidth = GxmlUtil.toDouble(textData.source.getBoundingBox().getDimensions().getX());
          part.setTextVerticalPostion(textData.textVerticalPosition);
          if (isVertical) {
            part.setWidth(laneWidth);
          } else {
            part.setHeight(laneWidth);
          }
          swimlanes.add(part);
        }
        shape.setParts(swimlanes);
      } else if (textDatas.size() > 1) {
        // If we get text nodes more than text count, all the extra text must be turned into text.
        for (int i=textCount; i<textDatas.size(); i++) {
          // Texts beyond textCount cannot fit on the shape, so each becomes a separate text shape
          // on the page.
          if (textDatas.get(i) != null) {
            addExtraTextNodeToPage(textDatas.get(i));
          }
        }
      }

      if (!(shape instanceof Line)) {
        shape.setTextHorizontalPosition(textHorizontalPosition);
        // A metadata vertical alignment always beats the derived position.
        if (textVerticalPositionOverride != null) {
          shape.setTextVerticalPosition(textVerticalPositionOverride);
        } else {
          shape.setTextVerticalPosition(textVerticalPosition);
        }
      }
      if (hasParts) {
        shape.setPartsAttribute(parts.toString());
      }
    }

    /**
     * Populates the Solmeno Shape object with data.
     *
     * @param shape The Solmeno Shape
     * @param nodeWrapper The node wrapper with the data
     */
    protected void populateShape(Shape shape, NodeWrapper nodeWrapper) {
      GraphicNode node = nodeWrapper.getGraphicNode();

      boolean lock = node.getTransform().isLocked();
      boolean lockAspectRatio = node.getTransform().isAspectRatioLocked();
      shape.setLock(lock);
      shape.setLockAspectRatio(lockAspectRatio);

      // Set or unset the group id
      shape.setGroupId(nodeWrapper.getGroupId());

      Graphic graphic = node.getGraphic();

      // Set the connection point to an explicit pattern, otherwise only use the default pattern if a node has a line connected to it.
      if (nodeWrapper.getMetaData().hasValue(METADATA_CONNECTION_PATTERN)) {
        // An explicit connection pattern is written only when the metadata has one. connect()
        // falls back to the metadata or the default for shapes without one.
        shape.setConnectionPointPattern(nodeWrapper.getMetaData().getValueAs(METADATA_CONNECTION_PATTERN, String.class));
      }
      // If there is metadata, use it to offset all text relative to the center
      if (nodeWrapper.getMetaData().hasValue(METADATA_TEXT_OFFSET_X)) {
        shape.setTextOffsetX(nodeWrapper.getMetaData().getValueAs(METADATA_TEXT_OFFSET_X, Integer.class));
      }
      if (nodeWrapper.getMetaData().hasValue(METADATA_TEXT_OFFSET_Y)) {
        shape.setTextOffsetY(nodeWrapper.getMetaData().getValueAs(METADATA_TEXT_OFFSET_Y, Integer.class));
      }
      // Assume text is not defined on custom graphics or within calls to createObject
      if (!graphic.getProperties().isCustomGraphic() && !(graphic instanceof TextGraphic)) {
        // Custom graphics and text graphics carry no text children here. Custom graphic children
        // become their own objects, and text graphics are filled by their own populateShape
        // overload.
        populateShapeText(shape, nodeWrapper);
      }

      if (nodeWrapper.isMissingGraphic()) {
        populateMissingShape(shape, graphic);
      } else if (graphic instanceof ShapeGraphic) {
        populateShape(shape, ((ShapeGraphic) graphic).getStyle(), nodeWrapper);
      } else if (graphic instanceof LineGraphic) {
        populateShape(shape, (LineGraphic)graphic);
      } else if (graphic instanceof ImageGraphic) {
        populateShape(shape, (ImageGraphic)graphic, nodeWrapper);
      } else if (graphic instanceof TextGraphic) {
        populateShape(shape, (TextGraphic)graphic);
      } else {
        warnings.warn(new ExportNodeUnsupportedWarning(graphic, getDisplayName()));
      }
    }

    /**
     * Gets the mapped vertical position of a given vertical alignment.
     *
     * @param verticalAlignment The vertical alignment to map
     * @return The string literal representation of the vertical position
     */
    private String getVerticalPosition(VerticalAlignment verticalAlignment) {
      // Bottom alignment has no direct counterpart and is written as middle. addText handles
      // bottom-aligned text by moving it to a separate page shape.
      if (verticalAlignment == VerticalAlignment.bottom) {
        return VerticalAlignment.middle.toString();
      }
      return verticalAlignment.toString();
    }

    /**
     * Populates a Solmeno shape as a text object.
     *
     * @param shape The Solmeno shape to fill.
     * @param textGraphic The graphic to fill the shape with
     */
    private void populateShape(Shape shape, TextGraphic textGraphic) {
      Text text = createText(textGraphic);
      shape.getTextChildren().add(text);
      shape.setTextVerticalPosition(getVerticalPosition(textGraphic.getStyle().getVerticalAlignment()));
      shape.setMarginLeft(GxmlUtil.toDouble(textGraphic.getStyle().getLeftMargin()));
      shape.setMarginRight(GxmlUtil.toDouble(textGraphic.getStyle().getRightMargin()));
      shape.setMarginTop(GxmlUtil.toDouble(textGraphic.getStyle().getTopMargin()));
      shape.setMarginBottom(GxmlUtil.toDouble(textGraphic.getStyle().getBottomMargin()));
      if (textGraphic.getNode().getParent() instanceof GraphicNode && ((GraphicNode)textGraphic.getNode().getParent()).getGraphic() instanceof LineGraphic) {
        // Text on a line gets an opaque background matching the page. "0xffffff" is used when the
        // page has no fill or uses "nofill".
        String backgroundColor = currentPage.getFillColor();
        if (backgroundColor == null || backgroundColor.equals(NO_FILL)) {
          backgroundColor = "0xffffff";
        }
        text.setBackGroundColor(backgroundColor);
      }
    }

    /**
     * Adds extra text node to page.
     * 
     * @param textData TextData to add to page
     */
    protected void addExtraTextNodeToPage(TextData textData) {
      // Null or empty text produces no page shape.
      if (textData.text.getValue() != null && textData.text.getValue().length() > 0) {
        Shape textShape = new Shape();
        textShape.setLibraryId("standard");
        textShape.setClassName("text_shape");

        // Adjust position and orientation of the text node for rotated parents
        Transform transform = textData.source.getWorldTransform();
        BoundingBox boundingBox = textData.source.getGraphic().getProperties().getBoundingBox();

        // The world transform and the graphic's own bounding box are used, so the separate text
        // shape lands where the text appeared, including any parent rotation.
        populateObject(textShape, transform, boundingBox, boundingBox.getCenter());

        textShape.getTextChildren().add(textData.text);
        textShape.setTextVerticalPosition(textData.textVerticalPosition);
        textShape.setTextHorizontalPosition(textData.textHorizontalPosition);

        textShape.setOrder(textData.source.getOrder());
        if (textData.source.getId() != null) {
          textShape.setId(textData.source.getId());
        } else {
          // Generate a unique id
          String id = textData.source.getDiagram().generateUniqueId();
          textShape.setId(id);
        }
        currentPage.getObjects().add(textShape);
      }
    }

    /**
     * Returns TextData wrapper class for Solmeno text.
     *
     * @param parent The node that owns the text
     * @param text Context node to search for text nodes in
     * @return The text data found
     */
    protected TextData createTextData(final GraphicNode parent, final Node text) {
      // This is a depth-first search through the child. The first text graphic found wins, and any
      // later text under the same child is ignored. It returns null when there is no text or when
      // text conversion failed.
      if (text instanceof GraphicNode && ((GraphicNode) text).getGraphic() instanceof TextGraphic) {
        GraphicNode textGraphicNode = (GraphicNode) text;
        TextGraphic textGraphic = (TextGraphic)(textGraphicNode).getGraphic();
        TextData textData = new TextData();
        textData.text = createText(textGraphic);
        if (textData.text != null) {
          VerticalAlignment verticalAlignment = textGraphic.getStyle().getVerticalAlignment();
          HorizontalPosition horizontalPosition = textGraphic.getStyle().getHorizontalPosition();
          HorizontalOverflow horizontalOverflow = textGraphic.getStyle().getHorizontalOverflow();
          VerticalPosition verticalPosition = textGraphic.getStyle().getVerticalPosition();
          switch(horizontalPosition) {
            case right:
              textData.textHorizontalPosition = "right";
              break;
            case left:
              textData.textHorizontalPosition = "left";
              break;
            case none:
              if (horizontalOverflow == HorizontalOverflow.right) {
                textData.textHorizontalPosition = "right";
              } else if (horizontalOverflow == HorizontalOverflow.left) {
                textData.textHorizontalPosition = "left";
              } else {
                textData.textHorizontalPosition = "center";
              }
              break;
            default:
              textData.textHorizontalPosition = null;
              break;
          }
          // Above and below pass through unchanged. Any other position falls back to the
          // alignment, with bottom mapped to middle.
          switch(verticalPosition) {
            case above:
              textData.textVerticalPosition = "above";
              break;
            case below:
              textData.textVerticalPosition = "below";
              break;
            default:
              textData.textVerticalPosition = getVerticalPosition(verticalAlignment);
              break;
          }
        textData.textOffsetX = GxmlUtil.toInt(textGraphic.getStyle().getTextOffset().getX());
        textData.textOffsetY = GxmlUtil.toInt(textGraphic.getStyle().getTextOffset().getY());

        // Set the width for text that is not floating, set the inner width for larger text boxes
        Point dimensions = textGraphic.getTextDimensions(); 

        // Only apply a width if the width does not match the line text width
        if (parent.getGraphic() instanceof LineGraphic) {
          // Text on a line gets its measured width plus 8, so 60 becomes 68, unless its box is as
          // wide as the line (the draw.io and Lucidchart importers fit it to the line's points):
          // that width would back the whole line. Text that floats above or below, or that
          // overflows on both sides, gets exactly its width. Other text leaves the width unset.
          if (!textGraphic.getProperties().getBoundingBox().getDimensions().getX().equals(parent.getBoundingBox().getDimensions().getX())) {
            textData.text.setTextBoxWidth(GxmlUtil.toDouble(dimensions.getX()) + 8);
          }
        } else if (verticalPosition != VerticalPosition.none || horizontalOverflow == HorizontalOverflow.both) {
          textData.text.setTextBoxWidth(GxmlUtil.toDouble(dimensions.getX()));
        }
        textData.source = textGraphicNode;
        textData.parent = parent;
        return textData;
        }
      } else {
        for (Node child : text.getChildren()) {
          TextData result = createTextData(parent, child);
          if (result != null) {
            return result;
          }
        }
      }
      return null;
    }

    /**
     * Populates the {@link Shape} with the {@link ImageGraphic} contents.
     *
     * @param shape The {@link Shape} to populate
     * @param imageGraphic The {@link ImageGraphic} to take the contents from
     * @param nodeWrapper The {@link Node} the {@link ImageGraphic} is on
     */
    protected void populateShape(Shape shape, ImageGraphic imageGraphic, NodeWrapper nodeWrapper) {
      final String textVerticalPosition = "below";
      final String fileName = imageGraphic.getFileName();

      GxmlUtil.setImageUrl(solmenoDocument, shape, imageGraphic, imageHandler, options);
      shape.setFilename(fileName);
      shape.setTextVerticalPosition(textVerticalPosition);
      populateShape(shape, imageGraphic.getStyle(), nodeWrapper);
      // populateShape above always sets shadow offsets. They are cleared here afterwards when the
      // image has no drop shadow.
      if (!imageGraphic.getStyle().hasDropShadow()) {
        shape.setDropShadowOffsetX(null);
        shape.setDropShadowOffsetY(null);
      }
    }

    /**
     * Populates the {@link Shape} with a missing graphic.
     *
     * @param shape The {@link Shape} to populate
     * @param graphic The {@link Graphic} that was missing
     */
    protected void populateMissingShape(Shape shape, Graphic graphic) {
      // The placeholder image is registered as an embedded resource. If that registration fails,
      // its id lands in failedEmbeddedGraphics while this shape still references it.
      EmbeddedGraphic embeddedGraphic = MissingGraphicGenerator.generateEmbeddedGraphic(graphic);
      addEmbeddedResource(embeddedGraphic);
      shape.setEmbeddedResourceId(embeddedGraphic.getId());
      shape.setDisableText(true);
      shape.setDropShadowOffsetX(null);
      shape.setDropShadowOffsetY(null);
    }

    /**
     * Populates the {@link Shape} with the {@link LineGraphic} contents.
     *
     * @param shape The {@link Shape} to populate
     * @param line The {@link LineGraphic} that was used for the arrows or texts
     */
    protected void populateShape(Shape shape, LineGraphic line) {
      // Line objects leave this attribute unset
      shape.setLockAspectRatio(null);
      com.solmeno.transform.diagram.graphic.LineStyle style = line.getStyle();
      // The document width is one less than the clamped stroke width. A width of 3 is written as
      // 2, and both an invisible stroke (0) and a width of 1 are written as 0.
      int lineWidth = getLineWidth(style) - 1;
      if (lineWidth == -1) {
        lineWidth = 0;
      }
      String lineColor = colorToString(style.getColor());
      int linePattern = GxmlUtil.getPatternIndex(style.getPattern());

      Double beginArrowRotation = null;
      Double endArrowRotation = null;
      if (line.getStartGraphicRotation() != null) {
        // Arrow rotations stay null when the line has no rotation for that end.
        beginArrowRotation = GxmlUtil.toDouble(line.getStartGraphicRotation());
      }
      if (line.getEndGraphicRotation() != null) {
        endArrowRotation = GxmlUtil.toDouble(line.getEndGraphicRotation());
      }

      shape.setBeginArrowRotation(beginArrowRotation);
      shape.setEndArrowRotation(endArrowRotation);
      shape.setLineColor(lineColor);
      shape.setLineWidth(lineWidth);
      shape.setLinePattern(linePattern);

      boolean borderLine;
      String borderInnerColor;

      // A filled line is drawn as a bordered line
      if (style.getFill() != null) {
        // A filled line becomes a bordered line using the fill as its inner color. Unfilled lines
        // still record a white inner color.
        borderLine = true;
        borderInnerColor = TransformUtils.colorToString(style.getFill(), "0x");
      } else {
        borderLine = false;
        borderInnerColor = TransformUtils.colorToString(Color.white, "0x");
      }

      Style borderStyle = shape.getStyle();
      borderStyle.setBorderLine(borderLine);
      borderStyle.setBorderInnerColor(borderInnerColor);
      shape.setStyle(borderStyle);
    }

    /**
     * Populates the {@link Shape} with the {@link com.solmeno.transform.diagram.graphic.ShapeStyle} formatting attributes.
     *
     * @param shape The {@link Shape} to use for transparency settings
     * @param style The {@link com.solmeno.transform.diagram.graphic.ShapeStyle} to populate
     * @param nodeWrapper The {@link NodeWrapper} to extract line connections
     */
    protected void populateShape(Shape shape, com.solmeno.transform.diagram.graphic.ShapeStyle style, NodeWrapper nodeWrapper) {
      // Every shape gets an empty connection list, even when the style is null, so connect() can
      // append to it.
      shape.setLineConnections(new LineConnections());
      if (style == null) {
        return;
      }

      Color foregroundColor = style.getForegroundColor();

      boolean dropShadow;
      String fillColor;

      // Zero opacity means "nofill" and no shadow, whatever the style says.
      if (style.getOpacity().equals(new UnitValue(0, GxmlUtil.DEFAULT_SCALE_UNIT))) {
        dropShadow = false;
        fillColor = "nofill";
      } else {
        dropShadow = style.hasDropShadow();
        fillColor = colorToString(foregroundColor);
      }
      boolean gradient = style.isGradient();

      // Custom graphics don't need a drop shadow or a gradient at this time.
      if (nodeWrapper.getGraphicNode().getGraphic().getProperties().isCustomGraphic()) {
        gradient = false;
        dropShadow = false;
      }

      // Only the 2x2 part of the inverse world transform is applied, so the shadow offset is
      // rotated and scaled into the shape's own frame without any translation.
      Point dropShadowOffset = nodeWrapper.getTransform().inverse().transform2x2(style.getDropShadowOffset());
      double dropShadowOffsetX = GxmlUtil.toDouble(dropShadowOffset.getX());
      double dropShadowOffsetY = GxmlUtil.toDouble(dropShadowOffset.getY());

      // This reads the width and height strings that populateObject set earlier, so that call must
      // come first. A "100.0" by "60.0" shape adds (50, 30) to the offset.
      if (nodeWrapper.getMetaData().getValue(METADATA_CENTER_DROP_SHADOW_OFFSET, false)) {
        dropShadowOffsetX += Double.parseDouble(shape.getWidth())/2d;
        dropShadowOffsetY += Double.parseDouble(shape.getHeight())/2d;
      }

      if (nodeWrapper.getMetaData().hasValue("secondShadowX")) {
        shape.setDropShadowOffsetX2(nodeWrapper.getMetaData().getValueAs("secondShadowX", Integer.class));
      }
      if (nodeWrapper.getMetaData().hasValue("secondShadowY")) {
        shape.setDropShadowOffsetY2(nodeWrapper.getMetaData().getValueAs("secondShadowY", Integer.class));
      }

      int lineWidth = getLineWidth(style.getLineStyle());
      String lineColor = colorToString(style.getLineStyle().getColor());

      // Swapping happens after the "nofill" decision, so a transparent shape with
      // METADATA_SWAP_COLOR set ends up with "nofill" as its line color.
      if (nodeWrapper.getMetaData().getValue(METADATA_SWAP_COLOR, false)) {
        String temp = lineColor;
        lineColor = fillColor;
        fillColor = temp;
      }

      Integer state = style.getState();
      // The metadata "state" map rewrites state values by their string key. With {"1": 3} a state
      // of 1 is written as 3. States not in the map pass through unchanged.
      if (state != null && nodeWrapper.getMetaData().hasValue("state")) {
        Map<String, Integer> map = nodeWrapper.getMetaData().getValueAs("state", Map.class);
        Integer temp = map.get(state.toString());
        if (temp != null) {
          state = temp;
        }
      }

      shape.setDropShadow(dropShadow);
      shape.setDropShadowOffsetX(dropShadowOffsetX);
      shape.setDropShadowOffsetY(dropShadowOffsetY);
      shape.setFillColor(fillColor);
      shape.setGradient(gradient);
      shape.setLineColor(lineColor);
      shape.setLineWidth(lineWidth);
      shape.setState(state);
    }

    /**
     * Populates the default attributes of a Solmeno Symbol.
     *
     * @param symbol The Solmeno symbol to populate
     * @param nodeWrapper The Node wrapper containing the graphicNode data
     */
    protected void populateSymbol(final Symbol symbol, final NodeWrapper nodeWrapper) {
      final GraphicNode node = nodeWrapper.getGraphicNode();

      boolean lock = node.getTransform().isLocked();
      boolean allowRotation = !node.getTransform().isRotationLocked();
      boolean lockAspectRation = node.getTransform().isAspectRatioLocked();

      symbol.setLock(lock);
      symbol.setAllowRotation(allowRotation);
      symbol.setLockAspectRatio(lockAspectRation);
      symbol.setConnectionPointPattern(nodeWrapper.getMetaData().getValue(METADATA_CONNECTION_PATTERN, DEFAULT_CONNECTION_PATTERN));
      // Each child contributes its first text. Children with no text are warned about and skipped.
      for (Node child : node.getChildren()) {
        TextData textData = createTextData(node, child);
        if (textData != null) {
          textData.text.setTextVerticalPosition(textData.textVerticalPosition);
          symbol.getTextChildren().add(textData.text);
        } else {
          warnings.warn(new ExportNodeUnsupportedWarning(child, getDisplayName()), child);
        }
      }
      // A symbol always carries at least one Text, even an empty one.
      if (symbol.getTextChildren().size()==0) {
        symbol.getTextChildren().add(new Text()); // Required child
      }
      symbol.setGroupId(nodeWrapper.getGroupId());

      final Graphic graphic = node.getGraphic();
      final GraphicProperties properties = graphic.getProperties();

      // The minimum size comes from the graphic properties and is written as integers.
      int minimumWidth = GxmlUtil.toInt(properties.getMinimumBoundingBox().getX());
      int minimumHeight = GxmlUtil.toInt(properties.getMinimumBoundingBox().getY());
      symbol.setMinimumWidth(minimumWidth);
      symbol.setMinimumHeight(minimumHeight);

      if (graphic instanceof ShapeGraphic) {
        populateSymbol(symbol, (ShapeGraphic)graphic, nodeWrapper);
      } else {
        warnings.warn(new ExportNodeUnsupportedWarning(graphic, getDisplayName()));
      }
    }

    /**
     * Populates a Solmeno symbol object with shape graphic data.
     *
     * @param symbol The symbol to populate
     * @param shapeGraphic The graphic to use as reference
     * @param nodeWrapper The node wrapper containing graphic node
     */
    protected void populateSymbol(final Symbol symbol, ShapeGraphic shapeGraphic, final NodeWrapper nodeWrapper) {
      final com.solmeno.transform.diagram.graphic.ShapeStyle style = shapeGraphic.getStyle();
      final String fillColor;
      if (shapeGraphic.getStyle().getOpacity().equals(new UnitValue(0, GxmlUtil.DEFAULT_SCALE_UNIT))) {
        fillColor = "nofill";
      } else {
        fillColor = colorToString(style.getForegroundColor());
      }
      final String lineColor = colorToString(style.getLineStyle().getColor());
      symbol.setFillColor(fillColor);
      symbol.setLineColor(lineColor);
    }

    /**
     * Creates a populated Solmeno Text object from the text graphic.
     *
     * @param textGraphic The text graphic to use as reference
     * @return The Solmeno text created
     */
    protected Text createText(TextGraphic textGraphic) {
      try {
        Text text = new Text();
        // A text kept as raw HTML (TextGraphic.fromHtml) has no paragraphs until the HTML is read.
        String value = FlashTextConverter.createTextString(textGraphic.hasRawHtml() ? HtmlTextConverter.createTextGraphic(textGraphic.getRawHtml(), warnings) : textGraphic);
        // An empty converted string is stored as a null value, not as "".
        if (value.length()>0) {
          text.setValue(value);
        } else {
          text.setValue(null);
        }
        return text;
      } catch (IOException e) {
        // A conversion failure returns null, so callers treat this text as absent.
        warnings.warn(new ActionFailedWarning("Text conversion failed on exporting to " + getDisplayName() + ".",
            "This is most likely caused by a corrupted file or a bug. If it is the latter, please contact support.", e));
        return null;
      }
    }

    /**
     * Returns the line width of the line style.
     *
     * @param style The line style to use as reference
     * @return The width of the line style stroke
     */
    protected int getLineWidth(final com.solmeno.transform.diagram.graphic.LineStyle style) {
      // A stroke that is fully transparent or has no pattern counts as width 0. Any other width is
      // clamped to 1..10 first, so 0.4 becomes 1 and 14 becomes 10.
      if (style.getOpacity().equals(new UnitValue(0, GxmlUtil.DEFAULT_SCALE_UNIT)) || style.getPattern() == com.solmeno.transform.diagram.graphic.LineStyle.Pattern.none) {
        return 0;
      } else {
        return GxmlUtil.toInt(style.getWidth().clamp(MIN_LINE_WEIGHT, MAX_LINE_WEIGHT, GxmlUtil.DEFAULT_POSITION_UNIT));
      }
    }

    /**
     * Converts a color to a string using this transformers attribute encoding.
     *
     * @param color The color to convert
     * @return The hex string representation
     */
    public String colorToString(final Color color) {
      return TransformUtils.colorToString(color, "0x");
    }

    /**
     * Converts a string to color using this transformers attribute encoding.
     *
     * @param color The hex code to convert
     * @param attributeName The name of the attribute being converted
     * @param attributeDesciption A short description of what the attribute is supposed to represent
     * @return The hex string representation
     */
    protected Color stringToColor(final String color, final String attributeName, final String attributeDesciption) {
      try {
        return TransformUtils.stringToColor(color);
      } catch (Exception e) {
        // An unreadable color becomes black and adds two warnings: one for the value and one for
        // the default.
        warnings.warn(new ImportValueUnsupportedWarning(attributeDesciption, attributeName, color, getDisplayName()));
        warnings.warn(new DefaultValueWarning(attributeDesciption, "black"));
        return Color.black;
      }
    }

    /** Generates the warning log entry for a given warning. */
    private WarningLog createWarningLog(Warning warning) {
      return createWarningLog(warning, null);
    }

    /** Generates the warning log entry for a given warning. */
    private WarningLog createWarningLog(Warning warning, String nodeId) {
      WarningLog warningLog = new WarningLog();
      warningLog.setNodeId(nodeId);
      warningLog.setMessage(warning.getMessage());
      warningLog.setDetails(warning.getDetails());
      if (warning.getCause() != null) {
        // The exception text is the message followed by each stack frame, each preceded by "\n
        // at ".
        String exceptionMessage = warning.getCause().getMessage() + WARNING_SEPARATOR + StringUtils.join(warning.getCause().getStackTrace(), WARNING_SEPARATOR);
        warningLog.setException(exceptionMessage);
      }
      return warningLog;
    }


    /**
     * Creates an attached log file to the XML document if any warnings were generated.
     *
     * @return The created {@link Log} or null if no warnings were found
     */
    private Log createLog() {
      if (warnings.getWarningCount()> 0) {
        int newId = 0;
        Log log = new Log();
        for (Warning warning : warnings.getGlobalWarnings()) {
          log.getWarnings().add(createWarningLog(warning));
        }
        for (Map.Entry<Node, List<Warning>> entry : warnings.getElementWarnings().entrySet()) {
          final String nodeId;
          // Nodes without an id are labelled "@0", "@1" and so on, in the order the warning map is
          // iterated.
          if (entry.getKey().getId() != null) {
            nodeId = entry.getKey().getId().toString();
          } else {
            nodeId = "@"+newId;
            newId++;
          }
          for (Warning warning : entry.getValue()) {
            log.getWarnings().add(createWarningLog(warning, nodeId));
          }
        }
        return log;
      }
      return null;
    }
  }

  @Override
  public void exportDiagram(Diagram diagram, OutputStream output, TransformerOptions options) throws ExportException {
    // A new exporter per call keeps the document, page, maps and warning handler of concurrent
    // exports apart.
    ThreadSafeExporter exporter = new ThreadSafeExporter();
    exporter.exportDiagram(diagram, output, options);
  }

  @Override
  public Version getMinimumSupportedVersion() {
    return MIN_VERSION;
  }

  @Override
  public Version getMaximumSupportedVersion() {
    return MAX_VERSION;
  }
}
