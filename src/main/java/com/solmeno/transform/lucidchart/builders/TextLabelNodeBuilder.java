package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.tools.IdUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates a TextNode for a Label.
 */
public class TextLabelNodeBuilder extends TextNodeBuilder {

    @Override
    public boolean canBuildNode(Parameters parameters) {
        // Buildable when there is non-blank text, or otherwise when label properties exist.
        boolean canBuild = StringUtils.isNotBlank(parameters.cellText);

        // If there is no cell text, check for label properties
        if (!canBuild) {
            canBuild = super.getLabelProperties() != null;
        }

        return canBuild;
    }

    @Override
    public void setNodeIdAndGraphicProperties(Parameters parameters, GraphicNode textNode) {
        // Ignores blockId, so each label gets its own fresh ID.
        textNode.setId(IdUtils.getNewUUID());
    }
}
