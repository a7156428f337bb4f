/*
 * Makes an empty group node with a new UUID as its id and uses that same UUID as its name.
 */
package com.solmeno.transform.mermaid.builders;

import com.solmeno.transform.diagram.scene.GroupNode;
import com.solmeno.transform.tools.IdUtils;

public class GroupNodeBuilder {
    public GroupNode buildNode() {
        final GroupNode groupNode = new GroupNode();
        groupNode.setId(IdUtils.getNewUUID());
        groupNode.setName(groupNode.getId());
        return groupNode;
    }
}
