/*
 * Four shared sentinel versions, each an anonymous class returning the same string value, so only
 * the display name and compareTo tell them apart.
 */
package com.solmeno.transform;

public class VersionConstants {

    /**
     * Version for "all versions."
     */
    public static final Version ANY = new Version() {
        @Override
        public String getDisplayName()
        {
            return "Any";
        }

        @Override
        public String getStringValue()
        {
            return "";
        }

        @Override
        public int compareTo(final Version o)
        {
            // Returns 0 for every argument, so ANY sorts as equal to any version it is compared
            // with.
            return 0;
        }
    };

    /**
     * The earliest version; compares as less than every other version.
     */
    public static final Version MIN = new Version() {
        @Override
        public String getDisplayName()
        {
            return "Earliest";
        }

        @Override
        public String getStringValue()
        {
            return "";
        }

        @Override
        public int compareTo(final Version o)
        {
            // The identity check means only MIN itself gives 0; every other version, ANY and
            // UNKNOWN included, gives -1. ANY.compareTo(MIN) still returns 0, so the result
            // depends on which side calls.
            return o == this ? 0 : -1;
        }
    };

    /**
     * The latest version; compares as greater than every other version.
     */
    public static final Version MAX = new Version() {
        @Override
        public String getDisplayName()
        {
            return "Latest";
        }

        @Override
        public String getStringValue()
        {
            return "";
        }

        @Override
        public int compareTo(final Version o)
        {
            // Mirrors MIN: 0 only for itself, 1 for every other version.
            return o == this ? 0 : 1;
        }
    };

    /**
     * For when we don't need a version.
     */
    public static final Version UNKNOWN = new Version()
    {
        @Override
        public String getDisplayName()
        {
            return "unknown";
        }

        @Override
        public String getStringValue()
        {
            return "";
        }

        @Override
        public int compareTo(final Version o)
        {
            // Like ANY, it compares equal to everything.
            return 0;
        }
    };
}
