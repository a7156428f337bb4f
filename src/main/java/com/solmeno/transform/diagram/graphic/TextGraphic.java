/*
 * A text shape that holds either plain text, split into one TextParagraph per line, or raw HTML
 * kept as given through fromHtml, in which case the paragraph list stays empty. GraphicProperties
 * carry the text stencil shape and the bounding box, from which getTextDimensions takes the inner
 * margins of the TextStyle. The scene links a GraphicNode through setNode.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.scene.GraphicNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextGraphic implements Graphic {

	private final GraphicProperties properties;
	private final TextStyle style;
	private String rawHtml;
	private GraphicNode node;

	/**
	 * Sets an empty type and library and the text stencil shape; a null rawHtml marks a plain-text
	 * graphic.
	 */
	public TextGraphic()
	{
		this.properties = new GraphicProperties();
		this.style = new TextStyle();

		properties.setType("");
		properties.setLibrary("");
		properties.setShape("com.solmeno.stencil.text");

		paragraphs = new ArrayList<>();

		rawHtml = null;
	}

	/**
	 * Paragraphs stay empty, so toString returns "" here; hasRawHtml is true unless the argument
	 * is null.
	 */
	public static TextGraphic fromHtml(String rawHtml) {
		TextGraphic tg = new TextGraphic();
		tg.rawHtml = rawHtml;
		return tg;
	}

	public TextGraphic(String plainText)
	{
		this();

		// split drops trailing empty strings: "a\nb\n" gives two paragraphs, "" gives one empty
		// paragraph, and "\n" gives none; a "\r" from CRLF input stays at the end of each line.
		String[] lines = plainText.split("\n");

		for(String line : lines)
		{
			paragraphs.add(new TextParagraph(line));
		}
	}

	public TextGraphic(String plainText, TextBlockStyle style)
	{
		this();

		String[] lines = plainText.split("\n");

		for(String line : lines)
		{
			paragraphs.add(new TextParagraph(line, style));
		}
	}

	public TextGraphic(String plainText, TextBlockStyle style, TextParagraphStyle paragraphStyle)
	{
		this();

		String[] lines = plainText.split("\n");

		for(String line : lines)
		{
			paragraphs.add(new TextParagraph(line, style, paragraphStyle));
		}
	}

	@Override
	public GraphicProperties getProperties()
	{
		return properties;
	}

	private final List<TextParagraph> paragraphs;

	@Override
	public String toString() {
		// Joining with "\n" undoes the split of the constructors, apart from trailing newlines
		// that split dropped.
		return StringUtils.join(paragraphs.toArray(), "\n");
	}

	public String getRawHtml() {
		return rawHtml;
	}

	public boolean hasRawHtml() {
		return rawHtml != null;
	}

	public List<TextParagraph> getParagraphs()
	{
		return paragraphs;
	}

	public TextStyle getStyle()
	{
		return style;
	}

	public Point getTextDimensions()
	{
		// Only the inner margins count, not the outer ones; with a 100 by 40 box, top and bottom 5
		// and left and right 10, all in pixels, the result is 80 by 30.
		UnitValue verticalMargin = style.getTopMargin().add(style.getBottomMargin());
		UnitValue horizontalMargin = style.getLeftMargin().add(style.getRightMargin());

		return properties.getBoundingBox().getDimensions().subtract(new Point(horizontalMargin, verticalMargin));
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
