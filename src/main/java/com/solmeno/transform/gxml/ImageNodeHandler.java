/*
 * Supplies image content for image elements; the transformer calls getImage when fetching an
 * image's src URL yields nothing.
 */
package com.solmeno.transform.gxml;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public interface ImageNodeHandler {

    boolean hasValidAttrs(Attributes attrs);

    String getImagePath(Attributes attrs);

    byte[] getImage(Element imageElement) throws IOException;

}
