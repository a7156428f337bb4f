package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * One drawable item of a diagram; a GraphicNode holds exactly one and links itself back through
 * setNode.
 */
public interface Graphic {

	GraphicProperties getProperties();

	void setNode(GraphicNode node);

	GraphicNode getNode();
}
