/*
 * A run of text with its own TextBlockStyle; TextParagraph holds an ordered list of these.
 */
package com.solmeno.transform.diagram.graphic;

public class TextBlock {

	public TextBlock()
	{
		style = new TextBlockStyle();
		text = "";
	}

	/**
	 * Builds a new TextBlockStyle from the argument rather than keeping the caller's object.
	 */
	public TextBlock(String text, TextBlockStyle style)
	{
		this.style = new TextBlockStyle(style);
		this.text = text;
	}

	public TextBlock(String text)
	{
		this.style = new TextBlockStyle();
		this.text = text;
	}

	private final TextBlockStyle style;

	private String text;
	public String getText()
	{
		return text;
	}

	/**
	 * Plain string concatenation: a null argument appends "null", and a null current text gives
	 * "null" followed by the argument.
	 */
	public void appendText(String text)
	{
		this.text += text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public TextBlockStyle getStyle()
	{
		return style;
	}

	@Override
	public String toString()
	{
		return text;
	}
}
