/*
 * Paragraph alignment and bullet flag, left aligned and without a bullet by default.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.HorizontalAlignment;

public class TextParagraphStyle {

	public TextParagraphStyle()
	{
		alignment = HorizontalAlignment.left;
	}

	/**
	 * Copies both fields; a null argument throws NullPointerException.
	 */
	public TextParagraphStyle(TextParagraphStyle style) {

		this.alignment = style.alignment;
		this.bullet = style.bullet;
	}

	private HorizontalAlignment alignment;

	public HorizontalAlignment getAlignment()
	{
		return alignment;
	}

	public void setAlignment(HorizontalAlignment alignment)
	{
		this.alignment = alignment;
	}

	private boolean bullet;

	public boolean isBullet()
	{
		return bullet;
	}

	public void setBullet(boolean bullet)
	{
		this.bullet = bullet;
	}
}
