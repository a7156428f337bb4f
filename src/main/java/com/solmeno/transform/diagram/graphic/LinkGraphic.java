/*
 * Pairs a graphic's properties, created with it and edited in place, with an href and an icon
 * flag, both returned as set.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * A hyperlink region, optionally drawn with a link icon.
 */
public class LinkGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private GraphicNode node;

	private String href;
	/**
	 * A Boolean, so null leaves the choice unset rather than false.
	 */
	private Boolean renderIcon;

	public LinkGraphic()
	{

	}

	@Override
	public GraphicProperties getProperties()
	{
		return properties;
	}

	public String getHref()
	{
		return href;
	}

	public void setHref(String href)
	{
		this.href = href;
	}

	public Boolean getRenderIcon()
	{
		return renderIcon;
	}

	public void setRenderIcon(Boolean renderIcon)
	{
		this.renderIcon = renderIcon;
	}

	/**
	 * Stores only the back-reference to the owning node.
	 */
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
