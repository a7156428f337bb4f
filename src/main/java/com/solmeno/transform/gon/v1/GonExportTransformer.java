/*
 * Converts an in-memory Diagram into a SolmenoDocument and marshals it to an output stream. The
 * public exportDiagram creates a fresh ThreadSafeExporter for each call, and that exporter holds
 * all per-export state: the warning and image handlers, the map from source nodes to created
 * document nodes, and the lists of connected lines and constrained nodes. The exporter first fills
 * stage properties, layers, styles, embedded resources and metadata. It then converts each
 * top-level node recursively through createNode, populateNode and the createGraphic overloads. A
 * second pass resolves line connections and constraints from the collected lists, warnings become
 * document errors, and the finished document is marshaled.
 */
package com.solmeno.transform.gon.v1;

import com.solmeno.transform.Layer;
import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.DisplayProperties;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.EmbeddedResources;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.PrintProperties;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.ChartGraphic;
import com.solmeno.transform.diagram.graphic.ChartStyle;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.LinkGraphic;
import com.solmeno.transform.diagram.graphic.MissingGraphic;
import com.solmeno.transform.diagram.graphic.NullGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.graphic.TextStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.diagram.scene.constraint.ConstraintType;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.gon.GonTransformer;
import com.solmeno.transform.gon.document.v1.Chart;
import com.solmeno.transform.gon.document.v1.Constraints;
import com.solmeno.transform.gon.document.v1.EmbeddedResource;
import com.solmeno.transform.gon.document.v1.EndPositionConstraint;
import com.solmeno.transform.gon.document.v1.Geometry;
import com.solmeno.transform.gon.document.v1.SolmenoDocument;
import com.solmeno.transform.gon.document.v1.Image;
import com.solmeno.transform.gon.document.v1.Line;
import com.solmeno.transform.gon.document.v1.Link;
import com.solmeno.transform.gon.document.v1.LinkRegion;
import com.solmeno.transform.gon.document.v1.Shape;
import com.solmeno.transform.gon.document.v1.Stage;
import com.solmeno.transform.gon.document.v1.StartPositionConstraint;
import com.solmeno.transform.gon.document.v1.Svg;
import com.solmeno.transform.gon.document.v1.Text;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.image.ImageHandlerException;
import com.solmeno.transform.jaxb.Marshaller;
import com.solmeno.transform.tools.DeepCopyUtil;
import com.solmeno.transform.tools.HtmlTextConverter;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.tools.MissingGraphicGenerator;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;
import com.solmeno.transform.warnings.types.ExceptionRecoveryWarning;
import com.solmeno.transform.warnings.types.ExportNodeUnsupportedWarning;
import com.solmeno.transform.warnings.types.Warning;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Export Transformers handle converting the common {@link Diagram} format into a
 * specific format.
 */
public class GonExportTransformer extends GonTransformer implements ExportTransformer {

    /**
     * Static logger shared by every export; createError also logs each warning cause here when
     * logExceptions is set.
     */
    private final static Logger log = LoggerFactory.getLogger(GonExportTransformer.class);

    // Per-export state is kept on the ThreadSafeExporter, not on the transformer.
    private final Marshaller<SolmenoDocument> marshal = GonUtil.getMarshaller();

    /**
     * Inner class that allows exports to be processed in a thread-safe manner.
     */
    private class ThreadSafeExporter {

        ////// State OK as thread safe since it's in a local inner class.  Each export instance
        ////// has its own instance of the inner class. /////
        WarningHandler warnings;
        /**
         * Taken from the options; only the ImageGraphic overload of createGraphic uses it, to turn
         * image data into a URL.
         */
        ImageHandler imageHandler;
        /**
         * When true, createError appends the cause's stack frames to the exception text; read from
         * the writeStackTrace option, default false.
         */
        boolean writeStackTrace = false;
        /**
         * When true, createError logs every warning cause at error level; read from the
         * logExceptions option, default true.
         */
        boolean logExceptions = true;
        /**
         * Every node passed to createNode, top-level or child, is registered here with its
         * document node, so the second pass can look up connected and constrained nodes. Keys are
         * the source Node objects, so lookups rely on Node's equals and hashCode as HashMap does.
         */
        Map<Node, com.solmeno.transform.gon.document.v1.Node> nodeToSolmenoNode = new HashMap<>();
        /**
         * Filled by populateNode with line nodes that have a start or end connection node;
         * createLineConnections walks it after all nodes exist.
         */
        List<GraphicNode> lineNodesWithConnections = new ArrayList<>();
        /**
         * Filled by populateNode with graphic nodes that report constraints; addConstraints copies
         * their constraints after the traversal.
         */
        List<GraphicNode> nodesWithConstraints = new ArrayList<>();
        TransformerOptions options;  // not final, but assigned and not changed in exportDiagram

        /**
         * Joins the cause message and each stack frame, so the exception text reads like a printed
         * stack trace: message, then a new line with indented "at frame1", and so on.
         */
        private final static String WARNING_SEPARATOR = "\n    at ";

