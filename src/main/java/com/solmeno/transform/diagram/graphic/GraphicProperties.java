package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;

/**
 * Library, type, stencil and box of a graphic. A graphic whose library was never set belongs to
 * CUSTOM_LIBRARY, which marks it as custom (an embedded SVG/image resource named by its type).
 */
public class GraphicProperties {

	public static final String CUSTOM_LIBRARY = "com.solmeno.custom";

	private final BoundingBox boundingBox = new BoundingBox();
	private final Point minimumBoundingBox = new Point(0, 0, Unit.pixel);

	private String type = "";
	private String library = CUSTOM_LIBRARY;
	private String shape = null;

	public GraphicProperties()
	{

	}

	/**
	 * The live box: changes to it move the graphic.
	 */
	public BoundingBox getBoundingBox()
	{
		return boundingBox;
	}

	/**
	 * Copies min and max; the given box is not stored.
	 */
	public void setBoundingBox(BoundingBox boundingBox)
	{
		this.boundingBox.setMinMax(boundingBox);
	}

	/**
	 * A box of the given size centred on the origin.
	 */
	public void setBoundingBox(Point dimensions)
	{
		this.boundingBox.setMinMax(dimensions);
	}

	public Point getMinimumBoundingBox()
	{
		return minimumBoundingBox;
	}

	public void setMinimumBoundingBox(Point minimumBoundingBox)
	{
		this.minimumBoundingBox.setXY(minimumBoundingBox);
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLibrary()
	{
		return library;
	}

	public void setLibrary(String library)
	{
		this.library = library;
	}

	public String getShape()
	{
		return shape;
	}

	public void setShape(String shape)
	{
		this.shape = shape;
	}

	public boolean isCustomGraphic()
	{
		return CUSTOM_LIBRARY.equals(library);
	}
}
