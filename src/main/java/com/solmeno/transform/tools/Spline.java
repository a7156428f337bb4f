/*
 * Keeps a spline's knots and control points in step and refines them by knot insertion, with the
 * order fixed at construction. convertToBezier picks the knot values to add. Each one goes through
 * a span search, then a blend of neighbouring control points by knot ratio, then a splice into
 * both lists.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Spline {

    private static final Logger logger = LoggerFactory.getLogger(Spline.class);

    /**
     * Both lists are returned live by the getters, so outside changes affect later insertions.
     */
    private List<UnitValue> knots = new ArrayList<>();
    private List<Point> controlPoints = new ArrayList<>();
    private int order;

    public Spline(int order) {
        this.order = order;
    }

    public int getOrder() {
        return this.order;
    }

    public void addKnot(UnitValue knot) {
        this.knots.add(knot);
    }

    public List<Point> getControlPoints() {
        return this.controlPoints;
    }

    public List<UnitValue> getKnots() {
        return this.knots;
    }

    public void addControlPoint(Point controlPoint) {
        controlPoints.add(controlPoint);
    }

    /**
     * Counts runs of equal knots: a run of value v with c copies queues order - c more copies of
     * v, and the last value gets order copies. Example, order 3 and knots 0,0,1,2: queues 0 once,
     * 1 twice and 2 three times.
     */
    public void convertToBezier() {
        List<UnitValue> newKnots = new ArrayList<>();
        int count = 0;
        UnitValue previousKnot = null;
        for (UnitValue knot : knots) {
            if (previousKnot == null) {
                previousKnot = knot;
            } else if (!knot.equals(previousKnot)) {
                for (int i = count; i < order; i++) {
                    newKnots.add(previousKnot);
                }
                count = 0;
                previousKnot = knot;
            }
            count++;
        }
        for (int i = 0; i < order; i++) {
            newKnots.add(previousKnot);
        }
        for (UnitValue knot : newKnots) {
            insertKnot(knot);
        }
    }

    /**
     * Returns the index before the first knot greater than the argument, so knots 0,0,1,2 and 0.5
     * give 1. Returns -1 when no knot is greater or the first one is, and insertKnot then does
     * nothing.
     */
    public int getKnotSpanIndex(UnitValue knot) {
        for (int i = 0; i < knots.size(); i++) {
            if (knot.compareTo(knots.get(i)) < 0) {
                return i - 1;
            }
        }
        return -1;
    }

    public void insertKnot(UnitValue newKnot) {
        insertKnot(newKnot, getKnotSpanIndex(newKnot));
    }

    private void insertKnot(UnitValue newKnot, int index) {
        if (index == -1) {
            return;
        }
        ArrayList<Point> newPoints = new ArrayList<Point>();
        // These blends are computed before either list changes, so they read the old indices. They
        // need index - order - 1 >= 0 and index + order below the knot count, else get throws.
        for (int i = index - order; i < index; i++) {
            newPoints.add(generateControlPoint(newKnot, i));
        }

        controlPoints.add(index, generateControlPoint(newKnot, index));
        knots.add(index, newKnot);

        int startIndex = index - order;
        // Positions below index are not shifted by the splice, so each saved blend lands on the
        // point it was computed for.
        for (int i = 0; i < newPoints.size(); i++) {
            controlPoints.get(i + startIndex).setXY(newPoints.get(i));
        }
    }

    private Point generateControlPoint(UnitValue newKnot, int index) {
        Point old = controlPoints.get(index);
        Point oldPrev = controlPoints.get(index - 1);

        UnitValue knot = knots.get(index);
        UnitValue nextOrderKnot = knots.get(index + order);

        // With knot 0 at index and 2 at index + order, newKnot 0.5 gives ratio 0.25, so the result
        // is 0.75 times the previous point plus 0.25 times this one.
        UnitValue ratio = newKnot.subtract(knot).divide(nextOrderKnot.subtract(knot));
        UnitValue one = new UnitValue(1.0, Unit.ratio);

        return oldPrev.scale(one.subtract(ratio)).add(old.scale(ratio));
    }
}
