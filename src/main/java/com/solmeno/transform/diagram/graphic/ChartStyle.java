/*
 * Holds four font settings of chart labels, which copy overwrites with another style's values;
 * fontColor starts black and the others start null.
 */
package com.solmeno.transform.diagram.graphic;

import java.awt.Color;

/**
 * Font settings of a chart's labels; the types follow the GON Chart geometry they are copied to
 * and from.
 */
public class ChartStyle {

	private Color fontColor = Color.black;
	/**
	 * A Double, so null marks a size that was never set.
	 */
	private Double fontSize;
	private String fontStyle;
	private String fontFamily;

	public ChartStyle()
	{

	}

	/**
	 * Copies references, so both styles then share the same Color and Double objects, which are
	 * immutable; a null other throws NullPointerException.
	 */
	public void copy(ChartStyle other)
	{
		fontColor = other.fontColor;
		fontSize = other.fontSize;
		fontStyle = other.fontStyle;
		fontFamily = other.fontFamily;
	}

	public Color getFontColor()
	{
		return fontColor;
	}

	public void setFontColor(Color fontColor)
	{
		this.fontColor = fontColor;
	}

	public Double getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(Double fontSize)
	{
		this.fontSize = fontSize;
	}

	public String getFontStyle()
	{
		return fontStyle;
	}

	public void setFontStyle(String fontStyle)
	{
		this.fontStyle = fontStyle;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.fontFamily = fontFamily;
	}
}
