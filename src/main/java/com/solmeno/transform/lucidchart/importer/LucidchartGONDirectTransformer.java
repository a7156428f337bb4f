/*
 * Reads a Lucidchart JSON stream as UTF-8 and parses it with Gson into a generic map, then prints
 * that map to standard output. The public transform creates a fresh inner worker for each call and
 * delegates to it. The worker reads the enclosing instance's Gson field, which is the only state
 * the calls share. Any failure while reading or parsing surfaces as an ImportException.
 */
package com.solmeno.transform.lucidchart.importer;

import com.solmeno.transform.DirectTransformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.util.mime.MimeType;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts Lucidchart input to Solmeno JSON. Each call to transform builds its own inner worker, so
 * no parse state is shared between calls.
 */
public class LucidchartGONDirectTransformer implements DirectTransformer {

    private final static Logger logger = LoggerFactory.getLogger(LucidchartGONDirectTransformer.class);

    private final Gson gson = new Gson();

    public static final MimeType INPUT_MIME_TYPE = MimeType.APPLICATION_LUCIDCHART;
    public static final MimeType OUTPUT_MIME_TYPE = MimeType.SOLMENO_JSON;

    /**
     * Non-static inner class, so it can reach the enclosing instance's Gson; transform creates one
     * per call.
     */
    class ThreadSafeLucidchartGONDirectTransformer {
        
        public void transform(InputStream inputStream, OutputStream outputStream, TransformerOptions options) throws ImportException{
            
            Map<String, Object> document = null;
            
            try {
                final JsonReader reader = new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                // Gson turns a top-level JSON object into a Map with nested objects as maps; the
                // cast to Map<String, Object> is unchecked.
                document = (Map<String, Object>) gson.fromJson(reader, Map.class);
                System.out.println(document);
            } catch (Exception e){
                // Catching Exception folds syntax, IO and cast errors into one ImportException
                // that keeps the cause.
                throw new ImportException("Could not generate the LucidChart document", e);
            }
        }

      }
    
    public MimeType getInputMimeType() {
        return INPUT_MIME_TYPE;
    }

    public MimeType getOutputMimeType() {
        return OUTPUT_MIME_TYPE;
    }

    public void transform(InputStream inputStream, OutputStream outputStream, TransformerOptions options) throws ImportException, ExportException {
        ThreadSafeLucidchartGONDirectTransformer transformer = new ThreadSafeLucidchartGONDirectTransformer();
        transformer.transform(inputStream, outputStream, options);
    }
}
