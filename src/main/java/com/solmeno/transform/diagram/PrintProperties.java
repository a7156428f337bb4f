/*
 * Holds a diagram's print settings: page orientation, a paper type name, whether to shrink to fit
 * and whether to draw a grid. A new instance defaults to portrait LETTER paper with the grid on
 * and no shrinking.
 */
package com.solmeno.transform.diagram;

public class PrintProperties {
    private boolean portrait;
    private String paperType;
    private boolean shrinkToFit;
    private boolean grid;

    public PrintProperties() {
        paperType = "LETTER";
        portrait = true;
        shrinkToFit = false;
        grid = true;
    }

    /** Creates a copy of the given properties */
    public PrintProperties(PrintProperties properties) {
        // Copies all four fields, so later setter calls on either object leave the other
        // unchanged.
        paperType = properties.paperType;
        portrait = properties.portrait;
        shrinkToFit = properties.shrinkToFit;
        grid = properties.grid;
    }

    public boolean hasGrid() {
        return grid;
    }

    public void setGrid(boolean grid) {
        this.grid = grid;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
    }

    public String getPaperType() {
        return paperType;
    }

    public void setPaperType(String paperType) {
        this.paperType = paperType;
    }

    public boolean isShrinkToFit() {
        return shrinkToFit;
    }

    public void setShrinkToFit(boolean shrinkToFit) {
        this.shrinkToFit = shrinkToFit;
    }
}
