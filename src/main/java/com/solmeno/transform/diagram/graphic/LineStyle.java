package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.awt.Color;
import java.util.Arrays;

/**
 * Stroke of a line or of a shape's outline: colour, fill, width, opacity and dash pattern.
 */
public class LineStyle {

	/**
	 * A dash pattern: alternating dash and gap lengths; an empty array draws a continuous line.
	 */
	public interface IPattern {
		int[] getDashArray();
	}

	/**
	 * The standard patterns. none draws no line at all; solid draws a continuous one.
	 */
	public enum Pattern implements IPattern {
		none(),
		solid(),
		dotted(1, 1),
		dashedSmall(4, 4),
		dashedMedium(8, 8),
		dashedLarge(8, 2);

		private final int[] dashArray;

		Pattern(int... dashArray)
		{
			this.dashArray = dashArray;
		}

		@Override
		public int[] getDashArray()
		{
			return dashArray.clone();
		}
	}

	/**
	 * Any other dash pattern. An array of zeros only has no dashes and is kept as empty (solid).
	 */
	public static class CustomPattern implements IPattern {
		private final int[] dashArray;

		public CustomPattern(int[] dashArray)
		{
			boolean allZero = Arrays.stream(dashArray).allMatch(v -> v == 0);
			this.dashArray = allZero ? new int[0] : dashArray.clone();
		}

		@Override
		public int[] getDashArray()
		{
			return dashArray.clone();
		}

		@Override
		public boolean equals(Object o)
		{
			return (o instanceof CustomPattern) && Arrays.equals(dashArray, ((CustomPattern) o).dashArray);
		}

		@Override
		public int hashCode()
		{
			return Arrays.hashCode(dashArray);
		}

		@Override
		public String toString()
		{
			return Arrays.toString(dashArray);
		}
	}

	/**
	 * The Pattern constant with the same dash array, else a CustomPattern; an empty array is solid.
	 */
	public static IPattern getPattern(int[] dashArray)
	{
		if (dashArray == null || dashArray.length == 0) {
			return Pattern.solid;
		}
		for (Pattern pattern : Pattern.values()) {
			if (pattern != Pattern.none && Arrays.equals(pattern.dashArray, dashArray)) {
				return pattern;
			}
		}
		return new CustomPattern(dashArray);
	}

	private Color color = Color.black;
	private Color fill = null;
	private UnitValue width = new UnitValue(1, Unit.pixel);
	private UnitValue opacity = new UnitValue(1.0, Unit.ratio);
	private IPattern pattern = Pattern.solid;

	public LineStyle()
	{

	}

	/**
	 * Copies every field by value; the other style's UnitValues are not shared.
	 */
	public void copy(LineStyle other)
	{
		color = other.color;
		fill = other.fill;
		width = (other.width != null) ? new UnitValue(other.width) : null;
		opacity = (other.opacity != null) ? new UnitValue(other.opacity) : null;
		pattern = other.pattern;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public Color getFill()
	{
		return fill;
	}

	public void setFill(Color fill)
	{
		this.fill = fill;
	}

	public UnitValue getWidth()
	{
		return width;
	}

	public void setWidth(UnitValue width)
	{
		this.width = width;
	}

	public UnitValue getOpacity()
	{
		return opacity;
	}

	public void setOpacity(UnitValue opacity)
	{
		this.opacity = opacity;
	}

	public IPattern getPattern()
	{
		return pattern;
	}

	public void setPattern(IPattern pattern)
	{
		this.pattern = pattern;
	}
}
