/*
 * Chooses an image map handler from the input's format and returns its markup; text starting with
 * "{" is taken as JSON and gets an empty map.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.util.xml.DOMUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Generates an ImageMap for the hyperlinks of a diagram.
 */
public class ImageMapGenerator {

    private static final Logger logger = LoggerFactory.getLogger(ImageMapGenerator.class);

    public String create(String xml, String name, boolean png, float scale) {
        if (xml.startsWith("{")) {
            return "";
        }

        Document document = DOMUtil.toDocument(xml);
        String xmlVersion = document.getDocumentElement().getAttribute("version");
        
        ImageMapHandler handler;
        // getAttribute gives "" for a missing attribute, so only a PNG with a versioned root
        // reaches V1 (version "1.0") or V2 (any other version, scaled); everything else goes to V0
        // with the raw text.
        if (png && !xmlVersion.isEmpty()) {
            if ("1.0".equals(xmlVersion)) {
                handler = new ImageMapHandlerV1(document, name);
            } else {
                handler = new ImageMapHandlerV2(document, name, scale);
            }
        } else {
            handler = new ImageMapHandlerV0(xml, name);
        }
        
        return handler.create();
    }

}
