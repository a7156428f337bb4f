/*
 * Turns a serialized GON document stream into a Diagram. The public importDiagram reads the whole
 * stream into bytes and unmarshals it. For version 2.0 documents it parses the bytes a second time
 * to gather every page's objects into the stage. It then tidies embedded resources and the node
 * index, and hands the document to a new inner importer. That importer fills the diagram in a
 * fixed order: metadata, resources, stage properties, nodes (recursively), draw order, styles, and
 * finally line connections. Line connection has to run after node creation, because constraints
 * point at nodes by id. Most failures are passed to the options' warning handler so that one bad
 * part does not abort the whole import.
 */
package com.solmeno.transform.gon.v1;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.DisplayProperties;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.EmbeddedResources;
import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.PrintProperties;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;
import com.solmeno.transform.diagram.graphic.ChartGraphic;
import com.solmeno.transform.diagram.graphic.ChartStyle;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.library.LibraryManager;
import com.solmeno.transform.diagram.library.PathNotFoundException;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.gon.GonTransformer;
import com.solmeno.transform.gon.document.v1.Chart;
import com.solmeno.transform.gon.document.v1.ConstraintType;
import com.solmeno.transform.gon.document.v1.Constraints;
import com.solmeno.transform.gon.document.v1.EmbeddedResource;
import com.solmeno.transform.gon.document.v1.EndPositionConstraint;
import com.solmeno.transform.gon.document.v1.Geometry;
import com.solmeno.transform.gon.document.v1.SolmenoDocument;
import com.solmeno.transform.gon.document.v1.Image;
import com.solmeno.transform.gon.document.v1.Line;
import com.solmeno.transform.gon.document.v1.LinkRegion;
import com.solmeno.transform.gon.document.v1.Node;
import com.solmeno.transform.gon.document.v1.Shape;
import com.solmeno.transform.gon.document.v1.Stage;
import com.solmeno.transform.gon.document.v1.StartPositionConstraint;
import com.solmeno.transform.gon.document.v1.Svg;
import com.solmeno.transform.gon.document.v1.Text;
import com.solmeno.transform.gon.document.v2.IntermediateObject;
import com.solmeno.transform.gxml.v2.GxmlUtil;
import com.solmeno.transform.image.ImageHandlerException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporter;
import com.solmeno.transform.jaxb.JaxbJsonMarshaller;
import com.solmeno.transform.tools.DeepCopyUtil;
import com.solmeno.transform.tools.HtmlTextConverter;
import com.solmeno.transform.tools.OrderGenerator;
import com.solmeno.transform.util.mime.MimeType;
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GonImportTransformer extends GonTransformer implements VersionImporter<Object> {

  private final static Logger log = LoggerFactory.getLogger(GonImportTransformer.class);
  /**
   * One marshaller per transformer instance, reused by every stream import; version 2.0 documents
   * also build a separate IntermediateObject marshaller per call.
   */
  private final JaxbJsonMarshaller<SolmenoDocument> marshal = GonUtil.getMarshaller();

  @Override
  public Diagram importDiagram(Object input, TransformerOptions options) throws ImportException {
    // Only stream input is supported, so this overload throws UnsupportedOperationException on
    // every call.
    throw new UnsupportedOperationException("This is gon baby!");
  }  
  
  @Override
  public Diagram importDiagram(InputStream stream, TransformerOptions options) throws ImportException, ImportVersionException {
    SolmenoDocument document;
    try{
      // The input is buffered as bytes because a version 2.0 document has to be parsed twice: once
      // as a SolmenoDocument and once as an IntermediateObject.
      byte[] inputbytearray = IOUtils.toByteArray(stream);
      document = marshal.unmarshal(new ByteArrayInputStream(inputbytearray));
      // Any exception from reading, parsing or this version check, such as a document with no
      // version, leaves the block and is rethrown as ImportException.
      if(document.getVersion().equals("2.0")){
        // version 2.0 keeps its objects in pages; collect them all into the stage
        JaxbJsonMarshaller<IntermediateObject> marshalForIO = new JaxbJsonMarshaller<IntermediateObject>(IntermediateObject.class);
        IntermediateObject io = marshalForIO.unmarshal(new ByteArrayInputStream(inputbytearray));
        // Replaces the stage's object list with the objects of all pages in page order, so later
        // steps only ever walk stage.getObjects().
        document.getStage().setObjects(io.getPages()
                .stream()
                .map(p -> p.getScene().getObjects())
                .flatMap(Collection::stream)
                .collect(Collectors.toList()));
      }
    }catch (Exception e) {
      throw new ImportException(e);
    }
    // Runs before conversion so that populateEmbeddedResources copies the sanitized index and
    // resource list.
    GonUtil.initAndSanitizeEmbeddedResources(document.getEmbeddedResources());
    // The node index is recomputed from the stage before the import, and the stored value is
    // overwritten.
    document.getStage().setNodeIndex(GonUtil.getCorrectNodeIndex(document.getStage()));
    // A new inner importer per call keeps the options, the collected lines and the order generator
    // apart between imports.
    ThreadSafeImporter importer = new ThreadSafeImporter();
    return importer.importDiagram(document, options);
  }
  
  /**
   * Holds the state of one import. Nodes are converted recursively; line nodes and draw-order
   * suggestions are collected along the way and settled once every node exists.
   */
  private class ThreadSafeImporter {
    /**
     * Set at the start of importDiagram; every helper reads the warning handler and image handler
     * from here.
     */
    private TransformerOptions options;
    /**
     * Source nodes whose graphic became a LineGraphic, added in populateGraphicNode and processed
     * by connectLines after all nodes are in the diagram.
     */
    private List<Node> lines = new ArrayList<Node>();
    /**
     * Collects an order suggestion per graphic node while nodes are created; assignOrder resolves
     * them only after the whole tree has been built.
     */
    private OrderGenerator orderGenerator = new OrderGenerator();

    public Diagram importDiagram(SolmenoDocument document, TransformerOptions options) {
      this.options = options;
      Diagram diagram = new Diagram();   
      // Each section is wrapped on its own, so a RuntimeException in one is reported through the
      // warning handler and the later sections still run.
      try{
        diagram.getProperties().getMetadata().putAll(document.getMetadata());
      }catch(RuntimeException e){
        options.getWarningHandler().handleException(e);
      }
      try {
        populateEmbeddedResources(document, diagram);
      } catch (RuntimeException e) {
        options.getWarningHandler().handleException(e);
      }
      try {
        populateProperties(document, diagram);
      } catch (RuntimeException e) {
        options.getWarningHandler().handleException(e);
      }
      // Not wrapped here, because populateNodes catches failures per top-level node itself.
      populateNodes(document, diagram);
      // Must come after populateNodes, since every graphic node's suggestion has to be registered
      // before orders are assigned.
      orderGenerator.assignOrder();
      try {
        populateStyles(document, diagram);
      } catch (RuntimeException re) {
        options.getWarningHandler().handleException(re);
      }
      // Connections run last, so a constraint can refer to any node, including one that appears
      // later in the stage. Each line's failure is reported on its own.
      for (Node node : lines) {
        try {
          connectLines(node, diagram);
        } catch (RuntimeException e) {
          options.getWarningHandler().handleException(e);
        }
      }
      return diagram;
    }
    
    /**
     * Looks up the converted line by the source node's id. It links the line's start and end to
     * the graphic nodes named by the constraints, and warns for each id that matches no node.
     */
    private void connectLines(Node node, Diagram diagram) {
      if (node.getConstraints() != null) {
        GraphicNode lineNode = diagram.getGraphicNodeById(node.getId());
        LineGraphic line = null;
        // A non-line graphic under this id gets an unsupported-node warning, and the node is left
        // unconnected.
        if(lineNode.getGraphic() instanceof LineGraphic) {
          line = (LineGraphic)lineNode.getGraphic();
        }
        else {
          options.getWarningHandler().warn(new ImportNodeUnsupportedWarning(lineNode.getGraphic(), getDisplayName()));
          return;
        }

        StartPositionConstraint startConstraint = node.getConstraints().getStartConstraint();
        // A missing start or end constraint just leaves that end free. Each end is resolved on its
        // own, so one bad id does not stop the other end.
        if (startConstraint != null) {
          GraphicNode graphicNode = diagram.getGraphicNodeById(startConstraint.getNodeId());
          if (graphicNode != null) {
            line.setStartConnectionNode(graphicNode);
          } else {
            options.getWarningHandler().warn(
                new ImportValueUnsupportedWarning("start constraint node id", "StartPoisitionConstraint::getNodeId",
                    startConstraint.getNodeId(), getDisplayName()));
          }
        }

        EndPositionConstraint endConstraint = node.getConstraints().getEndConstraint();
        if (endConstraint != null) {
          GraphicNode graphicNode = diagram.getGraphicNodeById(endConstraint.getNodeId());
          if (graphicNode != null) {
            line.setEndConnectionNode(graphicNode);
          } else {
            options.getWarningHandler().warn(
                new ImportValueUnsupportedWarning("end constraint node id", "EndPoisitionConstraint::getNodeId",
                    endConstraint.getNodeId(), getDisplayName()));
          }
        }
      }
    }
    
    /**
     * Copies each document resource into an EmbeddedGraphic and adds it straight to the diagram's
     * resources, keeping the document's index.
     */
    private void populateEmbeddedResources(SolmenoDocument document, Diagram diagram) {
      EmbeddedResources embeddedResources = diagram.getEmbeddedResources();
      embeddedResources.setIndex(document.getEmbeddedResources().getIndex());
      for (EmbeddedResource gonResource : document.getEmbeddedResources().getResources()) {
        EmbeddedGraphic graphic = new EmbeddedGraphic();
        graphic.setData(gonResource.getData());
        graphic.setId(gonResource.getId());
        graphic.setMimeType(MimeType.get(gonResource.getMimeType()));
        // The box spans from (x, y) to (x + width, y + height) in pixels; for example x=5, y=10,
        // width=20, height=30 gives corners (5,10) and (25,40).
        graphic.setBoundingBox(new BoundingBox(new Point(gonResource.getX(), gonResource.getY(), Unit.pixel), 
            new Point(gonResource.getX() + gonResource.getWidth(), gonResource.getY() + gonResource.getHeight(), Unit.pixel)));
        
        // set crop image to true
        graphic.setCropImage(true);
        
        // A null stencil is skipped, so the graphic keeps whatever stencil it had by default.
        String stencil = gonResource.getStencil();
        if(stencil != null) {
          graphic.setStencil(stencil);
        }

        // import sourceType and source
        graphic.setSourceType(gonResource.getSourceType());
        graphic.setSource(gonResource.getSource());
        
        embeddedResources.addResourceDirectly(graphic);
      }
    }
    
    /**
     * Copies stage size, display and print flags and layers into the diagram properties. An absent
     * maximum stage size falls back to 5000 in each dimension.
     */
    private void populateProperties(SolmenoDocument document, Diagram diagram){      
      Stage stage = document.getStage();

      // set stage to default (max) if necessary
      int maxWidth = (stage.getMaxWidth() == null) ? 5000 : stage.getMaxWidth();
      int maxHeight = (stage.getMaxHeight() == null) ? 5000 : stage.getMaxHeight();
      Point canvasSize = new Point(maxWidth, maxHeight, GonUtil.DEFAULT_POSITION_UNIT);
      diagram.setCanvasSize(canvasSize);

      // The drawing size is the stage's width and height, separate from the canvas size set above.
      Point drawingSize = new Point(document.getStage().getWidth(), document.getStage().getHeight(), GonUtil.DEFAULT_POSITION_UNIT);
      diagram.setDrawingSize(drawingSize);
      
      DisplayProperties display = diagram.getProperties().getDisplayProperties();
      display.setSnapToGrid(stage.isSnapToGrid());
      display.setGridLines(stage.isGridOn());
      display.setBorder(stage.isExportBorder());
      display.setPageBreaks(stage.isPageBreaksOn());
      display.setGuides(stage.isDrawingGuidesOn());
      // An unparsable background color produces warnings and becomes black (see stringToColor).
      display.setBackgroundColor(stringToColor(stage.getBackground(), "document.getStage().getBackground()", "background color"));

      PrintProperties print = diagram.getProperties().getPrintProperties();
      print.setGrid(stage.isPrintGridOn());
      print.setPaperType(stage.getPrintPaper());
      print.setPortrait(stage.isPrintPortrait());
      print.setShrinkToFit(stage.isPrintShrinkToFit());
      // the layers the exporter writes are kept; each node keeps its layerId (createNode)
      for (com.solmeno.transform.gon.document.v1.Layer layer : stage.getLayers()) {
        // Layers are keyed by their guid, so a later layer with the same guid replaces an earlier
        // one.
        diagram.getLayers().put(layer.getGuid(), new com.solmeno.transform.Layer(layer.getGuid(), layer.getName(), layer.isVisible(), layer.getOrder(), layer.getNodeIndex()));
      }
      
    }
    
    /**
     * Converts only the stage's top-level objects; children are converted recursively inside
     * createNode. A node whose conversion throws is reported and left out of the diagram.
     */
    private void populateNodes(SolmenoDocument document, Diagram diagram){
      for (Node node : document.getStage().getObjects()) {
        try {
          com.solmeno.transform.diagram.scene.Node convertedNode = createNode(node);
          diagram.getNodes().add(convertedNode);
        } catch (RuntimeException e) {
          options.getWarningHandler().handleException(e);
        }
      }
    }
    
    /**
     * Style lists are taken from the stage as is and replace any styles already on the diagram.
     */
    private void populateStyles(SolmenoDocument document, Diagram diagram){
      diagram.setShapeStyles(document.getStage().getShapeStyles());
      diagram.setLineStyles(document.getStage().getLineStyles());
      diagram.setTextStyles(document.getStage().getTextStyles());
    }

    /**
     * Builds a GroupNode for the basic group uid, and otherwise a GraphicNode. It then converts
     * the children against the new node's bounding-box minimum and attaches them.
     */
    protected com.solmeno.transform.diagram.scene.Node createNode(Node node) {
      com.solmeno.transform.diagram.scene.Node localNode;
      BoundingBox boundingBox = new BoundingBox();
      boolean missingMultipartShape = false;

      if ("com.solmeno.shape.basic.basic_v1.default.group".equals(node.getUid())) {
        localNode = new GroupNode();
        localNode.setId(node.getId());
        // Group geometry is not a graphic. The group is placed at its center with the node's
        // rotation.
        localNode.getTransform().setRotation(new UnitValue(node.getRotation(), GonUtil.DEFAULT_ROTATION_UNIT));

        // For example x=10, y=20, width=100, height=50 gives a center position of (60, 45).
        localNode.getTransform().getPosition()
                .setX(new UnitValue(node.getX() + node.getWidth() / 2, GonUtil.DEFAULT_POSITION_UNIT));
        localNode.getTransform().getPosition()
                .setY(new UnitValue(node.getY() + node.getHeight() / 2, GonUtil.DEFAULT_POSITION_UNIT));

        // the group's bounding box is centered on its transform
        boundingBox.setMin(new Point(-node.getWidth() / 2, -node.getHeight() / 2, GonUtil.DEFAULT_POSITION_UNIT));
      } else {
        // Older table nodes are first rewritten to the table v3 form, whose library createGraphic
        // accepts without a lookup.
        if (GonUtil.isNodeOlderTableVersion(node)) {
          node = GonUtil.convertTableNodeToTableV3(node);
        }
        GraphicNode graphicNode = createGraphicNode(node);
        localNode = graphicNode;
        boundingBox = localNode.getBoundingBox();
        // True only when the shape was unknown (createGraphic returned a MissingGraphic) and the
        // node had no geometry of its own.
        missingMultipartShape = (graphicNode.getGraphic() != null) &&
              (graphicNode.getGraphic() instanceof MissingGraphic) &&
              (node.getGraphic() == null);
      }

      localNode.setLayerId(node.getLayerId());

      // Children of such a missing shape are dropped. All other children are converted and offset
      // by this node's bounding-box minimum.
      if (!missingMultipartShape && node.getChildren() != null) {
        for (Node child : node.getChildren()) {
          com.solmeno.transform.diagram.scene.Node childNode = createNode(child, boundingBox.getMin());
          if (childNode != null) {
            localNode.getChildren().add(childNode);
          }
        }
      }

      return localNode;
    }

    /**
     * Converts a child, then composes a transform holding the parent's box minimum with the
     * child's transform and writes the result back into it. This places the child relative to its
     * parent's origin rather than its top-left corner.
     */
    protected com.solmeno.transform.diagram.scene.Node createNode(Node node, Point localOffset) {
      com.solmeno.transform.diagram.scene.Node diagramNode = createNode(node);
      
      // Warnings raised while composing are tied to this child node; a failure is reported, and
      // the child is still returned.
      options.getWarningHandler().pushAffectedNode(diagramNode);
      try{
      	Transform transform = new Transform();
      	transform.setPosition(localOffset);
      	transform.dot(diagramNode.getTransform(), diagramNode.getTransform());
      }catch(RuntimeException e){
        options.getWarningHandler().handleException(e);
      }
      options.getWarningHandler().popAffectedNode();
      
      return diagramNode;
    }

    /**
     * Converts a node to a GraphicNode. Warnings raised inside are attributed to it while it is on
     * the handler's stack, which is popped in every case.
     */
    protected GraphicNode createGraphicNode(Node node) {
      GraphicNode graphicNode = new GraphicNode();

      options.getWarningHandler().pushAffectedNode(graphicNode);
      try {
        populateGraphicNode(graphicNode, node);
      } catch (Warning warning) {
        options.getWarningHandler().warn(warning);
      } finally {
        options.getWarningHandler().popAffectedNode();
      }

      return graphicNode;
    }
    
    /**
     * Sets the node's graphic, then its constraints, transform, order, id and name, lock flags and
     * link regions. Position handling differs for lines and all other graphics.
     */
    protected void populateGraphicNode(GraphicNode graphicNode, Node node) throws Warning {
      Graphic graphic = createGraphic(node);
      graphicNode.setGraphic( graphic );

      Point position = new Point(node.getX(), node.getY(), GonUtil.DEFAULT_POSITION_UNIT);
      UnitValue rotation = new UnitValue(node.getRotation(), GonUtil.DEFAULT_ROTATION_UNIT);
      Point scale = new Point(1.0, 1.0, GxmlUtil.DEFAULT_SCALE_UNIT);

      Constraints nodeConstraints = node.getConstraints();
      // Each constraint type is deep-copied into the diagram's constraint type class rather than
      // shared.
      if ((nodeConstraints != null) && (nodeConstraints.getConstraintTypes() != null) && !nodeConstraints.getConstraintTypes().isEmpty()){
          for (ConstraintType type : nodeConstraints.getConstraintTypes()){
              com.solmeno.transform.diagram.scene.constraint.ConstraintType mappedConstraint = DeepCopyUtil.deepCopy(type, com.solmeno.transform.diagram.scene.constraint.ConstraintType.class);
              graphicNode.getConstraints().getConstraints().add(mappedConstraint);
          }
      }

      if( graphic instanceof LineGraphic ) {
        // Recorded so connectLines can attach this line to its constraint targets once every node
        // exists.
        lines.add(node);

        LineGraphic lineGraphic = (LineGraphic)graphic;
        // A line's bounding box is fitted to its path points instead of the node's width and
        // height.
        graphicNode.getBoundingBox().fit(lineGraphic.getPath());

        // The line origin is found by rotating around the node's center. The adjustment sits at
        // (x, y) plus half the size, and mapping the negated half size through it gives the
        // rotated origin; with rotation 0 this is (x, y) again.
        Transform lineAdjustment = new Transform();
        Point center = new Point(node.getWidth() / 2, node.getHeight() / 2, GonUtil.DEFAULT_POSITION_UNIT);
        
        lineAdjustment.setPosition(position.add(center));
        lineAdjustment.setRotation(rotation);
        
        position = lineAdjustment.transform(center.negate());
      } 
      else {
        Point boundingBox = new Point(node.getWidth(), node.getHeight(), GonUtil.DEFAULT_POSITION_UNIT);

        // The box is built from the node's width and height.
        graphicNode.getBoundingBox().setMinMax(boundingBox);
        // Subtracting the box minimum puts the box's minimum corner at the node's (x, y); with
        // x=10 and a minimum x of -50, the position x is 60.
        position = position.subtract(graphicNode.getBoundingBox().getMin());
      }

      graphicNode.getTransform().setPosition(position);
      graphicNode.getTransform().setScale(scale);
      graphicNode.getTransform().setRotation(rotation);

      // Only a suggestion; final orders are set by assignOrder once all nodes have been created.
      orderGenerator.suggestOrder(graphicNode, node.getOrder());

      String id = node.getId();
      graphicNode.setId( id );
      // The name copies the id; a null id becomes the text "null".
      String name = String.valueOf(id);
      graphicNode.setName(name);
      graphicNode.getTransform().setAspectRatioLocked(node.isLockAspectRatio());
      graphicNode.getTransform().setLocked(node.isLockShape());

      // remove style for group nodes
      if (node.getGraphic() == null) {
        Graphic nodeGraphic = graphicNode.getGraphic();
        if (nodeGraphic instanceof ShapeGraphic) {
          ShapeGraphic shapeGraphic = (ShapeGraphic) nodeGraphic;
          shapeGraphic.setStyle(null);
        }
      }
      
      // Each link region becomes a TextLink covering its min and max corners in position units,
      // pointing at the region's url.
      if(node.getLinkMap() != null){
          for(LinkRegion linkRegion : node.getLinkMap()){
              BoundingBox boundingBox = new BoundingBox(
                      new Point(linkRegion.getMinX(), linkRegion.getMinY(),GonUtil.DEFAULT_POSITION_UNIT),
                      new Point(linkRegion.getMaxX(), linkRegion.getMaxY(),GonUtil.DEFAULT_POSITION_UNIT));

              TextLink textLink = new TextLink(boundingBox, linkRegion.getUrl());
              graphicNode.getTextLinks().add(textLink);
          }
      }
    }

    /**
     * Picks a graphic from the node's uid and geometry. An unknown library and type pair gives a
     * MissingGraphic with a warning; otherwise the geometry subclass chooses the converter. A node
     * without geometry gets a plain ShapeGraphic.
     */
    protected Graphic createGraphic(Node node) {
      Graphic graphic;

      Geometry geometry = node.getGraphic();

      String type = node.getUid();
      String uidPrefix = "";
      String library = null;
      if (type != null) {
        // The library is the uid up to its last period, with "gshape" replaced by "glib"; for
        // example "a.gshape.b.box" gives library "a.glib.b". A uid without a period gives an empty
        // library.
        int lastPeriodIndex = node.getUid().lastIndexOf(".");
        if (lastPeriodIndex >= 0) {
          uidPrefix = type.substring(0, node.getUid().lastIndexOf("."));
        }

        library = uidPrefix.replaceAll("gshape", "glib");
      }

      // A null uid skips the library check entirely. The table v3 library is accepted even when
      // the library manager does not report the graphic.
      if ((type != null) && !LibraryManager.getInstance().hasGraphic(library, type) && !library.equals("com.solmeno.shape.table.table_v3.default")){
        // if the shape isnt known to us, instead of returning a shape graphic, lets return a missing shape
        options.getWarningHandler().warn(
            new PathNotFoundWarning("Shape unknown.", new PathNotFoundException(library, type, 1)));
        graphic = new MissingGraphic(type);
      }
      else {
        if (geometry != null) {
          log.debug("geometry={}", geometry.getClass().getName());
          if (geometry instanceof Shape) {
            graphic = createGraphic((Shape) geometry);
          } else if (geometry instanceof Line) {
            graphic = createGraphic((Line) geometry);
          } else if (geometry instanceof Text) {
            graphic = createGraphic((Text) geometry);
          } else if (geometry instanceof Image) {
            graphic = createGraphic((Image) geometry);
          } else if (geometry instanceof Svg) {
            graphic = createGraphic((Svg) geometry);
          } else if (geometry instanceof Chart) {
            graphic = createGraphic((Chart) geometry);
          } else {
            options.getWarningHandler().warn(new ImportNodeUnsupportedWarning(geometry, getDisplayName()));
            graphic = new MissingGraphic(node.getUid());
          }
          // A converter may return null (text that failed to convert), and that also becomes a
          // MissingGraphic for the node's uid.
          if (graphic == null) {
            // text conversion failures yield no graphic
            graphic = new MissingGraphic(node.getUid());
          }
          // Shape geometry also records its tid as the graphic's shape property.
          if (geometry instanceof Shape) {
            Shape shape = (Shape) geometry;
            graphic.getProperties().setShape(shape.getTid());
          }
        } else {
          ShapeGraphic shapeGraphic = new ShapeGraphic();
          graphic = shapeGraphic;

          // without its own geometry, take the style from the first child shape
          if (node.getChildren() != null && node.getChildren().size() > 1) {
            if (node.getChildren().get(0).getGraphic() instanceof Shape) {
              Shape shape = (Shape) node.getChildren().get(0).getGraphic();
              populateShapeGraphicStyle(shapeGraphic.getStyle(), shape);
            }
          }
        }

        log.debug("library={} type={}", library, node.getUid());

        // svg graphics take their type from the embedded resource id, so don't set library/type for them
        if (!(geometry instanceof Svg)) {
          graphic.getProperties().setLibrary(library);
          graphic.getProperties().setType(type);
        }
        log.debug("graphic={}", graphic.getClass().getName());
      }
      return graphic;
    }

    /**
     * Svg geometry becomes a ShapeGraphic whose type is the embedded resource id. Only stroke and
     * drop shadow carry over, and gradient is forced off.
     */
    protected Graphic createGraphic(Svg svg) {
      ShapeGraphic graphic = new ShapeGraphic();

      graphic.getProperties().setType(svg.getEmbeddedResourceId());

      // gradient is ignored for SVG import
      ShapeStyle shapeStyle = graphic.getStyle();
      Color lineColor = stringToColor(svg.getStrokeColor(), "Shape::getStrokeColor()", "line color");

      shapeStyle.setDropShadowOffset(new Point(svg.getDropShadowOffsetX(), svg.getDropShadowOffsetY(), GonUtil.DEFAULT_POSITION_UNIT));
      shapeStyle.setDropShadow(svg.isDropShadow());
      shapeStyle.setGradient(false);
      shapeStyle.getLineStyle().setWidth(new UnitValue(svg.getStrokeWidth(), GonUtil.DEFAULT_POSITION_UNIT));
      shapeStyle.getLineStyle().setColor(lineColor);

      return graphic;
    }

    /**
     * Image geometry becomes an ImageGraphic with drop shadow settings and gradient off. The image
     * handler fills its data from the url.
     */
    protected Graphic createGraphic(Image image) {
      ImageGraphic graphic = new ImageGraphic();

      // gradient is ignored for image import
      ShapeStyle shapeStyle = graphic.getStyle();

      shapeStyle.setDropShadowOffset(new Point(image.getDropShadowOffsetX(), image.getDropShadowOffsetY(), Unit.pixel));
      shapeStyle.setDropShadow(image.isDropShadow());
      shapeStyle.setDropShadowOffset(new Point(image.getDropShadowOffsetX(), image.getDropShadowOffsetY(), GonUtil.DEFAULT_POSITION_UNIT));
      shapeStyle.setGradient(false);

      // When the handler fails, a warning is raised and the graphic is still returned.
      try {
        options.getImageHandler().populateImageData(graphic.getImageData(), image.getUrl(), options);
      } catch (ImageHandlerException e) {
        options.getWarningHandler().warn(new ActionFailedWarning("Image data is malformed.", e));
      }

      return graphic;
    }

    /**
     * Copies opacity, stroke, font settings and chart data into a ChartGraphic.
     */
    protected Graphic createGraphic(Chart chart) {
      ChartGraphic graphic = new ChartGraphic();
      ShapeStyle style = graphic.getStyle();

      style.setOpacity(new UnitValue(chart.getOpacity().floatValue(), GonUtil.DEFAULT_SCALE_UNIT));

      LineStyle lineStyle = style.getLineStyle();
      Color lineColor = stringToColor(chart.getStrokeColor(), "Chart::getStrokeColor()", "line color");

      lineStyle.setColor(lineColor);
      lineStyle.setWidth(new UnitValue(chart.getStrokeWidth(), GonUtil.DEFAULT_POSITION_UNIT));
      // A zero stroke width also turns the line pattern off, so no outline is drawn.
      if(chart.getStrokeWidth() == 0){
        lineStyle.setPattern(LineStyle.Pattern.none);
      }

      ChartStyle chartStyle = style.getChartStyle();
      chartStyle.setFontSize(chart.getFontSize());
      chartStyle.setFontStyle(chart.getFontStyle());
      chartStyle.setFontFamily(chart.getFontFamily());

      Color fontColor = stringToColor(chart.getFontColor(), "Chart::getFontColor()", "chart font color");

      chartStyle.setFontColor(fontColor);

      graphic.setChartData(chart.getChartData());
      graphic.setTitle(chart.getTitle());
      graphic.setLabelVisible(chart.getLabelVisible());
      graphic.setLegendVisible(chart.getLegendVisible());

      return graphic;
    }

    protected ShapeGraphic createGraphic(Shape shape) {
      ShapeGraphic graphic = new ShapeGraphic();
      populateShapeGraphicStyle(graphic.getStyle(), shape);
      return graphic;
    }

    /**
     * Fills a ShapeStyle from a Shape; it is used both for shape geometry and when a group takes
     * its first child's style.
     */
    protected void populateShapeGraphicStyle(ShapeStyle shapeStyle, Shape shape) {
      //style
      shapeStyle.setOpacity(new UnitValue(shape.getOpacity().floatValue(), GonUtil.DEFAULT_SCALE_UNIT));
      shapeStyle.setGradient(shape.isGradient());

      Color foregroundColor;
      Color backgroundColor;

      UnitValue opacity;
      // A fill of "none" gives opacity 0 with a black foreground. Any other fill gives opacity 1
      // and the parsed color, which replaces the opacity set at the top.
      if (shape.getFillColor().equals("none")) {
        opacity = new UnitValue(0, Unit.ratio);
        foregroundColor = Color.black;
      } else {
        opacity = new UnitValue(1, Unit.ratio);
        foregroundColor = stringToColor(shape.getFillColor(), "Shape::getFillColor()", "fill color");
      }
      shapeStyle.setOpacity(opacity);
      shapeStyle.setForegroundColor(foregroundColor);

      // With a gradient the background is white, so the gradient runs from the fill color to
      // white; without one both colors match.
      backgroundColor = shapeStyle.isGradient() ? Color.white : foregroundColor;
      shapeStyle.setBackgroundColor(backgroundColor);

      Color lineColor = stringToColor(shape.getStrokeColor(), "Shape::getStrokeColor()", "line color");

      //line style
      LineStyle lineStyle = shapeStyle.getLineStyle();
      lineStyle.setColor(lineColor);
      lineStyle.setWidth(new UnitValue(shape.getStrokeWidth(), GonUtil.DEFAULT_POSITION_UNIT));
      // As with charts, a zero stroke width sets pattern none.
      if (shape.getStrokeWidth() == 0) {
        lineStyle.setPattern(LineStyle.Pattern.none);
      }

      //drop shadow
      shapeStyle.setDropShadow( shape.isDropShadow() );
      shapeStyle.setDropShadowOffset(new Point(shape.getDropShadowOffsetX(), shape.getDropShadowOffsetY(), GonUtil.DEFAULT_POSITION_UNIT));

      Integer state = shape.getState();
      shapeStyle.setState(state);
    }

    // creates the arrow graphic for a line end, or null when there is none
    protected Graphic createEndingGraphic(Integer id) {
      // The arrow id becomes the type name in the arrow styles library; for example id 3 gives
      // type "3".
      if (id != null) {
        ShapeGraphic graphic = new ShapeGraphic();
        graphic.getProperties().setLibrary("com.solmeno.shape.arrow_styles");
        graphic.getProperties().setType(id.toString());
        return graphic;
      }

      return null;
    }

    /**
     * Builds a LineGraphic from the control path, segment locks, corner radius, arrow ends and
     * stroke, fill and dash style.
     */
    protected Graphic createGraphic(Line line) {
      LineGraphic graphic = new LineGraphic();

      List<Point> path = graphic.getPath();
      for (List<Double> controlPoint : line.getControlPath()) {
        // Each control point must be an [x, y] pair. Others are skipped with a warning, so the
        // path can end up shorter than the source.
        if (controlPoint.size() != 2){
          //try to recover if there are issues with the line data
          options.getWarningHandler().warn(new ActionFailedWarning("Line path data is malformed.",
              new Exception("Array size was " + controlPoint.size() + " when 2 is required")));
          continue;
        }
        path.add(new Point(controlPoint.get(0), controlPoint.get(1), GonUtil.DEFAULT_POSITION_UNIT));
      }

      // Lock values are mapped to integers: a Boolean true gives 2 and false gives 1, an Integer
      // is kept, and a Double is truncated (2.7 gives 2). Any other value type is ignored.
      if (line.getLockSegments() != null) {
        for (Map.Entry<Integer, ?> entry : line.getLockSegments().entrySet()) {
          Object value = entry.getValue();
          if (value instanceof Boolean) {
            int convertedValue = ((Boolean) value) ? 2 : 1;
            graphic.setLockedSegment(entry.getKey(), convertedValue);
          } else if (value instanceof Integer) {
            graphic.setLockedSegment(entry.getKey(), (Integer) value);
          } else if (value instanceof Double) {
            graphic.setLockedSegment(entry.getKey(), ((Double) value).intValue());
          }
        }
      }

      // The radius defaults to 0 when absent, and arrow rotations stay null when absent.
      UnitValue cornerRadius = new UnitValue(0, GonUtil.DEFAULT_POSITION_UNIT);
      if (line.getCornerRadius() != null) {
        cornerRadius.setValue(line.getCornerRadius());
      }

      UnitValue startGraphicRotation = null;
      if (line.getStartArrowRotation() != null) {
        startGraphicRotation = new UnitValue(line.getStartArrowRotation(), GonUtil.DEFAULT_ROTATION_UNIT);
      }

      UnitValue endGraphicRotation = null;
      if (line.getEndArrowRotation() != null) {
        endGraphicRotation = new UnitValue(line.getEndArrowRotation(), GonUtil.DEFAULT_ROTATION_UNIT);
      }

      graphic.setOrthoganol(line.getOrthoganol());
      graphic.setCornerRadius(cornerRadius);
      LineGraphic.InterpolationType interpolationType;
      // A path with exactly two points always uses linear interpolation, whatever the document
      // says; this counts points after malformed ones were skipped.
      if (path.size() == 2) {
        interpolationType = LineGraphic.InterpolationType.linear;
      } else {
        interpolationType = line.getInterpolationType();
      }
      graphic.setInterpolationType(interpolationType);

      graphic.setStartGraphicRotation(startGraphicRotation);
      graphic.setEndGraphicRotation(endGraphicRotation);

      graphic.setStartGraphic(createEndingGraphic(line.getStartArrow()));
      graphic.setEndGraphic(createEndingGraphic(line.getEndArrow()));

      LineStyle lineStyle = graphic.getStyle();
      lineStyle.setWidth(new UnitValue(line.getStrokeWidth(), GonUtil.DEFAULT_POSITION_UNIT));

      String strokeColor = line.getStrokeColor();
      String fillColor = line.getFillColor();

      lineStyle.setColor(stringToColor(strokeColor, "setColor", "line stroke color"));
      // A null or "none" fill leaves the line without fill.
      if (fillColor == null || fillColor.equals("none")) {
        lineStyle.setFill(null);
      } else {
        lineStyle.setFill(stringToColor(fillColor, "setFill", "line fill color"));
      }

      LineStyle.IPattern pattern;
      // A non-empty dash style is looked up and falls back to solid with a warning if unknown.
      // Without one, a zero width gives pattern none and any other width gives solid.
      if(line.getDashStyle() != null && line.getDashStyle().length() > 0) {
        pattern = GonUtil.getPattern( line.getDashStyle() );
        if( pattern == null ) {
          options.getWarningHandler().warn(new ImportValueUnsupportedWarning("Dashed line type", "Line::getDashStyle", line.getDashStyle(), getDisplayName()));
          pattern = LineStyle.Pattern.solid;
        }
      }
      else if (lineStyle.getWidth().equals(new UnitValue(0, GonUtil.DEFAULT_POSITION_UNIT))) {
        pattern = LineStyle.Pattern.none;
      }
      else{
        pattern = LineStyle.Pattern.solid;
      }
      lineStyle.setPattern(pattern);

      return graphic;
    }

    /**
     * Converts the text's HTML into a TextGraphic, then applies alignment, overflow and padding
     * from the document. It returns null when conversion fails.
     */
    protected Graphic createGraphic(Text text) {
      TextGraphic textGraphic;
      try {
        //handle broken &nbsp character
        text.setHtml(HtmlTextConverter.fixNbsp(text.getHtml()));
        textGraphic = HtmlTextConverter.createTextGraphic(text.getHtml(), options.getWarningHandler());
      } catch (IOException e) {
        options.getWarningHandler().warn(new ActionFailedWarning("Could not convert text", e));
        // Returning null makes createGraphic(Node) substitute a MissingGraphic.
        return null;
      }

      TextStyle style = textGraphic.getStyle();

      VerticalAlignment verticalAlignment = text.getVerticalAlignment();
      VerticalPosition verticalPosition = text.getVerticalPosition();
      HorizontalOverflow horizontalOverflow = text.getOverflow();
      HorizontalPosition horizontalPosition = text.getHorizontalPosition();

      // like the padding below, absent values keep the style's defaults (exporters switch on them)
      if (verticalAlignment != null) style.setVerticalAlignment(verticalAlignment);
      if (verticalPosition != null) style.setVerticalPosition(verticalPosition);
      if (horizontalOverflow != null) style.setHorizontalOverflow(horizontalOverflow);
      if (horizontalPosition != null) style.setHorizontalPosition(horizontalPosition);

      // Padding values are in pixels, and each side is set only when present.
      if (text.getPaddingTop() != null)
        style.setTopMargin(new UnitValue(text.getPaddingTop(), Unit.pixel));
      if (text.getPaddingRight() != null)
        style.setRightMargin(new UnitValue(text.getPaddingRight(), Unit.pixel));
      if (text.getPaddingBottom() != null)
        style.setBottomMargin(new UnitValue(text.getPaddingBottom(), Unit.pixel));
      if (text.getPaddingLeft() != null)
        style.setLeftMargin(new UnitValue(text.getPaddingLeft(), Unit.pixel));

      if (text.getOuterPaddingTop() != null)
        style.setOuterTopMargin(new UnitValue(text.getOuterPaddingTop(), Unit.pixel));
      if (text.getOuterPaddingRight() != null)
        style.setOuterRightMargin(new UnitValue(text.getOuterPaddingRight(), Unit.pixel));
      if (text.getOuterPaddingBottom() != null)
        style.setOuterBottomMargin(new UnitValue(text.getOuterPaddingBottom(), Unit.pixel));
      if (text.getOuterPaddingLeft() != null)
        style.setOuterLeftMargin(new UnitValue(text.getOuterPaddingLeft(), Unit.pixel));

      return textGraphic;
    }
    
    /**
     * Parses a color string through TransformUtils. Any failure raises an unsupported-value
     * warning and a default-value warning and returns black, so callers always get a color.
     */
    protected Color stringToColor(String color, String attributeName, String attributeDesciption) {
      try {
        return TransformUtils.stringToColor(color);
      } catch (Exception e) {
        options.getWarningHandler().warn(new ImportValueUnsupportedWarning(attributeDesciption, attributeName, color, getDisplayName()));
        options.getWarningHandler().warn(new DefaultValueWarning(attributeDesciption, "black"));
        return Color.black;
      }
    }
  }
}
