package com.solmeno.transform.diagram;

import com.solmeno.transform.Layer;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.NodeList;
import com.solmeno.transform.tools.IdUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The diagram class is the in memory reference controlling the
 * structural interpretation of the diagram.  The diagram's structure
 * is exactly that of a scene graph.
 */
public class Diagram {

    /**
     * The default canvas is 5000 by 5000 pixels.
     */
    private static final double DEFAULT_WIDTH = 5000.0;
    private static final double DEFAULT_HEIGHT = 5000.0;

    private final GroupNode root;
    private final Map<String, Node> nodesById;
    private final Map<String, Node> nodesByName;
    private final Point canvasSize;
    private final DiagramProperties properties;

    /**
     * Create a new empty Diagram.
     */
    public Diagram() {
        root = new GroupNode();
        properties = new DiagramProperties();
        canvasSize = new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT, Unit.pixel);
        nodesById = new HashMap<>();
        nodesByName = new HashMap<>();
        shapeStyles = new HashMap();
        lineStyles = new HashMap();
        textStyles = new HashMap();
        // layers has no field initializer, so this is its only starting value.
        layers = new HashMap();

        // Runs after the lookup maps exist, so anything setDiagram does with this diagram finds
        // them created.
        root.setNoId();
        root.setDiagram(this);
    }

    /**
     * The real-world size of the canvas.
     */
    public Point getCanvasSize() {
        // Returns the live point. setCanvasSize copies into it, so holders of this reference see
        // later changes.
        return canvasSize;
    }

    public void setCanvasSize(final Point canvasSize) {
        this.canvasSize.setXY(canvasSize);
    }

    /**
     * Set the actual size of the drawing, typically (but not always)
     * less than the provided canvas size.
     *
     * @param drawingSize The drawing size; if null the
     * diagram class will interpret the actual drawing size as a function
     * of the nodes within this diagram.
     */
    public void setDrawingSize(Point drawingSize) {
        // Stored as given, not copied, so later changes to the passed point change the drawing
        // size. Passing null switches back to sizing from the nodes.
        this.drawingSize = drawingSize;
    }
    
    /**
     * Build the bounding box of the explicitly set drawing size.
     *
     * @return A bounding box from (0,0) to the drawing size clamped
     * to the canvas size.
     */
    private BoundingBox getInternalBoundingBox() {
        final Point zero = new Point(0.0, 0.0, Unit.pixel);
        // Each axis is held between 0 and the canvas. For example, a drawing size of (6000,300) on
        // the default canvas gives (5000,300).
        final Point clampedMax = drawingSize.clamp(zero, canvasSize);
        return new BoundingBox(zero, clampedMax);
    }

    /**
     * If the drawing size has been set: return that size,
     * otherwise calculate the drawing size inside the canvas.
     *
     * @return The size of drawing as a bounding-box.
     */
    public BoundingBox getBoundingBox() {
        if (drawingSize != null) {
            return getInternalBoundingBox();
        } else {
            // Built from the root group's extent. Only max is clamped into the canvas, in place,
            // so min may stay negative.
            final BoundingBox boundingBox = root.getGroupBoundingBox();
            boundingBox.getMax().clamp(new Point(0.0, 0.0, Unit.pixel), canvasSize, boundingBox.getMax());
            return boundingBox;
        }
    }

    /**
     * Return the diagramProperties object controlling presentation
     * properties of the diagram and serialization.
     *
     * @return The diagramProperties object contains important information
     * controlling scene representation.
     */
    public DiagramProperties getProperties() {
        return properties;
    }
    
    /**
     * The world transform transforms objects from local-shape space
     * to the coordinate system of the solmeno canvas.
     *
     * @return The transform from local-shape space to the solmeno cartesian system.
     */
    public Transform getWorldTransform() {
        return root.getTransform();
    }
    
    /** 
     * The set of root drawable objects in our scene.
     *
     * @return The drawable objects of a diagram.
     */
    public NodeList<Node> getNodes() {
        return root.getChildren();
    }

    /**
     * Return the node identified by the provided Id.
     *
     * @param id Id of the shape we wish to lookup.
     * @return The node if found, otherwise we get null.
     */
    public Node getNodeById(final String id) {
        return nodesById.get(id);
    }

    /**
     * Return the node identified by the provided name.
     *
     * @param name The name of the node we wish to recover.
     * @return The {@link Node} that has the provided name.
     */
    public Node getNodeByName(final String name) {
        return nodesByName.get(name);
    }

    /**
     * Find the graphic node in the graph.  This returns a Node that is also a Graphic node. This is used to find
     * nodes that have graphic representations in the diagram rather than just groups that need to be decomposed.
     *
     * @param id Id of the shape we wish to lookup.
     * @return The node if found, otherwise we get null.
     */
    public GraphicNode getGraphicNodeById(final String id) {
        final Node node = getNodeById(id);
        if (node instanceof GraphicNode) {
            return (GraphicNode)node;
        } else {
            return null;
        }
    }

    /**
     * Lookup a graphic node identified by the provided name
     *
     * @param name The name of the node we wish to recover.
     * @return The {@link Node} that has the provided name and is graphic.
     */
    public GraphicNode getGraphicNodeByName(final String name) {
        final Node node = getNodeByName(name);
        if (node instanceof GraphicNode) {
            return (GraphicNode)node;
        } else {
            return null;
        }
    }
    
    /**
     * Return a set of existing named nodes.
     *
     * @return A set of all names currently in use.
     */
    public Set<String> getExistingNodeNames() {
        // A key-set view of the live map, so removing a name from it also drops that lookup entry.
        return nodesByName.keySet();
    }

    /**
     * API use only.  External users should never modify this.
     *
     * Removes the specified Node from the named lookup if available.
     *
     * @param node removes this leaf from the node lookup hash maps.
     */
    public void removeNodeLookup(final Node node) {
        // Entries are removed by key, not by node, so an id or name now mapped to a different node
        // is removed as well.
        final String id = node.getId();
        if (id != null) {
            nodesById.remove(node.getId());
        }
        if (node.getName() != null) {
            nodesByName.remove(node.getName());
        }
    }

    /**
     * API use only.  External users should never modify this.
     *
     * Register the drawable element in the diagram lookup.  Adds the node to the lookup methods if (an)
     * attribute exist(s).
     *
     * @param node The node we will add to the lookup table so long as it has an identity.
     */
    public void addNodeLookup(final Node node) {
        final String id = node.getId();
        // A node without an id is indexed by neither id nor name, even if it has a name. A
        // repeated id or name replaces the earlier node.
        if (id != null) {
            nodesById.put(id, node);
            
            final String name = node.getName();
            if (name != null) {
                nodesByName.put(name, node);
            }
        }
    }

    /**
     * request a new unique UUID for this diagram
     *
     * @return A newly generated UUID.
     */
    public String generateUniqueId() {
        // Uniqueness rests on IdUtils. The result is not checked against ids already in nodesById.
        return IdUtils.getNewUUID();
    }

    //
    // ========================================================================
    // Properties
    // ========================================================================
    //

    private Point drawingSize = null;

    /**
     * Separate from the EmbeddedResources inside DiagramProperties. Nothing here links the two.
     */
    private final EmbeddedResources embeddedResources = new EmbeddedResources();

    public EmbeddedResources getEmbeddedResources() {
        return embeddedResources;
    }

    //
    // ========================================================================
    // Styles
    // ========================================================================
    //

    private Map shapeStyles = new HashMap();
    private Map lineStyles = new HashMap();
    private Map textStyles = new HashMap();

    /**
     * Raw maps. The setters replace the map objects rather than copying into them, and they accept
     * null.
     */
    public Map getShapeStyles() {
        return shapeStyles;
    }

    public void setShapeStyles(Map shapeStyles) {
        this.shapeStyles = shapeStyles;
    }

    public Map getLineStyles() {
        return lineStyles;
    }

    public void setLineStyles(Map lineStyles) {
        this.lineStyles = lineStyles;
    }

    public Map getTextStyles() {
        return textStyles;
    }

    public void setTextStyles(Map textStyles) {
        this.textStyles = textStyles;
    }

    private Map<String, Layer> layers;

    public Map<String, Layer> getLayers() {
        return layers;
    }

    /**
     * Replaces the map. A null is stored as given, and getLayers then returns null.
     */
    public void setLayers(final Map<String, Layer> layers) {
        this.layers = layers;
    }

    // To check whether conversion is Batch Converted GON
    private boolean batchConvertedGON = false;
    /**
     * False unless set. Nothing in this class reads it.
     */
    public boolean isBatchConvertedGON() {
        return batchConvertedGON;
    }
    public void setBatchConvertedGON(final boolean batchConvertedGON) {
        this.batchConvertedGON = batchConvertedGON;
    }
}
