/*
 * Carries the width, colour, type and position of one arrow head; the line builder creates one per
 * line end and reads getArrowWidth when shortening the line.
 */
package com.solmeno.transform.svg.styles.arrows;

import com.solmeno.transform.svg.styles.SolmenoLineStyle;

public class ArrowStyleInfo {

    private String arrowPosition;
    private double lineW;
    private String lineC;
    private boolean isBorderLine;
    private int arrowType;
    private double rotation;

    /**
     * Reads the border flag from lineStyle, so lineStyle must be non-null; rotation stays 0 until
     * setRotation is called.
     */
    public ArrowStyleInfo(double lineW, String lineC, SolmenoLineStyle lineStyle, int arrowType, String arrowPosition) {
        this.lineW = lineW;
        this.lineC = lineC;
        this.isBorderLine = lineStyle.isBorderLine();
        this.arrowType = arrowType;
        this.arrowPosition = arrowPosition;
    }

    public double getArrowWidth() {
        // Type 17 reports a fixed width of 4, and every other type uses the line width.
        switch (arrowType) {
            case 17:
                return 4;
            default:
                return lineW;
        }
    }

    public double getArrowLineWidth() {
        return lineW;
    }

    public int getType() {
        return arrowType;
    }

    public String getLineColor() {
        return lineC;
    }

    public String getArrowPosition() {
        return arrowPosition;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }
}
