/*
 * Builds the label node for a shape's or line's text. A cell qualifies only when its text has
 * non-whitespace content. Each label gets a new UUID rather than the cell's id.
 */
package com.solmeno.transform.drawio.builders;

import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.tools.IdUtils;

import org.apache.commons.lang3.StringUtils;

// Builds all standard labels associated with shapes/lines in DrawIO diagrams
public class TextLabelNodeBuilder extends TextNodeBuilder {

    @Override
    public boolean canBuildNode(Parameters parameters) {
        return !StringUtils.isBlank(parameters.cellText);
    }

    @Override
    public void setNodeIdAndGraphicProperties(final Parameters parameters, final GraphicNode textNode) {
        textNode.setId(IdUtils.getNewUUID());
    }

}
