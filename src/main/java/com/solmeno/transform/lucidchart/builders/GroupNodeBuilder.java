/*
 * Builds a GroupNode for a group: its id comes from IdUtils.getIdOrNewUUID applied to the
 * parameters' block id, and its position is always (0, 0) in pixels, whatever the parameters hold.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.tools.IdUtils;

public class GroupNodeBuilder extends NodeBuilder<GroupNode> {
    
    @Override
    public GroupNode buildNode(Parameters parameters) {

        final GroupNode node = new GroupNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.blockId));

        // Groups start at the origin
        double x = 0;
        double y = 0;

        node.getTransform().setPosition(new Point(x, y, Unit.pixel));

        return node;
    }

}
