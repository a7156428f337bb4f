/*
 * A node with no geometry of its own, whose bounds are fitted around its children's bounds.
 */
package com.solmeno.transform.diagram.scene;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;

import java.util.ArrayList;
import java.util.List;

public class GroupNode extends BasicNode {

    public BoundingBox getBoundingBox() {
        return getGroupBoundingBox();
    }

    public BoundingBox getGroupBoundingBox() {
        BoundingBox boundingBox = new BoundingBox();

        // collect the transformed corners of each child and fit one box around all of them
        List<Point> points = new ArrayList<Point>();
        for (Node child : getChildren()) {
            BoundingBox childBoundingBox = child.getBoundingBox();
            if (childBoundingBox != null) {
                // Copied so that applying the transform does not change the child's own box.
                BoundingBox transformedBoundingBox = new BoundingBox(childBoundingBox);
                // Only the child's local transform is applied, so the result is in this group's
                // local space, not in world space.
                transformedBoundingBox.applyTransform(child.getTransform());
                points.add(transformedBoundingBox.getMin());
                points.add(transformedBoundingBox.getMax());
            }
        }
        boundingBox.fit(points);

        return boundingBox;
    }
}
