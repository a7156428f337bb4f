/*
 * Versions have display and string forms and can be ordered.
 */
package com.solmeno.transform;

public interface Version extends Comparable<Version>
{
    String getDisplayName();
    String getStringValue();
}
