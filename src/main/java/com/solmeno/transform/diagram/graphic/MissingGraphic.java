package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * Stands for a shape that could not be found; exporters draw it as a placeholder image. The id
 * (what was looked for) is kept as its type; it belongs to no library.
 */
public class MissingGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private GraphicNode node;

	public MissingGraphic(String id)
	{
		properties.setType(id);
		properties.setLibrary(null);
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
