/*
 * Holds a line geometry's stroke, fill, dash, arrow, routing and segment-lock settings as
 * XML-bound fields. Several accessors normalize values. Arrows use 0 for none internally but
 * report null. Arrow rotations use the string auto when unset but report null. The orthogonal flag
 * reports false when unset, and lock-segment maps are rewritten to integer values. Because JAXB
 * binds the fields directly, these conversions run only when code goes through the accessors.
 */
package com.solmeno.transform.gon.document.v1;

import com.solmeno.transform.diagram.graphic.LineGraphic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="Line")
@XmlAccessorType(XmlAccessType.FIELD)
public class Line implements Geometry {

    @XmlAttribute
    protected double strokeWidth;
    @XmlAttribute
    protected String strokeColor;
    @XmlAttribute
    protected String fillColor;
    @XmlAttribute
    protected String dashStyle;
    @XmlAttribute
    protected String hopType;
    /**
     * Zero means no arrow; the field starts at 0, so an unset arrow and an explicit 0 look the
     * same to getStartArrow.
     */
    @XmlAttribute
    protected Integer startArrow = 0;
    @XmlAttribute
    protected Integer endArrow = 0;
    /**
     * Declared as Object because it holds either a number or the string auto, which is stored for
     * an absent rotation.
     */
    @XmlAttribute
    protected Object startArrowRotation;
    @XmlAttribute
    protected Object endArrowRotation;
    /**
     * Bound to the XML attribute ortho; getOrthoganol reads null as false.
     */
    @XmlAttribute(name="ortho")
    protected Boolean orthoganol;
    @XmlAttribute
    protected LineGraphic.InterpolationType interpolationType;
    @XmlAttribute
    protected Double cornerRadius;
    @XmlAttribute
    protected List<List<Double>> controlPath;
    @XmlAttribute
    protected Map<Integer, Object> lockSegments;

    public Double getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(Double cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public LineGraphic.InterpolationType getInterpolationType() {
        return interpolationType;
    }

    public void setInterpolationType(LineGraphic.InterpolationType drawMethod) {
        this.interpolationType = drawMethod;
    }

    public List<List<Double>> getControlPath() {
        return controlPath;
    }

    public void setControlPath(List<List<Double>> controlPath) {
        this.controlPath = controlPath;
    }

    public double getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(double strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public String getDashStyle() {
        return dashStyle;
    }

    public void setDashStyle(String dashStyle) {
        this.dashStyle = dashStyle;
    }

    public String getHopType() {
        return hopType;
    }

    public void setHopType(String hopType) {
        this.hopType = hopType;
    }

    /**
     * Turns both null and 0 into null, so a stored 0 is never returned: setStartArrow(null) stores
     * 0, and this then returns null.
     */
    public Integer getStartArrow() {
        if(startArrow == null || startArrow == 0) {
            return null;
        }
        return startArrow;
    }

    public void setStartArrow(Integer startArrow) {
        if(startArrow == null) {
            this.startArrow = 0;
        } else {
            this.startArrow = startArrow;
        }
    }

    public Integer getEndArrow() {
        if(endArrow == null || endArrow == 0) {
            return null;
        }
        return endArrow;
    }

    public void setEndArrow(Integer endArrow) {
        if(endArrow == null) {
            this.endArrow = 0;
        } else {
            this.endArrow = endArrow;
        }
    }

    /**
     * Parses the stored value through toString, so a Double 45.0 and a String 45 both yield 45.0.
     * Auto and null yield null, and any other non-numeric text makes Double.valueOf throw
     * NumberFormatException.
     */
    public Double getStartArrowRotation() {
        if(startArrowRotation!= null && !startArrowRotation.toString().equals("auto")) {
            return Double.valueOf(startArrowRotation.toString());
        }
        return null;
    }

    /**
     * Null is stored as the string auto rather than null, so the field is never null after this
     * setter runs.
     */
    public void setStartArrowRotation(Double startArrowRotation) {
        if(startArrowRotation != null) {
            this.startArrowRotation = startArrowRotation;
        } else {
            this.startArrowRotation = "auto";
        }
    }

    public Double getEndArrowRotation() {
        if(endArrowRotation!= null && !endArrowRotation.toString().equals("auto")) {
            return Double.valueOf(endArrowRotation.toString());
        }
        return null;
    }

    public void setEndArrowRotation(Double endArrowRotation) {
        if(endArrowRotation != null) {
            this.endArrowRotation = endArrowRotation;
        } else {
            this.endArrowRotation = "auto";
        }
    }

    public boolean getOrthoganol() {
        return orthoganol != null ? orthoganol : false;
    }

    public void setOrthoganol(Boolean orthoganol) {
        this.orthoganol = orthoganol;
    }

    public Map<Integer, Object> getLockSegments() {
        return lockSegments;
    }

    /**
     * Builds a new map instead of editing the caller's map, and drops entries whose value is not a
     * Boolean, Integer or Double.
     */
    public void setLockSegments(Map<Integer, Object> lockSegments) {
        // normalize lockSegments to Integer values; Boolean values are the old format
        // example of old-format lockSegments: { "1" : true, "2" : true }
        // example of new format: { "1" : 1, "2" : 1 }

        Map<Integer, Object> convertedLockSegments = new HashMap<>();

        if (lockSegments != null && lockSegments.size() > 0 && !lockSegments.isEmpty()) {
            // Each entry is converted on its own; a Double such as 1.9 is truncated to 1, and an
            // entry holding a String is left out.
            for (Map.Entry<Integer, ?> entry : lockSegments.entrySet()) {
                // values may be Boolean, Integer or Double
                Object value = entry.getValue();

                if (value instanceof Boolean) {
                    // convert Boolean to new format
                    int convertedValue = Boolean.valueOf(value.toString().equals("true")) ? 2 : 1;
                    convertedLockSegments.put(entry.getKey(), convertedValue);
                } else if (value instanceof Integer) {
                    // already in new format
                    convertedLockSegments.put(entry.getKey(), (Integer) value);
                } else if (value instanceof Double) {
                    // Double values are truncated to Integer
                    convertedLockSegments.put(entry.getKey(), ((Double)value).intValue());
                }
            }
       }

        // If nothing was converted, the argument itself is kept, so null stays null and a map
        // holding only unrecognized values is stored unchanged; otherwise unrecognized entries are
        // lost.
        this.lockSegments = convertedLockSegments.isEmpty() ? lockSegments : convertedLockSegments;
    }
}
