package com.solmeno.transform.mermaid.utils;

import org.apache.commons.lang3.StringUtils;

// Extensions of functionality related to StringUtils class
public class ExtendedStringUtils {

    // trims surrounding whitespace, and chops trailing dot if present.
    public static String trimAndChopDot(String target) {
        if (target == null) {
            return null;
        }

        target = target.trim();
        // Only one trailing dot is removed, e.g. " a.. " gives "a.".
        return StringUtils.endsWith(target, ".") ? StringUtils.chop(target) : target;
    }
}
