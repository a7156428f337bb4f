package com.solmeno.transform.adapter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * Converts UUID strings into valid integer values via the following logic:
 * <pre>
 * - null input       --> 0
 * - number string    --> the number as an int (0 if it is not an int)
 * - other string     --> 0
 * </pre>
 * <b>NOTE:</b> The value type is {@link Object} because some XML has UUIDs that start
 * with a hyphen, which cannot be bound directly to an integer.
 */
public class UUIDToIntegerAdapter extends XmlAdapter<Object, Integer> {

    /**
     * Converts various string/integer representations into a valid integer value.
     *
     * @param v the value to be converted
     * @return Zero for null input, UUID strings and unparsable nums.
     * Valid integer value for all else.
     */
    @Override
    public Integer unmarshal(final Object v) throws Exception {
        if (v == null) {
            return 0;
        }

        // Any bound value, whether a String or an Integer, is read through its toString form.
        final String value = v.toString();

        // isCreatable also accepts forms that toInt cannot read, and toInt falls back to 0 for
        // them. "42" gives 42 and "-7" gives -7, while "1.5" and "3000000000" give 0.
        return NumberUtils.isCreatable(value)
                ? NumberUtils.toInt(value)
                : 0;
    }

    /**
     * Returns the value unchanged.
     *
     * @param v the value to be serialized
     * @return the same value
     */
    @Override
    public Object marshal(final Integer v) throws Exception {
        // Written back as the Integer itself, so a value read as 0 from a UUID stays 0 on output.
        return v;
    }

}
