package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.tools.IdUtils;
import com.mxgraph.model.mxGeometry;

/**
 * Creates group nodes positioned only from the cell geometry's x and y, in pixels. No size is set
 * here.
 */
public class GroupNodeBuilder extends NodeBuilder<GroupNode> {

    /**
     * Builds a GroupNode and sets its id (taken from the cell) and transform.
     *
     * @param parameters contains cell, parent, style
     * @return group node with id and transform set
     */
    @Override
    public GroupNode buildNode(Parameters parameters) {
        GroupNode node = new GroupNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));
        return setNodeTransform(parameters, node);
    }

    /**
     * Builds a GroupNode with a newly generated id and sets its transform.
     *
     * @param parameters contains cell, parent, style - the remaining variables not used.
     * @param generateNewId not used; a new id is always generated
     * @return GroupNode instance
     */
    public GroupNode buildNode(Parameters parameters, boolean generateNewId){
        // Because the id is always fresh, a lookup by the cell's id never finds this group.
        GroupNode node = new GroupNode();
        node.setId(IdUtils.getNewUUID());
        return setNodeTransform(parameters, node);
    }

    private GroupNode setNodeTransform(Parameters parameters, GroupNode node){
        // The cell must have geometry, otherwise this throws NullPointerException.
        mxGeometry geometry = parameters.cell.getGeometry();

        double x = geometry.getX();
        double y = geometry.getY();

        node.getTransform().setPosition(new Point(x,y,Unit.pixel));
        return node;
    }

}
