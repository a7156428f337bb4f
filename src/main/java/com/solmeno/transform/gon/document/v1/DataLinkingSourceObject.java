package com.solmeno.transform.gon.document.v1;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data-linking source of a csv embedded resource, kept as the JSON object the document holds.
 */
public class DataLinkingSourceObject extends LinkedHashMap<String, Object> {

    public DataLinkingSourceObject() {
    }

    public DataLinkingSourceObject(Map<String, ?> source) {
        super(source);
    }
}
