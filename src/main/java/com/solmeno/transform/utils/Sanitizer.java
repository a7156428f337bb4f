/*
 * Replaces javascript: URLs with about:blank, either as one string or under url and href keys
 * anywhere in nested maps and lists.
 */
package com.solmeno.transform.utils;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sanitizer {
    private static final Logger logger = LoggerFactory.getLogger(Sanitizer.class);

    /**
     * Matches optional leading whitespace and then javascript: in any case. DOTALL lets the rest
     * span line breaks, so "  JavaScript:x" matches.
     */
    private static Pattern URL_XSS_PATTERN = Pattern.compile("^\\s*javascript:.*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Returns about:blank for a url that the pattern matches, else the url itself (null stays null).
     */
    public static String sanitizeUrl(String url) {
        if(url != null && URL_XSS_PATTERN.matcher(url).matches()) {
            logger.warn("XSS detected and replaced! Original value: {}. New Value: {}", url, "about:blank");
            return "about:blank";
        }
        return url;
    }

    /**
     * Walks maps and lists recursively, editing maps in place and returning the same object. A url
     * or href value is checked through its toString and replaced by the new string only if
     * sanitizing changes it. Such values are not descended into, while every other value is.
     */
    public static Object sanitizeGonUrls(Object object) {
        if(object instanceof Map) {
            ((Map) object).forEach((key, value) -> {
                if(key.equals("url") || key.equals("href")){
                    if(value != null) {
                        String newUrl = sanitizeUrl(value.toString());
                        if(!newUrl.equals(value.toString())) {
                            ((Map) object).replace(key.toString(), newUrl);
                        }
                    }
                }
                else {
                    sanitizeGonUrls(value);
                }
            });
        }
        else if(object instanceof List) {
            ((List) object).forEach(element -> {
                sanitizeGonUrls(element);
            });
        }

        return object;
    }

}
