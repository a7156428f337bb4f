/*
 * Holds the formatting of one text run. By default it is black Arial at 12 px, with no background,
 * kerning, extra spacing or url. The three measures are final UnitValue objects that are only
 * overwritten in place through setValue, both in their setters and in copy, so changes made
 * through a getter's object change this style. The copy constructor and copy take every field from
 * another style; equals compares all ten fields.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.awt.Color;
import java.util.Objects;

/**
 * Style of one run of text. Size, kerning and letter spacing are held in pixels; their setters
 * convert into them, so a value from a getter is never the caller's object. Two styles are equal
 * when all their values are.
 */
public class TextBlockStyle {

	private Color color = Color.black;
	private Color backgroundColor = null;
	private String font = "Arial";
	/**
	 * Final, so the object getSize hands out stays this style's own for its whole lifetime.
	 */
	private final UnitValue size = new UnitValue(12, Unit.pixel);
	private final UnitValue kerning = new UnitValue(0, Unit.pixel);
	private final UnitValue letterSpacing = new UnitValue(0, Unit.pixel);
	private boolean bold = false;
	private boolean italic = false;
	private boolean underline = false;
	private String url = null;

	public TextBlockStyle()
	{

	}

	public TextBlockStyle(TextBlockStyle other)
	{
		copy(other);
	}

	/**
	 * Overwrites every field, so a null other throws NullPointerException. Colors, font and url
	 * are shared by reference, and Color and String objects cannot be changed.
	 */
	public void copy(TextBlockStyle other)
	{
		color = other.color;
		backgroundColor = other.backgroundColor;
		font = other.font;
		// Copies into this style's own object, so the two styles never share a UnitValue.
		size.setValue(other.size);
		kerning.setValue(other.kerning);
		letterSpacing.setValue(other.letterSpacing);
		bold = other.bold;
		italic = other.italic;
		underline = other.underline;
		url = other.url;
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public Color getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor)
	{
		this.backgroundColor = backgroundColor;
	}

	public String getFont()
	{
		return font;
	}

	public void setFont(String font)
	{
		this.font = font;
	}

	public UnitValue getSize()
	{
		return size;
	}

	public void setSize(UnitValue size)
	{
		this.size.setValue(size);
	}

	public UnitValue getKerning()
	{
		return kerning;
	}

	public void setKerning(UnitValue kerning)
	{
		this.kerning.setValue(kerning);
	}

	public UnitValue getLetterSpacing()
	{
		return letterSpacing;
	}

	public void setLetterSpacing(UnitValue letterSpacing)
	{
		this.letterSpacing.setValue(letterSpacing);
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(boolean underline)
	{
		this.underline = underline;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) {
			return true;
		}
		// instanceof also accepts subclasses and is false for null, so equals(null) returns false.
		if (!(o instanceof TextBlockStyle)) {
			return false;
		}
		TextBlockStyle other = (TextBlockStyle) o;
		return bold == other.bold
				&& italic == other.italic
				&& underline == other.underline
				&& Objects.equals(color, other.color)
				&& Objects.equals(backgroundColor, other.backgroundColor)
				&& Objects.equals(font, other.font)
				&& size.equals(other.size)
				&& kerning.equals(other.kerning)
				&& letterSpacing.equals(other.letterSpacing)
				&& Objects.equals(url, other.url);
	}

	/**
	 * Leaves out the UnitValues, whose equality is approximate.
	 */
	@Override
	public int hashCode()
	{
		// Styles that differ only in size, kerning or spacing get the same hash and are still told
		// apart by equals.
		return Objects.hash(color, backgroundColor, font, bold, italic, underline, url);
	}
}
