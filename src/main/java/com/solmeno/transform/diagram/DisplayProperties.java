/*
 * Holds a diagram's background color and five display flags. The default constructor gives a white
 * background with grid lines, guides and snap-to-grid on and border and page breaks off, and the
 * copy constructor duplicates another instance field by field. equals, hashCode and toString all
 * cover the same six fields, so equal instances hash alike.
 */
package com.solmeno.transform.diagram;

import java.awt.Color;

/**
 * Some of these properties control stylables, but this does not mean
 * the diagram reader necessarily couples the values of these properties
 * to their styles.  In general, when creating a diagram these properties
 * should be applied to the style.
 */
public class DisplayProperties {

    private Color backgroundColor;
    private boolean gridLines;
    private boolean guides;
    private boolean border;
    private boolean pageBreaks;
    private boolean snapToGrid;

    public DisplayProperties() {
        backgroundColor = Color.white;
        gridLines = true;
        guides = true;
        border = false;
        pageBreaks = false;
        snapToGrid = true;
    }

    /**
     * Reads the other instance's private fields directly. The Color reference is shared, but
     * java.awt.Color is immutable, and setBackgroundColor only replaces the reference.
     */
    public DisplayProperties(final DisplayProperties properties) {
        this.backgroundColor = properties.backgroundColor;
        this.gridLines = properties.gridLines;
        this.guides = properties.guides;
        this.border = properties.border;
        this.pageBreaks = properties.pageBreaks;
        this.snapToGrid = properties.snapToGrid;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isGridLines() {
        return gridLines;
    }

    public boolean isGuides() {
        return guides;
    }

    public boolean isBorder() {
        return border;
    }

    public boolean isPageBreaks() {
        return pageBreaks;
    }

    public boolean isSnapToGrid() {
        return snapToGrid;
    }

    /**
     * Accepts null, and equals and hashCode both handle a null background.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setGridLines(boolean gridLines) {
        this.gridLines = gridLines;
    }

    public void setGuides(boolean guides) {
        this.guides = guides;
    }

    public void setBorder(boolean border) {
        this.border = border;
    }

    public void setPageBreaks(boolean pageBreaks) {
        this.pageBreaks = pageBreaks;
    }

    public void setSnapToGrid(boolean snapToGrid) {
        this.snapToGrid = snapToGrid;
    }

    @java.lang.Override
    public boolean equals(final java.lang.Object o) {
        if (o == this) return true;
        if (!(o instanceof DisplayProperties)) return false;
        final DisplayProperties other = (DisplayProperties) o;
        // canEqual lets a subclass refuse to equal plain instances, which keeps equals symmetric
        // when one side is a subclass.
        if (!other.canEqual((java.lang.Object) this)) return false;
        if (this.isGridLines() != other.isGridLines()) return false;
        if (this.isGuides() != other.isGuides()) return false;
        if (this.isBorder() != other.isBorder()) return false;
        if (this.isPageBreaks() != other.isPageBreaks()) return false;
        if (this.isSnapToGrid() != other.isSnapToGrid()) return false;
        final java.lang.Object this$backgroundColor = this.getBackgroundColor();
        final java.lang.Object other$backgroundColor = other.getBackgroundColor();
        // Two null colors are equal; null against a non-null color is unequal.
        if (this$backgroundColor == null ? other$backgroundColor != null : !this$backgroundColor.equals(other$backgroundColor))
            return false;
        return true;
    }

    protected boolean canEqual(final java.lang.Object other) {
        return other instanceof DisplayProperties;
    }

    @java.lang.Override
    public int hashCode() {
        // Each flag adds 79 when true or 97 when false, and the color adds its own hash or 43 when
        // null. For the defaults, the first three flags (true, true, false) give 1*59+79=138, then
        // 138*59+79=8221, then 8221*59+97=485136. Later steps can overflow int, which wraps
        // silently and does not affect consistency with equals.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isGridLines() ? 79 : 97);
        result = result * PRIME + (this.isGuides() ? 79 : 97);
        result = result * PRIME + (this.isBorder() ? 79 : 97);
        result = result * PRIME + (this.isPageBreaks() ? 79 : 97);
        result = result * PRIME + (this.isSnapToGrid() ? 79 : 97);
        final java.lang.Object $backgroundColor = this.getBackgroundColor();
        result = result * PRIME + ($backgroundColor == null ? 43 : $backgroundColor.hashCode());
        return result;
    }

    @java.lang.Override
    public java.lang.String toString() {
        // The color is printed through Color's own toString, and null prints as "null".
        return "DisplayProperties(backgroundColor=" + this.getBackgroundColor() + ", gridLines=" + this.isGridLines() + ", guides=" + this.isGuides() + ", border=" + this.isBorder() + ", pageBreaks=" + this.isPageBreaks() + ", snapToGrid=" + this.isSnapToGrid() + ")";
    }
}
