/*
 * Parses a UTF-8 JSON stream into a Gson JsonObject.
 */
package com.solmeno.transform.mermaid.utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphLoader {

    private static final Logger log= LoggerFactory.getLogger(GraphLoader.class);
    public JsonObject load(InputStream inputStreamJsonGraph){
        try{
        JsonReader jsonReader=new JsonReader(new InputStreamReader(inputStreamJsonGraph, StandardCharsets.UTF_8));
        // Input whose top level is not an object fails here; this method does not close the
        // stream.
        JsonObject jsonGraph = JsonParser.parseReader(jsonReader).
                getAsJsonObject();
            return jsonGraph;
        }

        catch (Exception e){
            log.error("Error while parsing Input Stream to JSON Object due to "+e.getMessage());
            // Errors are logged and rethrown unchanged; only unchecked exceptions can reach here,
            // so no throws clause is needed.
            throw e;
        }


    }

}
