package com.solmeno.transform.svg;

/**
 * One lane of a swimlane: its size (width for vertical pools, height for horizontal ones) and the
 * SVG of its label.
 */
public class PartSVGBean {
    private double width;
    private double height;
    private StringBuffer textSVG = new StringBuffer();

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public StringBuffer getTextSVG() {
        return textSVG;
    }
}
