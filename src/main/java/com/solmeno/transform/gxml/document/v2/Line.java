/*
 * A v2 shape for lines that starts with library id "standard" and a new Style. Rotation and lock
 * are ignored. The line type and algorithm are stored as their enum names through the class name
 * and algorithm strings.
 */
package com.solmeno.transform.gxml.document.v2;

public class Line extends Shape {

    public enum LineType {TheOrthoLine, TheStraightLine, SolmenoQuadraticCurveLine};

    public enum Algorithm {threeMid, threeSP, threeEP, fourSPEP, fourEP, fourSP, fiveMid};

    public Line() {

        setLibraryId("standard");
        setStyle(new Style());
    }

    //no support for rotation on lines
    @Override
    public void setRotation(double rotation) {

    }

    //no support for lock on lines
    @Override
    public void setLock(Boolean locked) {
    }

    @Override
    public void setId(String aLineId) {
        this.lineId = aLineId;
    }

    @Override
    public void setLibraryId(String aLineLibraryId) {
        this.lineLibraryId = aLineLibraryId;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException unless the stored class name is exactly one of
     * the LineType names. It throws NullPointerException if the class name is null.
     */
    public LineType getLineType() {
        return LineType.valueOf(getClassName());
    }

    public void setLineType(LineType lineType) {
        setClassName(lineType.name());
    }

    public void setAlgorithm(Algorithm algorithm) {
        setAlgorithm(algorithm.name());
    }
}
