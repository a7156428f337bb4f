package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * Marks a node that is not drawn: exporters write no geometry for it.
 */
public class NullGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private GraphicNode node;

	public NullGraphic()
	{

	}

	@Override
	public GraphicProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setNode(GraphicNode node)
	{
		this.node = node;
	}

	@Override
	public GraphicNode getNode()
	{
		return node;
	}
}
