package com.solmeno.transform.diagram;

import com.solmeno.transform.TransformUtils;

import java.util.Arrays;
import java.util.List;

/**
 * A number paired with its unit. The number is stored in that unit and converted through Unit.to
 * only when read or written in another unit.
 */
public class UnitValue implements Comparable<UnitValue>
{
    private double value;
    private Unit unit;
    /**
     * Whether or not value is currently locked. While locked, setValue makes no changes.
     */
    private boolean locked;

    /**
     * Override units for toString only
     */
    private static Unit PRINT_POSITION_UNIT = null;
    /**
     * These print overrides are shared by all threads, unlike pixels per inch, and affect only
     * toString().
     */
    private static Unit PRINT_ROTATION_UNIT = null;
    private static Unit PRINT_SCALE_UNIT = null;

    public static void setPrintPositionUnit(Unit printUnit)
    {
        PRINT_POSITION_UNIT = printUnit;
    }

    public static void setPrintRotationUnit(Unit printUnit)
    {
        PRINT_ROTATION_UNIT = printUnit;
    }

    public static void setPrintScaleUnit(Unit printUnit)
    {
        PRINT_SCALE_UNIT = printUnit;
    }

    public UnitValue(Unit unit)
    {
        this(0, unit);
    }

    public UnitValue(double value, Unit unit)
    {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Returns a copy of the given UnitValue
     */
    public UnitValue(UnitValue copy)
    {
        // The lock is not copied. Copies, including results built from new UnitValue(this), start
        // unlocked.
        this.value = copy.getValue();
        this.unit = copy.getUnit();
    }

    public static UnitValue pixels(double value)
    {
        return new UnitValue(value, Unit.pixel);
    }

    public boolean isValidValue()
    {
        return !Double.isInfinite(this.value) && !Double.isNaN(this.value);
    }

    /**
     * Gets the original value in the given {@link Unit}.
     * 
     * @param unit
     *        the unit to get the value in.
     * @return the original value in the specified {@link Unit}
     * @throws InvalidUnitException
     */
    public double getValue(Unit unit)
    {
        return getValue() * this.unit.to(unit);
    }

    /**
     * Gets the original value in the original {@link Unit} type.
     *
     * @return the original value.
     */
    public double getValue()
    {
        if (!this.unit.isSameType(this.unit))
        {
            throw new InvalidUnitException(this.unit, this.unit);
        }
        return this.value;
    }

    /**
     * Set the value to the newValue specified. This assumes that the newValue is converted to the same unit
     * type this value is currently in.
     * 
     * @param newValue
     */
    public void setValue(double newValue)
    {
        // check to see if we're locked for changes.
        if (!this.locked)
        {
            this.value = newValue;
        }
    }

    public void setValue(UnitValue unitValue)
    {

        if (unitValue == null)
        {
            // Null sets zero in the current unit, still subject to the lock.
            setValue(0.0);
            return;
        }

        if (!this.unit.isSameType(unitValue.unit))
        {
            throw new InvalidUnitException(this.unit, unitValue.unit);
        }

        // The type check above runs first, so a mismatched unit throws even while locked.
        if (!locked)
        {
            this.setValue(unitValue.getValue(), unitValue.getUnit());
        }
    }

    public void setValue(double newValue, Unit newUnit)
    {
        /*
         * Quick check to make sure we're not trying to set another unit type on this one.
         */
        if (!this.unit.isSameType(newUnit))
        {
            throw new InvalidUnitException(this.unit, newUnit);
        }

        // check to see if we're locked for changes.
        if (!locked)
        {
            // The value is converted into the held unit, e.g. setting 2 foot on an inch value
            // stores 2 * 12 = 24.
            this.value = newValue * newUnit.to(this.unit);
        }
    }

    public Unit getUnit()
    {
        return this.unit;
    }

    /**
     * This actually changes the unit to the new one and does not convert any underlying
     * units data.
     * 
     * @param newUnit
     */
    public void setUnit(Unit newUnit)
    {
        // This only relabels: 5 inch becomes 5 pixel, not 480.
        this.unit = newUnit;
    }

    /**
     * Explicitly changes the unit *and* converts the values to the new unit type ONLY if the newType specified
     * is a valid type. e.g. cannot change feet to percent because percent is not part of the same unit type as
     * spatial units.
     * 
     * @param newUnit
     */
    public void changeUnit(Unit newUnit)
    {
        if (!this.unit.isSameType(newUnit))
        {
            throw new InvalidUnitException(this.unit, newUnit);
        }

        // This converts and then relabels, e.g. 2 inch to pixel at 96 ppi becomes 192. It ignores
        // the lock, and the quantity itself stays the same.
        value*= this.unit.to(newUnit);
        this.unit = newUnit;
    }

    /**
     * Subtracts the given unit value from the current values unit and stores the result in the out parameter.
     * 
     * @param uv
     * @param out
     * @return
     */
    public UnitValue subtract(UnitValue uv, UnitValue out)
    {
        // Both checks run before out is written, so on a mismatch out is left unchanged.
        if (!unit.isSameType(uv.unit))
        {
            throw new InvalidUnitException(unit, uv.unit);
        }

        if (!unit.isSameType(out.unit))
        {
            throw new InvalidUnitException(unit, out.unit);
        }

        // The difference is computed in this unit, then converted into out's unit by setValue. out
        // may be this or uv, because both operands are read before out is written.
        out.setValue(this.value - uv.getValue(this.unit), this.unit);
        return out;
    }

    public UnitValue subtract(UnitValue uv)
    {
        return this.subtract(uv, new UnitValue(this));
    }

    public UnitValue add(UnitValue uv, UnitValue out)
    {
        if (!unit.isSameType(uv.unit))
        {
            throw new InvalidUnitException(unit, uv.unit);
        }

        if (!unit.isSameType(out.unit))
        {
            throw new InvalidUnitException(unit, out.unit);
        }

        out.setValue(this.value + uv.getValue(this.unit), this.unit);

        // Put result on out
        return out;
    }

    public UnitValue add(UnitValue uv)
    {
        return this.add(uv, new UnitValue(this));
    }

    public UnitValue multiply(UnitValue uv, UnitValue out)
    {
        // check the unit types.
        if (this.unit.isScalar() && uv.unit.isScalar())
        {
            if (!out.unit.isScalar())
            {
                throw new InvalidUnitException(out.unit, Unit.ratio);
            }
            out.setValue(this.value * uv.getValue(Unit.ratio), this.unit);
        }
        else if (!this.unit.isScalar() && uv.unit.isScalar())
        {

            if (!out.unit.isSameType(this.unit))
            {
                throw new InvalidUnitException(out.unit, this.unit);
            }
            // The scalar is read as a ratio, so 10 px times 50 percent gives 5 px.
            out.setValue(this.value * uv.getValue(Unit.ratio), this.unit);

        }
        else if (this.unit.isScalar() && !uv.unit.isScalar())
        {
            if (!out.unit.isSameType(uv.unit))
            {
                throw new InvalidUnitException(out.unit, uv.unit);
            }
            // uv is read directly in out's unit, so no further conversion is needed.
            out.setValue(this.getValue(Unit.ratio) * uv.getValue(out.unit));
        }
        else
        {
            // if we get here, we have an error because the types cannot be multiplied together.
            throw new InvalidUnitException(out.unit, this.unit);
        }

        // Put result on out
        return out;
    }

    public UnitValue multiply(UnitValue uv)
    {
        // populate this with our info to start out with, then multiply it.
        Unit newUnit = (uv.unit.isScalar()) ? this.unit : uv.unit;
        return this.multiply(uv, new UnitValue(newUnit));
    }

    /**
     * Divides this value by the value specified.
     * 
     * @param uv
     * @param out
     *        the resultant value.
     * @return
     */
    public UnitValue divide(UnitValue uv, UnitValue out)
    {
        // check the unit types.
        if (this.unit.isSameType(uv.unit))
        {
            if (!out.unit.isScalar())
            {
                throw new InvalidUnitException(out.unit, Unit.ratio);
            }

            out.setValue(this.value / uv.getValue(this.unit), Unit.ratio);

        }
        else if (uv.unit.isScalar())
        {
            // dividing by a scalar keeps this unit type.

            if (!out.unit.isSameType(this.unit))
            {
                throw new InvalidUnitException(out.unit, this.unit);
            }

            // 10 px / 50 percent = 10 / 0.5 = 20 px. A zero divisor gives infinity or NaN rather
            // than an exception, which isValidValue reports.
            out.setValue(this.value / uv.getValue(Unit.ratio), this.unit);

        }
        else
        {
            // if we get here, we have an error because the divisor is neither of the same type nor a scalar.
            throw new InvalidUnitException(uv.unit, this.unit);
        }

        // Put result on out
        return out;
    }

    public UnitValue divide(UnitValue uv)
    {
        // populate this with our info to start out with, then divide it.
        Unit newUnit = (this.unit.isSameType(uv.unit)) ? Unit.ratio : this.unit;
        return this.divide(uv, new UnitValue(newUnit));
    }

    /**
     * Clamps this values value to the min and max range specified.
     * 
     * @param min
     *        the minimum clamping bound.
     * @param max
     *        the maximum clamping bound.
     * @return the resultant value stored in a new UnitValue object.
     */
    public UnitValue clamp(UnitValue min, UnitValue max)
    {
        UnitValue outValue = this.clamp(min, max, new UnitValue(this));
        return outValue;
    }

    public UnitValue clamp(final double minBound, final double maxBound, final Unit unit)
    {
        return clamp(new UnitValue(minBound, unit), new UnitValue(maxBound, unit));
    }

    /**
     * Clamps this values value to the min and max range specified. I.e. make sure this == min <= out <= max.
     * 
     * @param min
     *        the minimum clamping bound.
     * @param max
     *        the maximum clamping bound.
     * @param outValue
     *        the resultant value.
     * @return
     */
    public UnitValue clamp(final UnitValue min, final UnitValue max, final UnitValue outValue)
    {
        // The bounds are converted to this unit first. If min exceeds max, the outer min wins and
        // the result is max.
        final double outVal = Math.min(Math.max(min.getValue(this.unit), this.value), max.getValue(this.unit));
        outValue.setValue(outVal, this.unit);
        return outValue;
    }

    public UnitValue clamp(final double minV, final double maxV, final Unit unit, UnitValue outV)
    {
        return clamp(new UnitValue(minV, unit), new UnitValue(maxV, unit), outV);
    }

    /**
     * Gets the absolute value.
     * 
     * @return
     */
    public UnitValue absoluteValue()
    {
        return absoluteValue(new UnitValue(this));
    }

    public UnitValue absoluteValue(UnitValue result)
    {
        result.setValue(Math.abs(value), unit);
        return result;
    }

    /**
     * Compute the value between this and endPoint. Essential it returns this + t * (endPoint - this)
     * 
     * @param endPoint
     *        the maximum linear interpolation bound.
     * @param t
     *        the interpolant between this and the endPoint
     * @param res
     *        the result of the t linear interpolant.
     * @return
     */
    public UnitValue lerp(final UnitValue endPoint, final UnitValue t, UnitValue res)
    {
        // Order matters. res is overwritten at each step, and each step reads res before writing
        // it. So res must not be this or t, or the start point or the interpolant is lost before
        // it is used. E.g. 10 px to 30 px at t = 0.25 ratio gives 20 * 0.25 + 10 = 15 px.
        endPoint.subtract(this, res);
        res.multiply(t, res);
        res.add(this, res);
        return res;
    }

    public UnitValue lerp(final UnitValue endPoint, final UnitValue t)
    {
        return this.lerp(endPoint, t, new UnitValue(this));
    }

    /**
     * Converts this to a negative result
     * 
     * @return
     */
    public UnitValue negate()
    {
        UnitValue out = new UnitValue(this);
        return negate(out);
    }

    public UnitValue negate(UnitValue out)
    {
        out.setValue(this.value * -1, unit);
        return out;
    }

    /**
     * Ceilings the current value.
     * 
     * @return
     */
    public UnitValue ceil()
    {
        return ceil(new UnitValue(this));
    }

    public UnitValue ceil(UnitValue out)
    {
        out.setValue(this.value, unit);
        // Rounding happens in out's unit, after the value is converted into it.
        out.value = Math.ceil(out.value);
        return out;
    }

    /**
     * Floors the current value.
     * 
     * @return
     */
    public UnitValue floor()
    {
        return floor(new UnitValue(this));
    }

    public UnitValue floor(UnitValue out)
    {
        out.setValue(this.value, unit);
        out.value = Math.floor(out.value);
        return out;
    }

    /**
     * Locks the current value.
     * 
     * @param locked
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Returns whether or not the value is currently locked.
     * 
     * @return
     */
    public boolean isLocked()
    {
        return this.locked;
    }

    /**
     * Returns the distance between this and the position specified. NOTE: this throws an
     * {@link InvalidUnitException} if the unit types are not of the same unit type, e.g. distance between a
     * pixel position and a percent position cannot be determined.
     * 
     * @param dest
     *        the destination point to get the distance to.
     * @return
     */
    public UnitValue distanceTo(UnitValue dest)
    {
        return this.distanceTo(dest, new UnitValue(this.unit));
    }

    public UnitValue distanceTo(UnitValue dest, UnitValue outVal)
    {
        // The result is never negative. A dest from another group throws InvalidUnitException
        // through subtract.
        return this.subtract(dest, outVal).absoluteValue(outVal);
    }

    /**
     * Closest compares this value to the list of comparison values and determines the lesser of all
     * differences and returns that.
     * 
     * @param comparisonValues
     * @return
     */
    public UnitValue closest(UnitValue... comparisonValues)
    {
        return closest(Arrays.asList(comparisonValues));
    }

    public UnitValue closest(List<UnitValue> comparisonValues)
    {
        double lastDistance = Double.MAX_VALUE;
        // An empty list returns null. Ties keep the earlier element, because only a strictly
        // smaller distance replaces it.
        UnitValue closestValue = comparisonValues.size() > 0 ? comparisonValues.get(0) : null;
        for (UnitValue comparisonValue : comparisonValues)
        {
            double distance = distanceTo(comparisonValue).getValue(this.unit);
            if (distance < lastDistance)
            {
                lastDistance = distance;
                closestValue = comparisonValue;
            }
        }
        return closestValue;
    }

    public boolean isBetween(UnitValue lowValue, UnitValue highValue)
    {
        // Both ends are exclusive. A value equal to a bound, as judged by equals, is not between.
        return this.compareTo(lowValue) > 0 && this.compareTo(highValue) < 0;
    }

    /**
     * Gets the string representation of this value in the given unit.
     * 
     * @param convertToUnit
     *        the unit to convert to.
     * @return a string representation in the given unit
     */
    public String toString(Unit convertToUnit)
    {
        double tempValue = getValue(convertToUnit);

        // The number is concatenated as a double, e.g. 1 inch at 96 ppi as pixel gives "96.0px".
        return tempValue + convertToUnit.getAbbreviation();
    }

    /**
     * Gets the toString version of this object converted in the proper global print unit.
     */
    @Override
    public String toString()
    {
        Unit printUnit = this.unit;
        // Only the override for this value's group applies. A null override keeps the value's own
        // unit.
        if (this.unit.isSpatial() && PRINT_POSITION_UNIT != null)
        {
            printUnit = PRINT_POSITION_UNIT;
        }
        else if (this.unit.isAngle() && PRINT_ROTATION_UNIT != null)
        {
            printUnit = PRINT_ROTATION_UNIT;
        }
        else if (this.unit.isScalar() && PRINT_SCALE_UNIT != null)
        {
            printUnit = PRINT_SCALE_UNIT;
        }

        return toString(printUnit);
    }

    /**
     * @param obj
     * @return whether or not the two objects are nearly the same value.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof UnitValue)
        {
            // The units may differ: at 96 ppi, 1 inch equals 96 pixel.
            final UnitValue other = (UnitValue) obj;
            //basically converting to the same unit (this) and testing for similarity.
            return TransformUtils.similar(this.value, other.getValue(this.unit));
        }
        return false;
    }

    /**
     * Compares this {@link UnitValue} object with the given object
     *
     * @param obj
     *        the object to compare
     * @return a negative {@link Integer} if this {@link UnitValue} is less that the given object value. A
     *         positive number if it's greater than the given object value.
     */
    @Override
    public int compareTo(UnitValue obj)
    {
        if (obj instanceof UnitValue)
        {
            UnitValue otherUnit = (obj);
            // subtract throws InvalidUnitException for units of different groups, so only like
            // values compare. Equality goes through equals, so nearly equal values compare as 0.
            UnitValue result = this.subtract(otherUnit);
            if (result.equals(new UnitValue(this.unit)))
            {
                return 0;

            }
            else if (result.getValue() < 0)
            {
                return -1;
            }
            else
            {
                return 1;
            }
        }
        return 0;
    }
}
