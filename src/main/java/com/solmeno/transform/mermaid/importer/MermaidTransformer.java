/*
 * Base Mermaid transformer that reports the supported version range and MIME type, and loads graph
 * JSON from a stream through GraphLoader.
 */
package com.solmeno.transform.mermaid.importer;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.mermaid.utils.GraphLoader;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.mime.MimeTypeExtensionMapper;
import com.google.gson.JsonObject;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MermaidTransformer implements Transformer {

    private static final Logger log = LoggerFactory.getLogger(MermaidTransformer.class);

    /**
     * Set during class initialisation, so the json extension is registered with the shared mapper
     * as soon as this class is first used.
     */
    public static final MimeType MIME_TYPE = generateMimeType();


    private static MimeType generateMimeType() {
        MimeTypeExtensionMapper.getInstance().registerExtension(MimeType.SOLMENO_MERMAID, "json"); //mermaid js returns graph in json format
        return MimeType.SOLMENO_MERMAID;
    }

    public Version getMinimumSupportedVersion() {
        return VersionConstants.MIN;
    }

    public Version getMaximumSupportedVersion() {
        return VersionConstants.MAX;
    }

    public MimeType getMimeType() {
        return MIME_TYPE;
    }

    protected JsonObject loadGraph(InputStream inputStream) {
        // A new loader is created on each call, so imports share no loader state.
        GraphLoader loader = new GraphLoader();
        return loader.load(inputStream);
    }
}
