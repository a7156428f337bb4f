/*
 * A scene node that carries a Graphic and takes its bounding box from that graphic's properties.
 * It also holds constraints and a list of text links with areas and URLs. setGraphic links the
 * node and the graphic both ways.
 */
package com.solmeno.transform.diagram.scene;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.scene.constraint.Constraints;

import java.util.ArrayList;
import java.util.List;

public class GraphicNode extends BasicNode {
    /**
     * Excluded as a back reference, so serializing the graphic and its node does not loop.
     */
    @JsonBackReference
    private Graphic graphic;
    private Constraints constraints = new Constraints();
    private final List<TextLink> textLinks = new ArrayList<TextLink>();

    public Graphic getGraphic() {
        return graphic;
    }

    /**
     * The graphic must be non-null, because its node is set to this node at once.
     */
    public void setGraphic(Graphic graphic) {
        this.graphic = graphic;
        this.graphic.setNode(this);
    }

    /**
     * Null when no graphic is set; GroupNode skips such children when fitting its box.
     */
    public BoundingBox getBoundingBox() {
        if (graphic != null) {
            return graphic.getProperties().getBoundingBox();
        }
        return null;
    }

    /**
     * False when constraints were set to null, so callers need not check for null first.
     */
    public boolean hasConstraints() {
        return (constraints != null) && constraints.hasConstraints();
    }

    public void setConstraints(Constraints constraints) {
        this.constraints = constraints;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public List<TextLink> getTextLinks() {
        return textLinks;
    }
}
