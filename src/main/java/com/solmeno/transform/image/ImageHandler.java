/*
 * Declares how an image graphic becomes a URL for a given MIME type, and how image data is filled
 * in from a URL or from a map of string attributes. Each operation can fail with
 * ImageHandlerException.
 */
package com.solmeno.transform.image;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.graphic.ImageData;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.util.mime.MimeType;

import java.util.Map;

public interface ImageHandler {

    String createImageUrl(ImageGraphic imageGraphic, MimeType mimeType, TransformerOptions options) throws ImageHandlerException;

    void populateImageData(ImageData imageData, String url, TransformerOptions options) throws ImageHandlerException;

    void populateImageData(ImageData imageData, Map<String, String> attributes, TransformerOptions options) throws ImageHandlerException;
}
