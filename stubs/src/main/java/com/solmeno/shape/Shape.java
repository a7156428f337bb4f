// Stand-in: the maker's shape-library package (com.solmeno.shape) cannot be had. This is a small
// working replacement holding only what the transform code calls (GXML importer, mermaid builders).
package com.solmeno.shape;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A library shape as read from its JSON file; only its "defaults" (e.g. "copyObject", a GON node)
 * are used.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Shape {

    private Map<String, Object> defaults = new LinkedHashMap<>();

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = defaults;
    }
}
