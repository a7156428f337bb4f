package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.scene.GraphicNode;

/**
 * A bitmap (or other) image; its data is held by an ImageData created with the graphic.
 */
public class ImageGraphic implements Graphic {

	private final GraphicProperties properties = new GraphicProperties();
	private final ShapeStyle style = new ShapeStyle();
	private final ImageData imageData = new ImageData();
	private String fileName;
	private GraphicNode node;

	public ImageGraphic()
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

	/**
	 * Embedded-resource id or file name of the image; null when none is known.
	 */
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public ImageData getImageData()
	{
		return imageData;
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
