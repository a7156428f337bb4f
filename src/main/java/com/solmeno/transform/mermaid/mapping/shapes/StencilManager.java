/*
 * Loads stencil templates from numbered JSON resources at class load and exposes them by id
 * through static lookups. Each resource's "tid" may be a single id or an array of ids, all mapped
 * to that file's "template" string.
 */
package com.solmeno.transform.mermaid.mapping.shapes;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StencilManager {

    private static final Logger log = LoggerFactory.getLogger(StencilManager.class);

    private static final HashMap<Object,String> stencilMap = new HashMap<>();

    /**
     * Only files numbered below this count are read, so 0.json through 8.json.
     */
    private static final int STENCIL_COUNT = 9;

    static {
        try{
            for (int stencilIndex = 0; stencilIndex < STENCIL_COUNT ; stencilIndex++) {
                try(InputStream inputStream = StencilManager.class.getClassLoader().getResourceAsStream("shapes/mermaid/stencils/"+Integer.toString(stencilIndex)+".json")) {
                    try(Scanner stencilFile = new Scanner(inputStream)) {
                        // The \A delimiter makes the single token span the whole stream.
                        JSONObject stencil = new JSONObject(stencilFile.useDelimiter("\\A").next());
                        Object stencilId = stencil.get("tid");
                        // A tid of any other type is skipped, and a later file reusing an id
                        // replaces the earlier template.
                        if(stencilId instanceof String){
                                stencilMap.put((String)stencilId, stencil.getString("template"));
                        }else if (stencilId instanceof JSONArray){
                            JSONArray StencilIdArray = (JSONArray)stencilId;
                            for(int i = 0 ; i < StencilIdArray.length() ; i++){
                                stencilMap.put(StencilIdArray.getString(i),stencil.getString("template"));
                            }
                        }
                    }
                }
            }
        }catch (Exception ex){
            // Any missing file or parse error is rethrown, so the class fails to initialize rather
            // than starting with a partial map.
            log.error(String.format("Error %s while creating stencil map", ex.getMessage()));
            throw new RuntimeException(ex);
        }

    }

    public static String[] getStencilIds(){
        // Order follows HashMap iteration and carries no meaning.
        return stencilMap.keySet().toArray(new String[0]);
    }

    public static boolean hasStencilTemplate(String id){
        return stencilMap.containsKey(id);
    }

    public static String getStencilTemplate(String id){
        return stencilMap.get(id);
    }

}
