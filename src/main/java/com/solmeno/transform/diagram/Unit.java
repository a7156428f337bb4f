package com.solmeno.transform.diagram;

import java.util.HashMap;
import java.util.Map;

/**
 * Units fall into three groups: spatial, scalar (percent, ratio) and angle. Conversion is only
 * meaningful within a group. to() does no group check, so callers guard with isSameType.
 */
public enum Unit
{
    /**
     * valueOf needs these exact lower-case names. getUnitFromString also takes abbreviations and
     * plurals in any case.
     */
    inch,
    foot,
    meter,
    centimeter,
    millimeter,
    point,
    pica,
    pixel,
    percent,
    ratio,
    degree,
    radian;

    /**
     * Used for conversions between pixels and real world units. Kept per thread, so each thread can convert
     * with its own pixels per inch. Accessed through {@link Unit#getPixelsPerInch()} and
     * {@link Unit#setPixelsPerInch(double)}.
     */
    private static final PixelsPerInch pixelsPerInch = new PixelsPerInch();

    /**
     * Every thread starts at 96 pixels per inch, and setPixelsPerInch changes only the calling
     * thread's value.
     */
    private static class PixelsPerInch extends ThreadLocal<Double>
    {
        @SuppressWarnings("boxing")
        @Override
        protected Double initialValue()
        {
            return 96.0;
        }
    }

    /**
     * Set the PIXEL_PER_INCH used for {@link Unit#pixel} to {@link Unit} conversions.
     * @param value the new PIXEL_PER_INCH value.
     */
    public static void setPixelsPerInch(double value)
    {
        pixelsPerInch.set(value);
    }

    public static double getPixelsPerInch()
    {
        return pixelsPerInch.get();
    }

    private static final double INCH_PER_METER = 39.37007874015748;
    private static final double INCH_PER_FOOT = 12;
    private static final double METER_PER_MILLIMETER = .001;
    private static final double METER_PER_CENTIMETER = .01;
    private static final double INCH_PER_PICA = 1 / 6d;
    private static final double INCH_PER_POINT = 1 / 72d;
    private static final double RATIO_TO_PERCENT = .01;
    private static final Map<String, Unit> UNIT_MAP = new HashMap<String, Unit>();

    /**
     * Looks up the unit for the given name or abbreviation, ignoring case.
     * 
     * @param unitString a string representation of the unit to get
     * @return the unit associated with the string value
     * @throws Exception if the string is not defined as a valid Unit.
     */
    public static synchronized Unit getUnitFromString(String unitString) throws Exception
    {
        // The table is filled on the first lookup, not when the class loads. Keys are lower case,
        // which is why the name is lowercased below.
        if (UNIT_MAP.isEmpty())
        {
            UNIT_MAP.put("in", inch);
            UNIT_MAP.put("inch", inch);
            UNIT_MAP.put("inches", inch);

            UNIT_MAP.put("ft", foot);
            UNIT_MAP.put("foot", foot);
            UNIT_MAP.put("feet", foot);

            UNIT_MAP.put("m", meter);
            UNIT_MAP.put("meter", meter);
            UNIT_MAP.put("meters", meter);

            UNIT_MAP.put("cm", centimeter);
            UNIT_MAP.put("centimeter", centimeter);
            UNIT_MAP.put("centimeters", centimeter);

            UNIT_MAP.put("mm", millimeter);
            UNIT_MAP.put("millimeter", millimeter);
            UNIT_MAP.put("millimeters", millimeter);

            UNIT_MAP.put("pt", point);
            UNIT_MAP.put("point", point);
            UNIT_MAP.put("points", point);

            UNIT_MAP.put("pc", pica);
            UNIT_MAP.put("pica", pica);
            UNIT_MAP.put("picas", pica);

            // define pixel in a couple different ways.
            UNIT_MAP.put("px", pixel);
            UNIT_MAP.put("pixel", pixel);
            UNIT_MAP.put("pixels", pixel);

            UNIT_MAP.put("%", percent);
            UNIT_MAP.put("percent", percent);

            UNIT_MAP.put("ratio", ratio);

            UNIT_MAP.put("degs", degree);
            UNIT_MAP.put("degree", degree);
            UNIT_MAP.put("degrees", degree);

            UNIT_MAP.put("rads", radian);
            UNIT_MAP.put("radian", radian);
            UNIT_MAP.put("radians", radian);
        }

        // Matching ignores case, so "PX" and "Px" both find pixel. A null name throws
        // NullPointerException here, not the Exception below.
        unitString = unitString.toLowerCase();

        if (UNIT_MAP.containsKey(unitString))
        {
            return UNIT_MAP.get(unitString);
        }

        throw new Exception("Unit " + unitString + " not found.");
    }

