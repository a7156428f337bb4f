/*
 * Layout settings for the text of a graphic: inner margins, outer margins, vertical alignment,
 * horizontal overflow, vertical and horizontal position, a cardinality type, a text offset and two
 * optional line values. TextGraphic.getTextDimensions subtracts the four inner margins from the
 * bounding box. All eight margins live in final pixel UnitValue fields that the setters update in
 * place, so objects returned by the getters stay linked to this style. The text offset is the
 * exception: its setter replaces the stored reference.
 */
package com.solmeno.transform.diagram.graphic;

import com.solmeno.transform.diagram.HorizontalOverflow;
import com.solmeno.transform.diagram.HorizontalPosition;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.VerticalAlignment;
import com.solmeno.transform.diagram.VerticalPosition;

public class TextStyle {

	public UnitValue getTopMargin() {
		return topMargin;
	}

	/**
	 * Copies the value into the existing margin, so the caller's UnitValue is not kept and earlier
	 * getTopMargin results see the change; the other margin setters work the same way.
	 */
	public void setTopMargin(UnitValue topMargin) {
		this.topMargin.setValue(topMargin);
	}

	public UnitValue getBottomMargin() {
		return bottomMargin;
	}

	public void setBottomMargin(UnitValue bottomMargin) {
		this.bottomMargin.setValue(bottomMargin);
	}

	public UnitValue getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(UnitValue leftMargin) {
		this.leftMargin.setValue(leftMargin);
	}

	public UnitValue getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(UnitValue rightMargin) {
		this.rightMargin.setValue(rightMargin);
	}

	/**
	 * Outer margins follow the same in-place rule but play no part in getTextDimensions.
	 */
	public void setOuterTopMargin(UnitValue outerTopMargin)
	{
		this.outerTopMargin.setValue(outerTopMargin);
	}

	public void setOuterBottomMargin(UnitValue outerBottomMargin)
	{
		this.outerBottomMargin.setValue(outerBottomMargin);
	}

	public void setOuterLeftMargin(UnitValue outerLeftMargin)
	{
		this.outerLeftMargin.setValue(outerLeftMargin);
	}

	public void setOuterRightMargin(UnitValue outerRightMargin)
	{
		this.outerRightMargin.setValue(outerRightMargin);
	}

	public UnitValue getOuterTopMargin()
	{
		return outerTopMargin;
	}

	public UnitValue getOuterBottomMargin()
	{
		return outerBottomMargin;
	}

	public UnitValue getOuterLeftMargin()
	{
		return outerLeftMargin;
	}

	public UnitValue getOuterRightMargin()
	{
		return outerRightMargin;
	}

	/**
	 * TextGraphic adds top to bottom and left to right before subtracting them from the bounding
	 * box.
	 */
	private final UnitValue topMargin = new UnitValue(Unit.pixel);
	private final UnitValue bottomMargin = new UnitValue(Unit.pixel);
	private final UnitValue leftMargin = new UnitValue(Unit.pixel);
	private final UnitValue rightMargin = new UnitValue(Unit.pixel);

	private final UnitValue outerTopMargin = new UnitValue(Unit.pixel);
	private final UnitValue outerBottomMargin = new UnitValue(Unit.pixel);
	private final UnitValue outerLeftMargin = new UnitValue(Unit.pixel);
	private final UnitValue outerRightMargin = new UnitValue(Unit.pixel);

	public VerticalAlignment getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public HorizontalOverflow getHorizontalOverflow() {
		return horizontalOverflow;
	}

	public void setHorizontalOverflow(HorizontalOverflow horizontalOverflow) {
		this.horizontalOverflow = horizontalOverflow;
	}

	/**
	 * Defaults: middle vertical alignment, and none for overflow and both positions.
	 */
	private VerticalAlignment verticalAlignment = VerticalAlignment.middle;
	private HorizontalOverflow horizontalOverflow = HorizontalOverflow.none;
	private VerticalPosition verticalPosition = VerticalPosition.none;
	private HorizontalPosition horizontalPosition = HorizontalPosition.none;

	/**
	 * Null until set; any string is accepted without checking.
	 */
	private String cardinalityType = null;

	public String getCardinalityType() {
		return cardinalityType;
	}

	public void setCardinalityType(String cardinalityType) {
		this.cardinalityType = cardinalityType;
	}

	/**
	 * Stores the caller's Point itself rather than copying into the field, so later changes to
	 * that Point show here, and null is accepted.
	 */
	public void setTextOffset(Point textOffset) {
		this.textOffset = textOffset;
	}

	public Point getTextOffset() {
		return textOffset;
	}

	private Point textOffset = new Point(Unit.pixel);
	/**
	 * Null means not set; the getters return a boxed Double, so unboxing an unset value throws
	 * NullPointerException.
	 */
	private Double lineTValue = null;
	private Double linePerpValue = null;

	public VerticalPosition getVerticalPosition() {
		return verticalPosition;
	}

	public void setVerticalPosition(VerticalPosition verticalPosition) {
		this.verticalPosition = verticalPosition;
	}

	public HorizontalPosition getHorizontalPosition() {
		return horizontalPosition;
	}

	public void setHorizontalPosition(HorizontalPosition horizontalPosition) {
		this.horizontalPosition = horizontalPosition;
	}

	public Double getLineTValue() {
		return lineTValue;
	}

	public void setLineTValue(Double lineTValue) {
		this.lineTValue = lineTValue;
	}

	public Double getLinePerpValue() {
		return linePerpValue;
	}

	/**
	 * Takes a primitive double, so this setter cannot reset the value to null, unlike
	 * setLineTValue.
	 */
	public void setLinePerpValue(double linePerpValue) {
		this.linePerpValue = linePerpValue;
	}

}
