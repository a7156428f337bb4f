/*
 * Holds the drawing style of a shape: its two colors, a drop shadow flag and offset, opacity, a
 * gradient flag, an optional state, and nested line and chart styles. Opacity, the shadow offset
 * and the nested styles sit in final fields and are changed in place by the setters and by copy,
 * so an object returned by a getter stays tied to this style. copy overwrites every field from
 * another instance.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.awt.Color;

public class ShapeStyle {

	public ShapeStyle()
	{

	}

	/**
	 * Value objects are copied through their own setXY, setValue and copy methods, so this style
	 * keeps its own instances; colors and state are immutable objects, so sharing their references
	 * is enough.
	 */
	public void copy(ShapeStyle other)
	{
		dropShadowOffset.setXY(other.dropShadowOffset);
		opacity.setValue(other.opacity);

		foregroundColor = other.foregroundColor;
		backgroundColor = other.backgroundColor;

		dropShadow = other.dropShadow;
		gradient = other.gradient;
		state = other.state;

		lineStyle.copy(other.lineStyle);
		chartStyle.copy(other.chartStyle);
	}

	//Avoid nulls
	private Color foregroundColor = Color.white;
	private Color backgroundColor = Color.white;

	public Color getForegroundColor() {
		return foregroundColor;
	}
	public void setForegroundColor(Color foregroundColor) {
		this.foregroundColor = foregroundColor;
	}
	public Color getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	private boolean dropShadow = false;
	public boolean hasDropShadow()
	{
		return dropShadow;
	}

	public void setDropShadow(boolean dropShadow)
	{
		this.dropShadow = dropShadow;
	}

	/**
	 * Opacity starts at the ratio 1.0.
	 */
	private final UnitValue opacity = new UnitValue(1.0, Unit.ratio);
	public UnitValue getOpacity()
	{
		return opacity;
	}

	/**
	 * Copies the value into the existing object instead of keeping the argument, so earlier
	 * results of getOpacity see the change.
	 */
	public void setOpacity(UnitValue opacity)
	{
		this.opacity.setValue(opacity);
	}

	private final Point dropShadowOffset = new Point(Unit.pixel);
	public Point getDropShadowOffset()
	{
		return dropShadowOffset;
	}

	public void setDropShadowOffset(Point dropShadow)
	{
		this.dropShadowOffset.setXY(dropShadow);
	}

	private final LineStyle lineStyle = new LineStyle();
	public LineStyle getLineStyle()
	{
		return lineStyle;
	}

	private final ChartStyle chartStyle = new ChartStyle();
	public ChartStyle getChartStyle()
	{
		return chartStyle;
	}

	/**
	 * Gradient is on by default, unlike the drop shadow.
	 */
	private boolean gradient = true;
	public boolean isGradient()
	{
		return gradient;
	}

	public void setGradient(boolean gradient)
	{
		this.gradient = gradient;
	}

	/**
	 * Null means no state has been set; copy carries it over, null included.
	 */
	private Integer state = null;
	public Integer getState()
	{
		return state;
	}

	public void setState(Integer state)
	{
		this.state = state;
	}
}
