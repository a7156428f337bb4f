/*
 * Builds a static table from bundled JSON stencil resources, mapping a composed stencil id to that
 * stencil's "template" string, and answers id listings and lookups from it. Loading happens once,
 * in the static initializer, which reads resources numbered 0 to STENCIL_COUNT - 1 and derives
 * each key with getMappingIdFromstencil; that method also registers identifier-bearing stencils
 * with ShapeMappingManager.
 */
package com.solmeno.transform.drawio.mapping.shapes;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class StencilManager {
    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();
    private static final HashMap<Object, String> stencilMap;
    private static final int STENCIL_COUNT = 8267;

    static {
        stencilMap = new HashMap<>();
        try {
            for (int i = 0; i < STENCIL_COUNT; i++) {
                // A missing resource, unparsable JSON or a missing "tid" or "template" key reaches
                // the outer catch, is reported, and is rethrown, so class initialization fails.
                try (InputStream inputStream = StencilManager.class.getClassLoader().getResourceAsStream("shapes/stencils/" + Integer.toString(i) + ".json");
                     Scanner scanner = new Scanner(inputStream)) {
                    // The \\A delimiter makes next() return the whole stream as one token.
                    JSONObject stencil = new JSONObject(scanner.useDelimiter("\\A").next());
                    String stencilId = getMappingIdFromstencil(stencil);
                    // When two files compose the same id, the later one's template replaces the
                    // earlier.
                    stencilMap.put(stencilId, stencil.getString("template"));
                }
            }
        } catch (Exception e) {
            batchConverterLogHandler.addReportMessage("Error loading stencil templates: " + e);
            throw new RuntimeException(e);
        }
    }

    public static String[] getStencilIds() {
        return stencilMap.keySet().toArray(new String[0]);
    }

    public static boolean hasStencilTemplate(String id) {
        return stencilMap.containsKey(id);
    }

    public static String getStencilTemplate(String id) {
        return stencilMap.get(id);
    }

    public static String getMappingIdFromstencil(JSONObject stencil) {
        String tid = stencil.getString("tid");
        JSONObject uniqueIdentifier = stencil.has("uniqueIdentifiers") ? (JSONObject) stencil.get("uniqueIdentifiers") : null;
        String stencilId = tid;
        Map<String, String> uniqueIdentifiers = new HashMap<String, String>();
        if (uniqueIdentifier != null) {
            for (String key : uniqueIdentifier.keySet()) {
                String value = uniqueIdentifier.getString(key);
                uniqueIdentifiers.put(key, value);
                // Example: tid "t1" with uniqueIdentifiers {"k":"v"} gives "t1.v"; values are
                // appended in the JSONObject's key iteration order.
                stencilId = stencilId + "." + value;
            }
            ShapeMappingManager.setMappingIdToUniqueIdentifier(new ShapeUniqueIdentifier(tid, uniqueIdentifiers), stencilId);
        }
        return stencilId;
    }

}
