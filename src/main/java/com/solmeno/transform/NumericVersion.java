/*
 * Version made of dot-separated integers compared numerically part by part, so 1.10 ranks above
 * 1.9 and trailing zero parts are ignored, making 1.2 equal to 1.2.0. The display name and raw
 * string are only returned to callers; ordering uses the parsed BigInteger array alone.
 */
package com.solmeno.transform;

import java.math.BigInteger;

public class NumericVersion
    implements Version
{

    private BigInteger[] numbers;
    private String displayName;
    private String version;

    /**
     * Each part is parsed as a BigInteger, so a non-numeric or empty part throws
     * NumberFormatException, while long numbers cannot overflow.
     */
    public static NumericVersion create(
        String displayName,
        String version,
        String[] parts)
    {
        BigInteger[] numbers = new BigInteger[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            numbers[i] = new BigInteger(parts[i]);
        }
        return new NumericVersion(displayName, version, numbers);

    }

    public static NumericVersion create(String displayName, String version)
    {
        // The regex escape splits on literal dots; a version with no dot yields one part.
        return create(displayName, version, version.split("\\."));
    }

    public static NumericVersion create(String version)
    {
        return create(version, version);
    }

    public NumericVersion(String version, BigInteger[] numbers)
    {
        this(version, version, numbers);
    }

    public NumericVersion(String displayName, String version, BigInteger[] numbers)
    {
        this.displayName = displayName;
        this.version = version;
        this.numbers = numbers;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public String getStringValue()
    {
        return this.version;
    }

    public int compareTo(Version o)
    {
        // Sentinel constants are checked by identity first: ANY matches everything, and MAX ranks
        // above and MIN below every numeric version.
        if (o == VersionConstants.ANY)
        {
            return 0;
        }
        if (o == VersionConstants.MAX)
        {
            return -1;
        }
        if (o == VersionConstants.MIN)
        {
            return 1;
        }
        if (o instanceof NumericVersion)
        {
            NumericVersion object = (NumericVersion) o;
            int i = 0;
            while (i < numbers.length && i < object.numbers.length)
            {
                int comparison = numbers[i].compareTo(object.numbers[i]);
                if (comparison != 0)
                {
                    return comparison;
                }
                i++;
            }
            // The arrays are different length. We're going to check to see
            // if the remaining ones are zero. If they are, then it should
            // be the same version.
            if (numbers.length > object.numbers.length)
            {
                // Our extra parts decide by their sign against zero: 1.2.3 versus 1.2 returns 1,
                // while 1.2.0 versus 1.2 falls through to 0.
                while (i < numbers.length)
                {
                    int comparison = numbers[i].compareTo(BigInteger.ZERO);
                    if (comparison != 0)
                    {
                        return comparison;
                    }
                    i++;
                }
            }
            else
            {
                // Object length is longer than ours.
                while (i < object.numbers.length)
                {
                    // Operands are reversed so the sign stays from our side: 1.2 versus 1.2.1
                    // gives ZERO.compareTo(1) = -1. Equal lengths also reach this branch, where
                    // the loop does not run.
                    int comparison = BigInteger.ZERO.compareTo(object.numbers[i]);
                    if (comparison != 0)
                    {
                        return comparison;
                    }
                    i++;
                }
            }
            return 0;
        }
        else
        {
            // Any other Version implementation cannot be ordered against a numeric one.
            throw new RuntimeException("Cannot compare this version.");
        }
    }

}
