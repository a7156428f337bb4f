/*
 * A paragraph is an ordered list of TextBlock runs plus its own TextParagraphStyle. The
 * constructors that take text add exactly one block; the others start with none.
 */
package com.solmeno.transform.diagram.graphic;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextParagraph {

	private final List<TextBlock> textBlocks = new ArrayList<TextBlock>();

	/**
	 * The style is copied through its copy constructor, which reads the argument's fields, so a
	 * null style throws NullPointerException.
	 */
	public TextParagraph(TextParagraphStyle style)
	{
		this.style = new TextParagraphStyle(style);
	}

	public TextParagraph()
	{
		this.style = new TextParagraphStyle();
	}

	public TextParagraph(String text)
	{
		this();

		textBlocks.add(new TextBlock(text));
	}

	public TextParagraph(String text, TextBlockStyle style)
	{
		this();

		textBlocks.add(new TextBlock(text, style));
	}

	public TextParagraph(String text, TextBlockStyle style, TextParagraphStyle paragraphStyle)
	{
		this(paragraphStyle);

		textBlocks.add(new TextBlock(text, style));
	}

	/**
	 * Returns the live list, so callers add or remove runs here.
	 */
	public List<TextBlock> getTextBlocks()
	{
		return textBlocks;
	}

	private final TextParagraphStyle style;

	@Override
	public String toString()
	{
		// Joins with no separator, so the paragraph text is the runs' text back to back.
		return StringUtils.join(textBlocks.toArray());
	}

	public TextParagraphStyle getStyle()
	{
		return style;
	}
}
