package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.scene.GraphicNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A line through the points of its path (in the line node's local space), optionally connected at
 * either end to a node and capped with an arrow-head graphic.
 */
public class LineGraphic implements Graphic {

	/**
	 * The lower-case names are written to GON files as they are.
	 */
	public enum InterpolationType {
		linear,
		quadratic
	}

	/**
	 * Lock value of a segment; GON's old boolean form maps true to 2 and false to 1.
	 */
	public enum LockSegmentType {
		NONE(0),
		SERIALIZE(1),
		STRONG(2);

		private final int value;

		LockSegmentType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private final GraphicProperties properties = new GraphicProperties();
	private final LineStyle style = new LineStyle();
	private GraphicNode node;

	/**
	 * Live list; importers add to it directly.
	 */
	private final List<Point> path = new ArrayList<>();

	/**
	 * Segment index (path[i] to path[i+1]) to lock value; only non-zero values are kept.
	 */
	private final Map<Integer, Integer> lockedSegments = new HashMap<>();

	private GraphicNode startConnectionNode;
	private GraphicNode endConnectionNode;

	private Graphic startGraphic;
	private Graphic endGraphic;
	private UnitValue startGraphicRotation;
	private UnitValue endGraphicRotation;

	private UnitValue cornerRadius = new UnitValue(0, Unit.pixel);
	private String hopType;
	private InterpolationType interpolationType = InterpolationType.linear;
	private boolean orthoganol = false;

	public LineGraphic()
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

	public LineStyle getStyle()
	{
		return style;
	}

	public List<Point> getPath()
	{
		return path;
	}

	public int getSegmentCount()
	{
		return path.size() - 1;
	}

	public void setLockedSegment(int segment, int lockType)
	{
		if (lockType == LockSegmentType.NONE.getValue()) {
			lockedSegments.remove(segment);
		} else {
			lockedSegments.put(segment, lockType);
		}
	}

	public boolean isLockedSegment(int segment)
	{
		return lockedSegments.containsKey(segment);
	}

	public int getLockSegment(int segment)
	{
		Integer value = lockedSegments.get(segment);
		return (value != null) ? value : LockSegmentType.NONE.getValue();
	}

	/**
	 * A point is locked when a segment on either side of it is locked.
	 */
	public boolean isLockedPoint(int pointIndex)
	{
		return isLockedSegment(pointIndex - 1) || isLockedSegment(pointIndex);
	}

	public GraphicNode getStartConnectionNode()
	{
		return startConnectionNode;
	}

	public void setStartConnectionNode(GraphicNode startConnectionNode)
	{
		this.startConnectionNode = startConnectionNode;
	}

	public boolean hasStartConnectionNode()
	{
		return startConnectionNode != null;
	}

	public GraphicNode getEndConnectionNode()
	{
		return endConnectionNode;
	}

	public void setEndConnectionNode(GraphicNode endConnectionNode)
	{
		this.endConnectionNode = endConnectionNode;
	}

	public boolean hasEndConnectionNode()
	{
		return endConnectionNode != null;
	}

	/**
	 * The first point of the path, in line-local coordinates.
	 */
	public Point getStartConnection()
	{
		return path.get(0);
	}

	/**
	 * The last point of the path, in line-local coordinates.
	 */
	public Point getEndConnection()
	{
		return path.get(path.size() - 1);
	}

	public Graphic getStartGraphic()
	{
		return startGraphic;
	}

	public void setStartGraphic(Graphic startGraphic)
	{
		this.startGraphic = startGraphic;
	}

	public Graphic getEndGraphic()
	{
		return endGraphic;
	}

	public void setEndGraphic(Graphic endGraphic)
	{
		this.endGraphic = endGraphic;
	}

	public UnitValue getStartGraphicRotation()
	{
		return startGraphicRotation;
	}

	public void setStartGraphicRotation(UnitValue startGraphicRotation)
	{
		this.startGraphicRotation = startGraphicRotation;
	}

	public UnitValue getEndGraphicRotation()
	{
		return endGraphicRotation;
	}

	public void setEndGraphicRotation(UnitValue endGraphicRotation)
	{
		this.endGraphicRotation = endGraphicRotation;
	}

	public UnitValue getCornerRadius()
	{
		return cornerRadius;
	}

	public void setCornerRadius(UnitValue cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}

	public String getHopType()
	{
		return hopType;
	}

	public void setHopType(String hopType)
	{
		this.hopType = hopType;
	}

	public InterpolationType getInterpolationType()
	{
		return interpolationType;
	}

	public void setInterpolationType(InterpolationType interpolationType)
	{
		this.interpolationType = interpolationType;
	}

	public boolean isOrthoganol()
	{
		return orthoganol;
	}

	public void setOrthoganol(boolean orthoganol)
	{
		this.orthoganol = orthoganol;
	}
}