    /**
     * Converts this unit to the toUnit provided and returns the result. e.g. 16 Unit.Inches.to(Unit.Feet) = 1.3333
     * 
     * @param toUnit
     *        the toUnit unit to convert to.
     * @return the converted value.
     */
    public double to(final Unit toUnit)
    {
        // This is the ratio of each unit's size in its group's default unit. At 96 ppi, foot to
        // inch is 1152 / 96 = 12, and degree to radian is about 0.01745. Converting a unit to
        // itself gives exactly 1.
        return (this != toUnit) ? this.toDefaultUnit() / toUnit.toDefaultUnit() : 1;
    }

    public String getAbbreviation()
    {
        String abbreviation;
        switch (this)
        {
            case inch:
                abbreviation = "in";
                break;
            case foot:
                abbreviation = "ft";
                break;
            case millimeter:
                abbreviation = "mm";
                break;
            case centimeter:
                abbreviation = "cm";
                break;
            case meter:
                abbreviation = "m";
                break;
            case point:
                abbreviation = "pt";
                break;
            case pica:
                abbreviation = "pc";
                break;
            case percent:
                abbreviation = "%";
                break;
            case pixel:
                abbreviation = "px";
                break;
            case degree:
                abbreviation = "degs";
                break;
            case radian:
                abbreviation = "rads";
                break;
            // ratio has no abbreviation and gets an empty string, so ratio values print as bare
            // numbers. Every other abbreviation is a key accepted by getUnitFromString.
            default:
                abbreviation = "";
        }
        return abbreviation;
    }

    /**
     * Returns the size of one of this unit in the default unit of its type (pixels, ratio or radians).
     * 
     * @return the factor to the default unit.
     */
    public double toDefaultUnit()
    {
        double pixels;
        switch (this)
        {
            /*
             * pixel is the default unit.
             */
            case inch:
                // Pixels per inch is read at each call, so conversions follow the current thread's
                // setting. A value held in inches reads as a different pixel count after
                // setPixelsPerInch.
                pixels = pixelsPerInch.get();
                break;
            case foot:
                pixels = pixelsPerInch.get() * INCH_PER_FOOT;
                break;
            case millimeter:
                // At 96 ppi, one millimeter is 96 * 39.37 * 0.001, about 3.78 pixels.
                pixels = pixelsPerInch.get() * INCH_PER_METER * METER_PER_MILLIMETER;
                break;
            case centimeter:
                pixels = pixelsPerInch.get() * INCH_PER_METER * METER_PER_CENTIMETER;
                break;
            case meter:
                pixels = pixelsPerInch.get() * INCH_PER_METER;
                break;
            case pica:
                pixels = pixelsPerInch.get() * INCH_PER_PICA;
                break;
            case point:
                pixels = pixelsPerInch.get() * INCH_PER_POINT;
                break;
            case percent:
                // 50 percent is 0.5 ratio.
                pixels = RATIO_TO_PERCENT;
                break;
            case degree:
                pixels = Math.toRadians(1);
                break;
            // ratio and radian fall through to here as well, since each is the default unit of its
            // group.
            case pixel:
            default:
                pixels = 1;
                break;
        }
        return pixels;
    }

    public boolean isSameType(Unit unit)
    {
        // Each unit belongs to exactly one group, so this is true only when both units share a
        // group.
        return (this.isSpatial() == unit.isSpatial() && this.isScalar() == unit.isScalar() && this.isAngle() == unit.isAngle());
    }

    public boolean isSpatial()
    {
        return (this == inch || this == foot || this == millimeter
            || this == point || this == pica || this == meter
            || this == centimeter || this == pixel);
    }

    public boolean isScalar()
    {
        return (this == percent || this == ratio);
    }

    public boolean isAngle()
    {
        return (this == radian || this == degree);
    }
}
