/*
 * Base for the Lucidchart transformers: declares the Lucidchart MIME type with the json extension
 * and reports the full MIN to MAX version range. Subclasses call loadGraph to parse an input
 * stream into a Gson JsonObject through a new GraphLoader.
 */
package com.solmeno.transform.lucidchart.importer;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.lucidchart.mxgraph.GraphLoader;
import com.solmeno.transform.util.mime.MimeType;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class LucidchartTransformer implements Transformer {

	public static final MimeType MIME_TYPE = MimeType.create(
			"Lucidchart Diagram", 
			"application/x-lucidchart.diagram",
            new String[] {"json"});
	
    
    public Version getMinimumSupportedVersion() {
        return VersionConstants.MIN;
    }

    public Version getMaximumSupportedVersion() {
        return VersionConstants.MAX;
    }

    public MimeType getMimeType() {
        return MIME_TYPE;
    }
    
    protected JsonObject loadGraph(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        // A fresh loader for each call keeps nothing between loads; its checked XML and IO
        // exceptions go to the caller.
        GraphLoader loader = new GraphLoader();

        return loader.load(inputStream);
    }
}
