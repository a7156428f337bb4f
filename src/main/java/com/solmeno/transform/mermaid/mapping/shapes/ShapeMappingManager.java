/*
 * Builds, once at class load, a process-wide table from shape name to Mapping and answers lookups
 * from it. The table is filled in two passes: first every stencil id known to StencilManager gets
 * a NodeMapping naming that stencil, then the entries of the shapes/mappings.json resource are
 * added, replacing any stencil entry with the same name. Lookups for unknown names fall back to
 * the entry stored under "squareRect".
 */
package com.solmeno.transform.mermaid.mapping.shapes;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShapeMappingManager {

    private static final Logger log = LoggerFactory.getLogger(ShapeMappingManager.class);

    private static final String RESOURCE_PATH = "shapes/mappings.json";

    /**
     * Written only by the static block, then only read by getShapeMapping.
     */
    private static HashMap<String, Mapping> shapeNameToMappingsMap;
    static{
        ClassLoader classLoader =  ShapeMappingManager.class.getClassLoader();
        shapeNameToMappingsMap = new HashMap<>();
        // Calling StencilManager here forces its static loading first; that call is outside the
        // try below, so a failure there aborts this class's initialization as well.
        String []allStencilsIds = StencilManager.getStencilIds();
        if(allStencilsIds.length ==0 ){
            log.debug("No stencils added to shapeNameToMappings map");
        }
        for(String id : allStencilsIds){
            Mapping mapping = buildLibraryShapeMappings(id);
            mapping.setShapeName(id);
            shapeNameToMappingsMap.put(id,mapping);
        }
        // Any failure from here on, such as a missing resource or a malformed entry, is only
        // logged, and entries added before the failure stay in the map.
        try(InputStream is = classLoader.getResourceAsStream(RESOURCE_PATH)){
            InputStreamReader reader = new InputStreamReader(is);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(reader);
            JsonObject jsonObject = element.getAsJsonObject();
            JsonArray mappings = jsonObject.getAsJsonArray("shapeMappings");
            // Each entry lists one or more input shape names that share one target, given either
            // by a "dynamic" key or by a "defaults" object.
            for(JsonElement type : mappings){
                JsonObject mappingObject = type.getAsJsonObject();
                JsonArray inputShapes = mappingObject.getAsJsonArray("inputShape");
                // Declared per entry so the defaults are read once, on the entry's first shape,
                // and reused for its other shapes; for example inputShape ["a","b"] yields two
                // NodeMappings with identical values.
                String tid = null;
                String uid = null;
                int rotation = 0;
                boolean flipY = false;
                boolean flipX = false;
                String fill = null;
                for(JsonElement shapeName : inputShapes) {
                    String currentShapeType = shapeName.getAsString();
                    Mapping map;
                    // A "dynamic" key takes precedence, and "defaults" is then never read.
                    if (mappingObject.has("dynamic")){
                         map = new DynamicNodeMapping(mappingObject.getAsJsonPrimitive("dynamic").getAsString());
                         map.setShapeName(currentShapeType);
                         shapeNameToMappingsMap.put(currentShapeType, map);
                    }else {
                        // uid and tid must be present as strings; rotation, flipY, flipX and fill
                        // keep 0, false, false and null when absent.
                        if (tid == null || uid == null) {
                            JsonObject defaults = mappingObject.getAsJsonObject("defaults");
                            uid = defaults.getAsJsonPrimitive("uid").getAsString();
                            tid = defaults.getAsJsonPrimitive("tid").getAsString();
                            if(defaults.has("rotation")){
                                rotation = defaults.getAsJsonPrimitive("rotation").getAsInt();
                            }

                            if (defaults.has("flipY")){
                                flipY = defaults.getAsJsonPrimitive("flipY").getAsBoolean();
                            }

                            if (defaults.has("flipX")){
                                flipX = defaults.getAsJsonPrimitive("flipX").getAsBoolean();
                            }
                            if(defaults.has("fill")){
                                fill = defaults.getAsJsonPrimitive("fill").getAsString();
                            }
                        }
                        map = new NodeMapping(tid, uid, rotation, flipY, flipX, fill);
                        map.setShapeName(currentShapeType);
                        shapeNameToMappingsMap.put(currentShapeType, map);
                    }
                }
            }
        }catch(Exception e){
            log.error(String.format("Error %s while creating ShapeNameToMapping map", e.getMessage()));
        }
    }

    public Mapping getShapeMapping(String currentShapeType){
        // The debug line shows the uid for a NodeMapping or the resource for a DynamicNodeMapping,
        // so stencil-backed entries log null because their uid is null.
        if(!shapeNameToMappingsMap.isEmpty() && shapeNameToMappingsMap.containsKey(currentShapeType)){
            Mapping map = shapeNameToMappingsMap.get(currentShapeType);
            String solmenoShapeMapping = map instanceof NodeMapping ? ((NodeMapping) map).getUid()
                    : map instanceof DynamicNodeMapping ? ((DynamicNodeMapping)map).getShapeResource() : null;
            log.debug(String.format("fetched Solmeno Shape Mapping for Mermaid Shape \"%s\" => \"%s\"",currentShapeType,solmenoShapeMapping));
            return shapeNameToMappingsMap.get(currentShapeType);
        }else if(!shapeNameToMappingsMap.isEmpty() && !shapeNameToMappingsMap.containsKey(currentShapeType)) {
            log.warn("Mapping not present for shape type: " + currentShapeType + " (fallback to default shape rectangle)");
        }
        if(shapeNameToMappingsMap.isEmpty()){
            log.error("ShapeNameToMapping map is empty");
        }
        // Reached for unknown names and for an empty table; the result is null if no "squareRect"
        // entry was loaded.
        return shapeNameToMappingsMap.get("squareRect");
    }

    private static Mapping buildLibraryShapeMappings(String id){
        // The stencil id goes into tid, uid stays null and the other fields take their neutral
        // values.
        NodeMapping map = new NodeMapping(id,null,0,false,false,null);
        return map;
    }


}
