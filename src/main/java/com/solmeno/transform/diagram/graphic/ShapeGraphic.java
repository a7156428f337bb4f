package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * A stencil shape (or, when custom, an embedded SVG resource). The style may be set to null.
 */
public class ShapeGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private ShapeStyle style = new ShapeStyle();
	private GraphicNode node;

	public ShapeGraphic()
	{

	}

	@Override
	public GraphicProperties getProperties()
	{
		return properties;
	}

	public ShapeStyle getStyle()
	{
		return style;
	}

	public void setStyle(ShapeStyle style)
	{
		this.style = style;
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
