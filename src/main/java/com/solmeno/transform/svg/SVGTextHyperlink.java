package com.solmeno.transform.svg;

/**
 * One hyperlinked run of label text: its x offset within the line, its y, its measured width, the
 * font size as its height, the target URL and the index of its first character.
 */
public class SVGTextHyperlink {
    private double x;
    private double y;
    private int width;
    private int height;
    private String href;
    private int startPos;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }
}
