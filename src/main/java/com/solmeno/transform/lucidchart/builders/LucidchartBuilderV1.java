package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.Layer;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.tools.IdUtils;
import com.google.gson.JsonObject;
import com.mxgraph.view.mxStylesheet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MultiMapUtils;
import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Lucid groups into layers and Lucid blocks into diagram nodes.
 */
public class LucidchartBuilderV1 {

    private static final Logger LOG = LoggerFactory.getLogger(LucidchartBuilderV1.class);

    /**
     * This is the id used for the single top Layer of the page.
     */
    public static final String FIXED_PAGE_LAYER_ID = "fixed-page-layer-id";

    /**
     * Map <Group id, member ids>
     */
    private final MultiValuedMap<String, String> layerMembers =
            MultiMapUtils.newSetValuedHashMap();

    private final MasterNodeBuilder masterBuilder;

    private final mxStylesheet styleSheet = new mxStylesheet();

    public LucidchartBuilderV1(MasterNodeBuilder builder) {
        this.masterBuilder = builder;

    }

    /**
     * Builds a layer for each group, adds the fixed page layer and renumbers the layer orders.
     *
     * @param groups Lucid groups by id
     * @return layers by id
     */
    public Map<String, Layer> getLayers(JsonObject groups) {
        // Each group's layer is keyed by the new layer id, not by the Lucid group id.
        Map<String, Layer> layers = groups.keySet().stream()
                .map(groupId -> getLayer(groupId, groups.getAsJsonObject(groupId)))
                .collect(Collectors.toMap(k -> k.getLeft(), v -> v.getRight()));

        // Add the single fixed page layer.
        Layer pageLayer = new Layer(LucidchartBuilderV1.FIXED_PAGE_LAYER_ID, "Layer 0", true, 0, 0);
        // The page layer enters the ranking with order 0.
        layers.put(pageLayer.getGuid(), pageLayer);

        // Change order to the rank among all layer orders
        List<Integer> orders = layers.values().stream()
                .map(l -> l.getOrder())
                .sorted()
                .collect(Collectors.toList());
        // Orders become their index in the sorted list, e.g. 0, 5, 12 become 0, 1, 2. Equal orders
        // share the first index and leave a gap: 0, 5, 5, 9 become 0, 1, 1, 3.
        layers.values().stream().forEach(l -> {
            l.setOrder(orders.indexOf(l.getOrder()));
        });

        return layers;
    }

    /**
     * Member ids are recorded under the Lucid group id, while the layer itself gets a new id. A
     * Hidden value of 0 means visible.
     */
    private Pair<String, Layer> getLayer(String groupId, JsonObject layerJson) {
        String gonLayerId = IdUtils.getNewUUID();
        String name = layerJson.get("Name").getAsString();
        boolean visible = layerJson.get("Hidden").getAsInt() == 0;
        int order = layerJson.get("ZOrder").getAsInt();
        JsonObject membersJson = layerJson.getAsJsonObject("Members");
        membersJson.keySet().forEach(k -> this.layerMembers.put(groupId, k));
        return Pair.of(gonLayerId, new Layer(gonLayerId, name, visible, order,0));
    }

    /**
     * @param diagram       diagram the nodes are added to
     * @param lucidBlocks   Lucid JsonDiagram format node map
     * @param lucidVersion  Lucid format version
     * @return the given diagram
     */
    public Diagram buildNodes(Diagram diagram, JsonObject lucidBlocks, int lucidVersion) {
        // Each block becomes one node, in the key order of the JSON object.
        lucidBlocks.keySet().stream().forEach(k -> {
            List<String> toBeProcessed = new ArrayList<>();
            if (toBeProcessed.isEmpty() || toBeProcessed.contains(k)) {
                addNode(diagram, k, lucidBlocks.getAsJsonObject(k), lucidVersion);
            }
        });
        return diagram;
    }

    private void addNode(Diagram diagram, String lucidNodeId, JsonObject lucidNode, int lucidVersion) {
        // Uses the blocks passed to setBlocks, so call that first for endpoint links to resolve.
        Node node = this.masterBuilder.buildNode(new NodeBuilder.Parameters(blocks,lucidNodeId,lucidNode,null,this.styleSheet,lucidVersion));
        diagram.getNodes().add(node);
    }

    /**
     * Null until setBlocks is called.
     */
    private JsonObject blocks = null;
    // Set this so that we can reference blocks to resolve links, e.g. targets.
    public void setBlocks(JsonObject blocks) {
        this.blocks = blocks;
    }

}