        /**
         * Runs the whole export for one diagram. Each setup step sits in its own try block, so a
         * RuntimeException in one step goes to the warning handler and the later steps still run.
         * A marshaling failure, by contrast, ends the export as an ExportException.
         */
        protected void exportDiagram(Diagram diagram, OutputStream output, TransformerOptions options) throws ExportException {
            log.debug("Exporting diagram to solmeno document");
            // Options are stored before any node is converted because createGraphic(ImageGraphic)
            // passes them to the image handler, and the batch check near the end reads them.
            this.options = options;
            warnings = options.getWarningHandler();
            imageHandler = options.getImageHandler();
            writeStackTrace = options.getProperty("writeStackTrace", false);
            logExceptions = options.getProperty("logExceptions", true);

            //Create the document root node.
            SolmenoDocument document = new SolmenoDocument();

            //Grab the stage from the document.
            Stage stage = document.getStage();

            try {
                populateStageProperties(stage, diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            try {
                populateLayers(stage, diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            try {
                populateDefaultStyles(stage, diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            try {
                populateEmbeddedResources(document, diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            try {
                populateMetadata(document, diagram);
            } catch (RuntimeException re) {
                warnings.handleException(re);
            }

            // Each top-level node is pushed as the affected node while it is converted, so
            // warnings raised during its conversion are filed under it. The pop sits after the
            // catch, so a node that throws does not stay on the warning handler's stack.
            for (Node node : diagram.getNodes()) {
                warnings.pushAffectedNode(node);
                try {
                    com.solmeno.transform.gon.document.v1.Node solmenoNode = createNode(node);
                    // createNode returns null for unsupported node types, and those nodes are left
                    // out of the stage.
                    if (solmenoNode != null) {
                        stage.getObjects().add(solmenoNode);
                    }
                } catch (RuntimeException e) {
                    warnings.handleException(e);
                }
                warnings.popAffectedNode();
            }

            // After all the objects are created, create correct node index
            stage.setNodeIndex(GonUtil.getCorrectNodeIndex(stage));

            // Line connections and constraints are resolved only after every top-level node has
            // been converted, because both look up connected or constrained nodes in
            // nodeToSolmenoNode, and a connected node may come later in the traversal than the line
            // that points at it.
            createLineConnections();
            // addConstraints can reuse a Constraints object that populateNode already attached to
            // a connected line, so copied constraint types end up beside the start and end
            // constraints set just before.
            addConstraints();

            // Runs after node conversion and both second passes because those steps record
            // warnings. It receives null rather than an empty list when nothing was recorded.
            document.setErrors(createErrors());

            // We set this flag indicating GON is batch converted.
            boolean batchConvertedGON = diagram.isBatchConvertedGON();
            // The flag is written only when both the diagram and the options' batch converter data
            // report a batch conversion; otherwise the document keeps its default.
            if (batchConvertedGON && this.options.getBatchConverterData().isBatchConversion()) {
                document.setBatchConvertedGON(true);
            }

            try {
                // Any exception from marshaling, checked or unchecked, is wrapped in
                // ExportException for the caller.
                marshal.marshal(document, output);
                log.info("Exported diagram to solmeno document");
            } catch (Exception e) {
                throw new ExportException(e);
            }
        }

        /**
         * Copies canvas size and display and print settings onto the stage. Width and height come
         * from the bounding box's max corner, not its dimensions, so a box from (10,10) to
         * (110,60) gives a 110 by 60 stage.
         */
        private void populateStageProperties(Stage stage, Diagram diagram) {

            Point dimensions = diagram.getBoundingBox().getMax();

            stage.setWidth(GonUtil.toInt(dimensions.getX()));
            stage.setHeight(GonUtil.toInt(dimensions.getY()));

            stage.setMaxWidth(GonUtil.toInt(diagram.getCanvasSize().getX()));
            stage.setMaxHeight(GonUtil.toInt(diagram.getCanvasSize().getY()));

            // autoFit is true only when the canvas is strictly larger than the diagram's max
            // corner on both axes. For example, an 800x600 canvas with a max corner of (800,400)
            // gives false because the x values are equal.
            boolean autoFit = diagram.getCanvasSize().getX().compareTo(dimensions.getX()) > 0
                    && diagram.getCanvasSize().getY().compareTo(dimensions.getY()) > 0;
            stage.setAutoFit(autoFit);

            DisplayProperties dp = diagram.getProperties().getDisplayProperties();
            PrintProperties pp = diagram.getProperties().getPrintProperties();

            // Colors are written as strings with a "#" prefix through
            // TransformUtils.colorToString, as elsewhere in this exporter.
            stage.setBackground(TransformUtils.colorToString(dp.getBackgroundColor(), "#"));
            stage.setDrawingGuidesOn(dp.isGuides());
            stage.setExportBorder(dp.isBorder());
            stage.setGridOn(dp.isGridLines());
            stage.setPageBreaksOn(dp.isPageBreaks());
            stage.setSnapToGrid(dp.isSnapToGrid());

            stage.setPrintGridOn(pp.hasGrid());
            stage.setPrintPaper(pp.getPaperType());
            stage.setPrintPortrait(pp.isPortrait());
            stage.setPrintShrinkToFit(pp.isShrinkToFit());
        }

        /**
         * Only the map's values are used, and they are sorted by descending order value: a layer
         * with order 3 is written before one with order 1, whatever the map's iteration order.
         */
        private void populateLayers(Stage stage, Diagram diagram) {

            diagram.getLayers().entrySet().stream()
                    .map(l -> l.getValue())
                    .sorted(Comparator.<Layer>comparingInt(Layer::getOrder).reversed())
                    .forEach(layer -> {
                        com.solmeno.transform.gon.document.v1.Layer gonLayer = new com.solmeno.transform.gon.document.v1.Layer();
                        gonLayer.setGuid(layer.getGuid());
                        gonLayer.setName(layer.getName());
                        gonLayer.setVisible(layer.isVisible());
                        gonLayer.setOrder(layer.getOrder());
                        gonLayer.setNodeIndex(layer.getNodeIndex());
                        stage.getLayers().add(gonLayer);
                    });
        }

        private void populateEmbeddedResources(SolmenoDocument document, Diagram diagram) {

            EmbeddedResources resources = diagram.getEmbeddedResources();
            document.getEmbeddedResources().setIndex(resources.getIndex());

            for (EmbeddedGraphic graphic : resources.getResources()) {
                EmbeddedResource resource = new EmbeddedResource();
                resource.setData(graphic.getData());
                resource.setId(graphic.getId());
                resource.setMimeType(graphic.getMimeType().getContentType());

                BoundingBox bb = graphic.getBoundingBox();
                resource.setX(bb.getMin().getX().getValue());
                resource.setY(bb.getMin().getY().getValue());
                resource.setWidth(bb.getDimensions().getX().getValue());
                resource.setHeight(bb.getDimensions().getY().getValue());
                resource.setSourceType(graphic.getSourceType());
                resource.setSource(graphic.getSource());

                // The resource is added to the list before its stencil is set. Because the same
                // object is then changed, the stencil still appears in the document. A null
                // stencil leaves the field untouched.
                document.getEmbeddedResources().getResources().add(resource);

                String stencil = graphic.getStencil();
                if (stencil != null) {
                    resource.setStencil(stencil);
                }
            }
        }

        /**
         * Copies every metadata entry into the document's map; a key already present in the
         * document is overwritten by the diagram's value.
         */
        private void populateMetadata(SolmenoDocument document, Diagram diagram) {
            document.getMetadata().putAll(diagram.getProperties().getMetadata());
        }

        /**
         * Default shape, line and text styles go to the stage exactly as the diagram returns them,
         * with no conversion in this method.
         */
        private void populateDefaultStyles(Stage stage, Diagram diagram) {

            stage.setShapeStyles(diagram.getShapeStyles());
            stage.setLineStyles(diagram.getLineStyles());
            stage.setTextStyles(diagram.getTextStyles());
        }

        /**
         * Second pass over the nodes recorded by populateNode. Each source constraint type is
         * copied into the document model's ConstraintType class with DeepCopyUtil. A Constraints
         * container is created only if the node has none yet, so these types sit alongside any
         * start or end constraint.
         */
        protected void addConstraints() {

            for (GraphicNode node : nodesWithConstraints) {
                com.solmeno.transform.gon.document.v1.Node solmenoNode = nodeToSolmenoNode.get(node);
                if (node.hasConstraints()) {
                    if (solmenoNode.getConstraints() == null) {
                        solmenoNode.setConstraints(new Constraints());
                    }

                    for (ConstraintType type : node.getConstraints().getConstraints()) {
                        com.solmeno.transform.gon.document.v1.ConstraintType mappedConstraint =
                                DeepCopyUtil.deepCopy(type,
                                        com.solmeno.transform.gon.document.v1.ConstraintType.class);
                        solmenoNode.getConstraints().getConstraintTypes().add(mappedConstraint);
                    }
                }
            }
        }

        /**
         * Second pass for connected lines. For each connected end, it stores the anchor as a ratio
         * within the connected node's bounding box, together with the connected node's document
         * id. An explicit start or end constraint on the line node takes precedence; otherwise the
         * ratio is computed from the line's connection point.
         */
        protected void createLineConnections() {

            for (GraphicNode node : lineNodesWithConnections) {
                if (node.getGraphic() instanceof LineGraphic) {
                    com.solmeno.transform.gon.document.v1.Node solmenoNode = nodeToSolmenoNode.get(node);
                    LineGraphic lineGraphic = (LineGraphic) node.getGraphic();
                    // populateNode created this Constraints object when it recorded the line, so
                    // start and end constraints are set on that same instance.
                    Constraints constraints = solmenoNode.getConstraints();

                    // Add the start constraint
                    if (lineGraphic.hasStartConnectionNode()) {
                        GraphicNode connectedNode = lineGraphic.getStartConnectionNode();

                        StartPositionConstraint constraint = new StartPositionConstraint();
                        com.solmeno.transform.diagram.scene.constraint.StartPositionConstraint
                                nodeStartConstraint = node.getConstraints().getStartConstraint();

                        if (nodeStartConstraint != null) {
                            constraint.setPx(nodeStartConstraint.getPx());
                            constraint.setPy(nodeStartConstraint.getPy());
                        } else {

                            // Compute relative connection point
                            Point ratio = connectedNode.getWorldTransform()
                                    .changeCoordinateSystem(node.getWorldTransform(),
                                            lineGraphic.getStartConnection());
                            // The connection point is first moved from the line's coordinate
                            // system into the connected node's, then converted to a ratio by the
                            // connected node's bounding box.
                            ratio = connectedNode.getBoundingBox().convertToRatio(ratio);
                            constraint.setPx(GonUtil.toDouble(ratio.getX()));
                            constraint.setPy(GonUtil.toDouble(ratio.getY()));
                        }

                        com.solmeno.transform.gon.document.v1.Node connectedSolmenoNode = nodeToSolmenoNode.get(connectedNode);
                        // A connected node with no map entry was never converted. In that case the
                        // computed constraint is dropped and the problem goes to handleException,
                        // which does not stop the loop.
                        if (connectedSolmenoNode != null) {
                            constraint.setNodeId(connectedSolmenoNode.getId());
                            constraints.setStartConstraint(constraint);
                        } else {
                            warnings.handleException(new IllegalStateException("Line start is connected to a node that was not exported."));
                        }
                    }

                    // Add the end constraint
                    if (lineGraphic.hasEndConnectionNode()) {
                        // Mirrors the start case, using the end connection node, the end
                        // constraint and the end connection point.
                        GraphicNode connectedNode = lineGraphic.getEndConnectionNode();

                        EndPositionConstraint constraint = new EndPositionConstraint();
                        com.solmeno.transform.diagram.scene.constraint.EndPositionConstraint
                                nodeEndConstraint = node.getConstraints().getEndConstraint();

                        if (nodeEndConstraint != null) {
                            constraint.setPx(nodeEndConstraint.getPx());
                            constraint.setPy(nodeEndConstraint.getPy());
                        } else {

                            // Compute the relative connection point
                            Point ratio = connectedNode.getWorldTransform()
                                    .changeCoordinateSystem(node.getWorldTransform(),
                                            lineGraphic.getEndConnection());
                            ratio = connectedNode.getBoundingBox().convertToRatio(ratio);
                            constraint.setPx(GonUtil.toDouble(ratio.getX()));
                            constraint.setPy(GonUtil.toDouble(ratio.getY()));
                        }

                        com.solmeno.transform.gon.document.v1.Node connectedSolmenoNode = nodeToSolmenoNode.get(connectedNode);
                        if (connectedSolmenoNode != null) {
                            constraint.setNodeId(connectedSolmenoNode.getId());
                            constraints.setEndConstraint(constraint);
                        } else {
                            warnings.handleException(new IllegalStateException("Line end is connected to a node that was not exported."));
                        }
                    }
                }
            }
        }

        /**
         * Top-level entry point: a zero offset leaves the node's own position and bounding-box min
         * uncorrected by any parent.
         */
        protected com.solmeno.transform.gon.document.v1.Node createNode(Node node) {
            return createNode(node, new Point(0.0, 0.0, GonUtil.DEFAULT_POSITION_UNIT));
        }

        /**
         * Converts one node and, recursively, its children. x and y are the transform position
         * plus the node's bounding-box min, minus the parent's min passed in as offset. For
         * example, a parent min of (10,20) and a child at (30,40) with min (5,5) gives the child
         * (25,25).
         */
        protected com.solmeno.transform.gon.document.v1.Node createNode(Node node, Point offset) {

            //Create the new node.
            com.solmeno.transform.gon.document.v1.Node solmenoNode = new com.solmeno.transform.gon.document.v1.Node();

            //Get the dimensions of the node's bounding box.
            Point dimensions = node.getBoundingBox().getDimensions();

            Point localOffset = null;
            // For regular lines, ignore node offset.
            if (node instanceof GraphicNode && ((GraphicNode) node).getGraphic() instanceof LineGraphic) {
                // Line nodes use a zero local offset, so their position is just the transform
                // position minus the offset, and their children also receive a zero offset.
                localOffset = new Point(0.0, 0.0, GonUtil.DEFAULT_POSITION_UNIT);
            } else {
                localOffset = node.getBoundingBox().getMin();
            }

            //Shift the position of the element by it's internal offset
            Point position = node.getTransform().getPosition().add(localOffset).subtract(offset);

            // Text inside lines is positioned at zero; the text offset is applied regardless
            if (node instanceof GraphicNode && ((GraphicNode) node).getGraphic() instanceof TextGraphic) {
                if (node.getParent() instanceof GraphicNode && ((GraphicNode) node.getParent()).getGraphic() instanceof LineGraphic) {
                    // Text attached to a line drops the computed position entirely; only the
                    // style's text offset below is applied.
                    position = new Point(0.0, 0.0, GonUtil.DEFAULT_POSITION_UNIT);
                }
                TextGraphic textGraphic = (TextGraphic) ((GraphicNode) node).getGraphic();
                // Every text node gets its style's text offset added, whether or not its parent is
                // a line.
                position = position.add(textGraphic.getStyle().getTextOffset());
            }

            //Convert units into double values.
            double x = GonUtil.toDouble(position.getX());
            double y = GonUtil.toDouble(position.getY());
            double width = GonUtil.toDouble(dimensions.getX());
            double height = GonUtil.toDouble(dimensions.getY());
            double rotation = GonUtil.toDouble(node.getTransform().getRotation());

            //Compute the flip of both axis.
            boolean flipX = Math.abs(-1.0 - node.getTransform().getScale().getX().getValue()) < 0.05;
            // A scale within 0.05 of -1 counts as a flip on that axis, so -0.97 flips while -0.9
            // and 1.0 do not. The check uses the raw scale value.
            boolean flipY = Math.abs(-1.0 - node.getTransform().getScale().getY().getValue()) < 0.05;

            //Create a random identifier if one is not already present.
            String id;
            // Nodes without an id get a new UUID here for the document and for line constraints.
            // The source node keeps its null id, so createErrors labels its warnings separately.
            if (node.getId() == null) {
                id = IdUtils.getNewUUID();
            } else {
                id = node.getId();
            }

            //Compute various transformation attribtues.
            boolean lockAspectRatio = node.getTransform().isAspectRatioLocked() && GonUtil.canHaveLockedAspect(node);
            boolean locked = node.getTransform().isLocked();

            // Registered before the type check below, so a node found unsupported still has a map
            // entry even though null is returned for it.
            nodeToSolmenoNode.put(node, solmenoNode);

            //Populate the new node with all the transformed properties.
            solmenoNode.setId(id);
            solmenoNode.setX(x);
            solmenoNode.setY(y);
            solmenoNode.setRotation(rotation);
            solmenoNode.setWidth(width);
            solmenoNode.setHeight(height);
            solmenoNode.setLockAspectRatio(lockAspectRatio);
            solmenoNode.setLockShape(locked);
            solmenoNode.setFlipHorizontal(flipX);
            solmenoNode.setFlipVertical(flipY);
            solmenoNode.setLayerId(node.getLayerId());

            //Populate the graphic and other graphics specific elements of the node.
            if (node instanceof GraphicNode) {
                populateNode(solmenoNode, (GraphicNode) node);
            } else if (node instanceof GroupNode) {
                // Group nodes carry no graphic, only the fixed group uid; their children are
                // converted below like any other node's.
                solmenoNode.setUid("com.solmeno.shape.basic.basic_v1.default.group");
            } else {
                // An unsupported node type is reported and skipped together with all its children.
                warnings.warn(new ExportNodeUnsupportedWarning(node, getDisplayName()));
                return null;
            }

            //Convert each child and add it to the new node.
            for (Node childNode : node.getChildren()) {
                // Each child is converted in its own try block, so a failing child is reported and
                // its siblings are still exported. Children receive this node's local offset.
                try {
                    com.solmeno.transform.gon.document.v1.Node childSolmenoNode = createNode(childNode, localOffset);
                    if (childSolmenoNode != null) {
                        solmenoNode.getChildren().add(childSolmenoNode);
                    }
                } catch (RuntimeException exception) {
                    warnings.handleException(exception);
                }
            }

            //Return the populated solmeno node.
            return solmenoNode;

        }


        /**
         * Fills the graphic-dependent parts of a document node: geometry, uid, order and link
         * regions. It also records the node in the second-pass lists.
         */
        protected void populateNode(com.solmeno.transform.gon.document.v1.Node solmenoNode, GraphicNode node) {

            String uid;
            // Geometry is built first because the text uid rule below depends on its type. It is
            // null for a NullGraphic, an unsupported graphic type, or a shape without a template
            // id.
            Geometry geometry = createGraphic(node.getGraphic());

            //Determine the uid for the node. This is based on the graphic.
            if (node.getGraphic() instanceof MissingGraphic) {
                // A missing graphic is exported with the image uid, matching the Image that
                // createGraphic(MissingGraphic) returns.
                uid = "com.solmeno.shape.basic.basic_v1.default.image";
            } else if (node.getGraphic() instanceof ShapeGraphic && node.getGraphic().getProperties().isCustomGraphic()) {
                uid = "com.solmeno.shape.basic.basic_v1.default.svg";
            } else {
                uid = node.getGraphic().getProperties().getType();
            }

            solmenoNode.setUid(uid);

            if (node.hasConstraints()) {
                // Recorded for addConstraints whether or not geometry was produced.
                nodesWithConstraints.add(node);
            }

            if (geometry != null) {
                // Set text types.
                if (geometry instanceof Text) {
                    // Text hosted on a line is marked fluid.
                    if (node.getParent() instanceof GraphicNode && ((GraphicNode) node.getParent()).getGraphic() instanceof LineGraphic) {
                        ((Text) geometry).setType(Text.Type.fluid);
                    }
                    // Text whose parent is any graphic node is stored without its own uid. Only
                    // free-standing text gets the text uid, which replaces the uid chosen above.
                    if (node.getParent() instanceof GraphicNode) {
                        solmenoNode.setUid(null);  // Nodes do not have separate uids for text. (internal)
                    } else {
                        solmenoNode.setUid("com.solmeno.shape.basic.basic_v1.default.text");  // This node just has text (external)
                    }
                }

                // Add constraints.
                if (node.getGraphic() instanceof LineGraphic) {
                    LineGraphic lineGraphic = (LineGraphic) node.getGraphic();

                    // Only lines connected at one or both ends are recorded. They get an empty
                    // Constraints now so createLineConnections has a container to fill.
                    if (lineGraphic.hasStartConnectionNode() || lineGraphic.hasEndConnectionNode()) {
                        if (solmenoNode.getConstraints() == null) {
                            solmenoNode.setConstraints(new Constraints());
                        }
                        lineNodesWithConnections.add(node);
                    }
                }
            }

            //Add auto order support. Only include the order in the solmeno
            //document if one has been explicly set in the source diagram.
            Integer order = null;
            // An auto-ordered node leaves order null, so an order is written only when the source
            // set one explicitly.
            if (!node.isAutoOrder()) {
                order = node.getOrder();
            }

            solmenoNode.setGraphic(geometry);
            solmenoNode.setOrder(order);

            // Add any text links.
            if (node.getTextLinks().size() > 0) {
                // The link list is attached before it is filled. If building a region fails
                // part-way, the regions already added stay on the node and the failure is
                // reported.
                try {
                    List<LinkRegion> linkRegions = new ArrayList<>();
                    solmenoNode.setLinkMap(linkRegions);
                    for (TextLink textLink : node.getTextLinks()) {
                        LinkRegion linkRegion = new LinkRegion();
                        linkRegion.setUrl(textLink.getUrl());
                        linkRegion.setMinX(Math.round(GonUtil.toDouble(textLink.getBoundingBox().getMin().getX())));
                        linkRegion.setMinY(Math.round(GonUtil.toDouble(textLink.getBoundingBox().getMin().getY())));
                        linkRegion.setMaxX(Math.round(GonUtil.toDouble(textLink.getBoundingBox().getMax().getX())));
                        linkRegion.setMaxY(Math.round(GonUtil.toDouble(textLink.getBoundingBox().getMax().getY())));
                        linkRegions.add(linkRegion);
                    }
                } catch (RuntimeException rte) {
                    warnings.handleException(rte);
                }
            }
        }

        /**
         * Creates a solmeno geometry object based on the type of graphic.
         *
         * @param graphic input graphic
         * @return null if no graphic was create or if the graphic is a {@link NullGraphic}.
         */
        protected Geometry createGraphic(Graphic graphic) {

            // The custom-graphic check must come before the plain ShapeGraphic check, because a
            // custom shape is also a ShapeGraphic and would otherwise be exported as a template
            // shape.
            if (graphic instanceof ShapeGraphic && graphic.getProperties().isCustomGraphic()) {
                return createCustomGraphic((ShapeGraphic) graphic);
            } else if (graphic instanceof ShapeGraphic) {
                return createGraphic((ShapeGraphic) graphic);
            } else if (graphic instanceof LineGraphic) {
                return createGraphic((LineGraphic) graphic);
            } else if (graphic instanceof ImageGraphic) {
                return createGraphic((ImageGraphic) graphic);
            } else if (graphic instanceof TextGraphic) {
                return createGraphic((TextGraphic) graphic);
            } else if (graphic instanceof LinkGraphic) {
                return createGraphic((LinkGraphic) graphic);
            } else if (graphic instanceof ChartGraphic) {
                return createGraphic((ChartGraphic) graphic);
            } else if (graphic instanceof MissingGraphic) {
                return createGraphic((MissingGraphic) graphic);
            } else if (graphic instanceof NullGraphic) {
                // A NullGraphic yields no geometry and no warning; any graphic type not listed
                // here is warned about and also yields null.
                return null;
            } else {
                warnings.warn(new ExportNodeUnsupportedWarning(graphic, getDisplayName()));
                return null;
            }
        }

        /**
         * Builds an Image with stroke and drop-shadow settings from the style, and a URL from the
         * image handler.
         */
        protected Geometry createGraphic(ImageGraphic graphic) {

            Image image = new Image();
            ShapeStyle style = graphic.getStyle();
            LineStyle lineStyle = style.getLineStyle();

            String fileName = graphic.getFileName();
            double dropShadowOffsetX = GonUtil.toDouble(style.getDropShadowOffset().getX());
            double dropShadowOffsetY = GonUtil.toDouble(style.getDropShadowOffset().getY());
            boolean dropShadow = style.hasDropShadow();
            String strokeColor = TransformUtils.colorToString(lineStyle.getColor(), "#");

            double strokeWidth = GonUtil.toDouble(lineStyle.getWidth());

            String url = null;
            try {
                MimeType mimeType = graphic.getImageData().getMimeType();
                // If the handler throws ImageHandlerException, the image is still exported with a
                // null URL and a warning is recorded.
                url = imageHandler.createImageUrl(graphic, mimeType, options);
            } catch (ImageHandlerException e) {
                warnings.warn(new ActionFailedWarning("Could not generate a url to the image.", e));
            }

            image.setFileName(fileName);
            image.setUrl(url);
            image.setDropShadow(dropShadow);
            image.setDropShadowOffsetX(dropShadowOffsetX);
            image.setDropShadowOffsetY(dropShadowOffsetY);
            image.setStrokeColor(strokeColor);
            image.setStrokeWidth(strokeWidth);

            return image;
        }

        /**
         * A custom shape becomes an Svg whose embedded resource id is the graphic's type string.
         * It carries stroke and drop-shadow settings but no fill or opacity.
         */
        protected Geometry createCustomGraphic(ShapeGraphic shapeGraphic) {

            Svg shape = new Svg();
            shape.setEmbeddedResourceId(shapeGraphic.getProperties().getType());

            ShapeStyle style = shapeGraphic.getStyle();
            LineStyle lineStyle = style.getLineStyle();

            double dropShadowOffsetX = GonUtil.toDouble(style.getDropShadowOffset().getX());
            double dropShadowOffsetY = GonUtil.toDouble(style.getDropShadowOffset().getY());
            boolean dropShadow = style.hasDropShadow();
            String strokeColor = TransformUtils.colorToString(lineStyle.getColor(), "#");
            double strokeWidth = GonUtil.toDouble(lineStyle.getWidth());

            shape.setDropShadow(dropShadow);
            shape.setDropShadowOffsetX(dropShadowOffsetX);
            shape.setDropShadowOffsetY(dropShadowOffsetY);
            shape.setStrokeColor(strokeColor);
            shape.setStrokeWidth(strokeWidth);

            return shape;
        }

        /**
         * Builds a Shape from the template id and the style. With a null style an empty Shape is
         * returned; with a null template id the method returns null, so the node gets no geometry.
         */
        protected Geometry createGraphic(ShapeGraphic shapeGraphic) {

            //Create the new shape with the tid.
            Shape shape = new Shape();

            //Get the style from the graphic itself.
            ShapeStyle style = shapeGraphic.getStyle();
            if (style != null) {

                //Compute transformation values from the style.
                LineStyle lineStyle = style.getLineStyle();
                String tid = shapeGraphic.getProperties().getShape();
                if (tid == null) {
                    return null; // No shape template to export.
                }

                double dropShadowOffsetX = GonUtil.toDouble(style.getDropShadowOffset().getX());
                double dropShadowOffsetY = GonUtil.toDouble(style.getDropShadowOffset().getY());
                boolean gradient = style.isGradient();
                boolean dropShadow = style.hasDropShadow();
                // A missing line color is written as "none" instead of a color string.
                String strokeColor = (lineStyle.getColor() == null) ? "none" : TransformUtils.colorToString(lineStyle.getColor(), "#");
                double strokeWidth = GonUtil.toDouble(lineStyle.getWidth());
                Integer state = style.getState();
                String fillColor = "none";
                // Fill stays "none" when there is no foreground color or the opacity equals a zero
                // value in the default scale unit. Any other opacity, even a very small one, keeps
                // the fill color.
                if (style.getForegroundColor() != null && !style.getOpacity().equals(new UnitValue(0.0, GonUtil.DEFAULT_SCALE_UNIT))) {
                    fillColor = TransformUtils.colorToString(style.getForegroundColor(), "#");
                }
                String dashStyle = GonUtil.getDashStyle(style.getLineStyle().getPattern());
                // A none pattern forces the stroke width to zero whatever the style's width, while
                // the dash style is still derived from that pattern.
                if (style.getLineStyle().getPattern() == LineStyle.Pattern.none) {
                    strokeWidth = 0;
                }
                shape.setTid(tid);
                shape.setFillColor(fillColor);
                shape.setDashStyle(dashStyle);
                shape.setGradient(gradient);
                shape.setDropShadow(dropShadow);
                shape.setDropShadowOffsetX(dropShadowOffsetX);
                shape.setDropShadowOffsetY(dropShadowOffsetY);
                shape.setStrokeColor(strokeColor);
                shape.setStrokeWidth(strokeWidth);
                shape.setState(state);
                // Opacity is written as the raw value narrowed from double to float.
                shape.setOpacity((float) style.getOpacity().getValue());

            }

            return shape;
        }

        /**
         * Charts follow the shape stroke rules and add font, title, label, legend and data
         * settings. A null style yields an empty Chart.
         */
        protected Geometry createGraphic(ChartGraphic chartGraphic) {

            Chart chart = new Chart();
            ShapeStyle style = chartGraphic.getStyle();

            if (style != null) {
                LineStyle lineStyle = style.getLineStyle();
                String strokeColor = (lineStyle.getColor() == null) ? "none" : TransformUtils.colorToString(lineStyle.getColor(), "#");
                double strokeWidth = GonUtil.toDouble(lineStyle.getWidth());

                if (lineStyle.getPattern() == LineStyle.Pattern.none) {
                    strokeWidth = 0;
                }
                chart.setStrokeColor(strokeColor);
                chart.setStrokeWidth(strokeWidth);
                chart.setOpacity((float) style.getOpacity().getValue());

                ChartStyle chartStyle = style.getChartStyle();
                chart.setFontSize(chartStyle.getFontSize());
                chart.setFontStyle(chartStyle.getFontStyle());
                chart.setFontFamily(chartStyle.getFontFamily());

                String fontColor = TransformUtils.colorToString(chartStyle.getFontColor(), "#");
                chart.setFontColor(fontColor);
                chart.setChartData(chartGraphic.getChartData());
                chart.setTitle(chartGraphic.getTitle());
                chart.setLabelVisible(chartGraphic.getLabelVisible());
                chart.setLegendVisible(chartGraphic.getLegendVisible());

            }

            return chart;
        }

        /**
         * Converts a line's style, control path, arrows, corner radius, hop type and locked
         * segments into a Line.
         */
        protected Geometry createGraphic(LineGraphic lineGraphic) {

            Line line = new Line();
            LineStyle style = lineGraphic.getStyle();
            // Each path point becomes a two-element [x, y] list, so a three-point path gives
            // [[x0,y0],[x1,y1],[x2,y2]].
            List<List<Double>> controlPath = new ArrayList<List<Double>>(lineGraphic.getPath().size());
            Integer startArrow = null;
            Integer endArrow = null;
            Double startArrowRotation = (lineGraphic.getStartGraphicRotation() != null) ? GonUtil.toDouble(lineGraphic.getStartGraphicRotation()) : null;
            Double endArrowRotation = (lineGraphic.getEndGraphicRotation() != null) ? GonUtil.toDouble(lineGraphic.getEndGraphicRotation()) : null;

            String strokeColor = TransformUtils.colorToString(style.getColor(), "#");
            String fillColor = null;
            String  hopType = lineGraphic.getHopType();
            if (style.getFill() != null) {
                fillColor = TransformUtils.colorToString(style.getFill(), "#");
            }

            double strokeWidth = GonUtil.toDouble(style.getWidth());
            Double cornerRadius = null;
            LineGraphic.InterpolationType interpolationType = lineGraphic.getInterpolationType();
            boolean orthoganol = lineGraphic.isOrthoganol();
            if (lineGraphic.getCornerRadius() != null && !lineGraphic.getCornerRadius().equals(new UnitValue(0.0, Unit.pixel))) {
                cornerRadius = GonUtil.toDouble(lineGraphic.getCornerRadius());
            }

            for (Point point : lineGraphic.getPath()) {
                List<Double> pointData = new ArrayList<Double>(2);
                pointData.add(GonUtil.toDouble(point.getX()));
                pointData.add(GonUtil.toDouble(point.getY()));
                controlPath.add(pointData);
            }

            if (lineGraphic.getStartGraphic() != null) {
                try {
                    // Arrow types are stored as integers, so the arrow graphic's type string must
                    // parse as one. For example, "5" gives 5, while a non-numeric type leaves the
                    // arrow null and records a warning.
                    startArrow = Integer.parseInt(lineGraphic.getStartGraphic().getProperties().getType());
                } catch (Exception e) {
                    warnings.warn(new ActionFailedWarning("Could not generate start arrow type", e));
                }
            }

            if (lineGraphic.getEndGraphic() != null) {
                try {
                    endArrow = Integer.parseInt(lineGraphic.getEndGraphic().getProperties().getType());
                } catch (Exception e) {
                    warnings.warn(new ActionFailedWarning("Could not generate end arrow type", e));
                }
            }

            String dashStyle = GonUtil.getDashStyle(style.getPattern());

            if (style.getPattern() == LineStyle.Pattern.none) {
                strokeWidth = 0;
            }

            Map<Integer, Object> lockedSegments = new HashMap<Integer, Object>();
            // Indices run from 1 up to, but not including, the segment count, so index 0 is never
            // recorded. With a count of 4, indices 1, 2 and 3 are checked.
            for (int i = 1; i < lineGraphic.getSegmentCount(); i++) {
                if (lineGraphic.isLockedSegment(i)) {
                    lockedSegments.put(i, lineGraphic.getLockSegment(i));
                }
            }
            // An empty map is replaced by null, so no lock segments are set when none are locked.
            if (lockedSegments.size() == 0) {
                lockedSegments = null;
            }

            // Hop type is set only when present, so the Line keeps its own default otherwise.
            if (hopType != null) {
                line.setHopType(hopType);
            }
            line.setLockSegments(lockedSegments);
            line.setStartArrow(startArrow);
            line.setEndArrow(endArrow);
            line.setDashStyle(dashStyle);
            line.setStrokeColor(strokeColor);
            line.setStrokeWidth(strokeWidth);
            line.setFillColor(fillColor);
            line.setStartArrowRotation(startArrowRotation);
            line.setEndArrowRotation(endArrowRotation);
            line.setControlPath(controlPath);
            line.setCornerRadius(cornerRadius);
            line.setInterpolationType(interpolationType);
            line.setOrthoganol(orthoganol);

            return line;
        }

        /**
         * A missing graphic becomes an image whose URL is a data URL generated from the graphic,
         * drawn with a black stroke.
         */
        protected Geometry createGraphic(MissingGraphic graphic) {
            Image image = new Image();
            image.setUrl(MissingGraphicGenerator.generateImageDataUrl(graphic));
            image.setStrokeColor("#000000"); // Black
            return image;
        }

        protected Geometry createGraphic(LinkGraphic graphic) {

            Link link = new Link();
            link.setHref(graphic.getHref());
            link.setRenderIcon(graphic.getRenderIcon());

            return link;
        }

        private String toString(Point point) {
            return GonUtil.toDouble(point.getX()) + "," + GonUtil.toDouble(point.getY());
        }

        /**
         * Copies alignment, overflow, padding, cardinality placement and HTML content from the
         * text style and graphic.
         */
        protected Text createGraphic(TextGraphic textGraphic) {

            Text text = new Text();

            TextStyle style = textGraphic.getStyle();

            // Set the vertical Alignment
            text.setVerticalAlignment(style.getVerticalAlignment());
            text.setOverflow(style.getHorizontalOverflow());
            text.setVerticalPosition(style.getVerticalPosition());
            text.setHorizontalPosition(style.getHorizontalPosition());

            // Set the margin values
            text.setPaddingTop((int) style.getTopMargin().getValue());
            // Each margin value is cast to int, which truncates toward zero, so 4.9 becomes 4 and
            // -1.5 becomes -1.
            text.setPaddingRight((int) style.getRightMargin().getValue());
            text.setPaddingBottom((int) style.getBottomMargin().getValue());
            text.setPaddingLeft((int) style.getLeftMargin().getValue());
            text.setOuterPaddingTop((int) style.getOuterTopMargin().getValue());
            text.setOuterPaddingRight((int) style.getOuterRightMargin().getValue());
            text.setOuterPaddingBottom((int) style.getOuterBottomMargin().getValue());
            text.setOuterPaddingLeft((int) style.getOuterLeftMargin().getValue());

            // Cardinality
            text.setCardinalityType(style.getCardinalityType());
            Double lineTVValue = style.getLineTValue();
            // The line t and perpendicular values are set only when present, leaving the Text
            // defaults otherwise.
            if (lineTVValue != null) {
                text.setLineTValue(style.getLineTValue());
            }
            Double linePerpValue = style.getLinePerpValue();
            if (linePerpValue != null) {
                text.setLinePerpValue(style.getLinePerpValue());
            }
            // Raw HTML is passed through unchanged and flagged as raw. Otherwise HTML is generated
            // from the text graphic, and if generation throws IOException the text keeps no HTML
            // and a warning is recorded.
            if (textGraphic.hasRawHtml()) {
                text.setHtml(textGraphic.getRawHtml());
                text.setRawHtml(true);
            } else {
                try {
                    text.setHtml(HtmlTextConverter.createTextString(textGraphic));
                } catch (IOException e) {
                    warnings.warn(new ActionFailedWarning("Could not create text. Sadness yo!", e));
                }
            }

            return text;
        }

        /**
         * Turns one warning into a document Error tied to nodeId, which is null for global
         * warnings. The exception text is the cause's message, with stack frames appended when
         * writeStackTrace is set.
         */
        private com.solmeno.transform.gon.document.v1.Error createError(Warning warning, String nodeId) {

            com.solmeno.transform.gon.document.v1.Error warningLog = new com.solmeno.transform.gon.document.v1.Error();
            warningLog.setNodeId(nodeId);
            warningLog.setMessage(warning.getMessage());
            warningLog.setDetails(warning.getDetails());
            if (warning.getCause() != null) {
                if (writeStackTrace) {
                    String exceptionMessage = warning.getCause().getMessage() + WARNING_SEPARATOR +
                            StringUtils.join(warning.getCause().getStackTrace(), WARNING_SEPARATOR);
                    warningLog.setException(exceptionMessage);
                } else {
                    warningLog.setException(warning.getCause().getMessage());
                }
                if (logExceptions) {
                    log.error("There was an export error for the transformer " + getDisplayName() + ".", warning.getCause());
                }
            }

            // ExceptionRecoveryWarning and ActionFailedWarning are reported at exception level;
            // every other warning type at warning level.
            if (warning instanceof ExceptionRecoveryWarning || warning instanceof ActionFailedWarning) {
                warningLog.setLevel(com.solmeno.transform.gon.document.v1.Error.Level.exception);
            } else {
                warningLog.setLevel(com.solmeno.transform.gon.document.v1.Error.Level.warning);
            }

            return warningLog;
        }

        /**
         * Collects global warnings first, then per-node warnings grouped by node, and returns null
         * when the handler holds no warnings.
         */
        private List<com.solmeno.transform.gon.document.v1.Error> createErrors() {

            // Only create errors (and waste time) if we have warnings.
            List<com.solmeno.transform.gon.document.v1.Error> logs = null;
            if (warnings.getWarningCount() > 0) {
                logs = new ArrayList<>();
                int newId = 0;

                // Add the global warnings
                for (Warning warning : warnings.getGlobalWarnings()) {
                    logs.add(createError(warning, null));
                }

                // Add node specific warnings.
                for (Map.Entry<Node, List<Warning>> entry :
                        warnings.getElementWarnings().entrySet()) {

                    // Id-less nodes are labelled "@0", "@1" and so on in the map's iteration
                    // order. These labels differ from any UUID createNode assigned, because the
                    // source node's id stays null.
                    String nodeId;
                    if (entry.getKey().getId() != null) {
                        nodeId = entry.getKey().getId();
                    } else {
                        // Nodes without an id get a generated one, unique within this export.
                        nodeId = "@" + newId++;
                    }

                    // Add the errors.
                    for (Warning warning : entry.getValue()) {
                        logs.add(createError(warning, nodeId));
                    }
                }
            }

            return logs;
        }
    }

    /**
     * Creating a new exporter per call keeps all export state off this transformer instance, so
     * concurrent exports share only the logger and the marshaller.
     */
    @Override
    public void exportDiagram(Diagram diagram, OutputStream output, TransformerOptions options) throws ExportException {
        ThreadSafeExporter threadSafeExporter = new ThreadSafeExporter();
        threadSafeExporter.exportDiagram(diagram, output, options);
    }

}
