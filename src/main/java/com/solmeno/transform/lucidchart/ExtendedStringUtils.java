/*
 * Trims a string and removes at most one trailing dot, passing null through: ' a.b.. ' becomes
 * 'a.b.'.
 */
package com.solmeno.transform.lucidchart;

import org.apache.commons.lang3.StringUtils;

public class ExtendedStringUtils {

    public static String trimAndChopDot(String target) {
        if (target == null) {
            return null;
        }
        target = target.trim();
        return StringUtils.endsWith(target, ".") ? StringUtils.chop(target) : target;
    }
}
