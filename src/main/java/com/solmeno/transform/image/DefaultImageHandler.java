/*
 * Resolves images to URL strings and fills ImageData objects from URLs, wrapping every IOException
 * in ImageHandlerException. For attribute maps it uses the first source present, in the order
 * embeddedResourceData, data, src, and fails if none is present. getInstance creates one shared
 * instance on first use.
 */
package com.solmeno.transform.image;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.graphic.ImageData;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.util.mime.MimeType;

import java.io.IOException;
import java.util.Map;

public class DefaultImageHandler implements ImageHandler {
	private static DefaultImageHandler instance;
	
	@Override
	public String createImageUrl(ImageGraphic imageGraphic, MimeType mimeType, TransformerOptions options) throws ImageHandlerException {
		try {
		    return imageGraphic.getImageData().getUrl(mimeType);
		} catch (IOException e) {
			throw new ImageHandlerException(e);
		}
 	}
	
	/**
	 * A data value that already starts with data: is returned unchanged. Any other data value is
	 * stored as the image source and re-encoded as a base64 URL. A src value is loaded from its
	 * URL, with the autoLoadImage option passed along (true when unset).
	 */
	public String createImageUrl(Map<String, String> attributes, TransformerOptions options) throws ImageHandlerException {
		try {
			// Takes precedence over data and src even when they are also present.
			if(attributes.containsKey("embeddedResourceData")) {
				return attributes.get("embeddedResourceData");
			}
			
			if (attributes.containsKey("data")) {
				String data = attributes.get("data");

				if (data.startsWith("data:")) {
					return data;
				}
				
				ImageData imageData = new ImageData();
				imageData.setSource(data);
				
				return imageData.getBase64Url();
			}
			
			if (attributes.containsKey("src")) {
				ImageData imageData = new ImageData();
				imageData.setSourceFromUrl(attributes.get("src"), options.getProperty("autoLoadImage", true));
				return imageData.getBase64Url();
			}
			
			throw new ImageHandlerException("Cannot create image url since the attributes passed in are not supported.");
		} catch (IOException e) {
			throw new ImageHandlerException(e);
		}
	}
	
	@Override
	public void populateImageData(ImageData imageData, String url, TransformerOptions options) throws ImageHandlerException {
		try {
			imageData.setSourceFromUrl(url);
		} catch (IOException e) {
			throw new ImageHandlerException(e);
		}
	}

	@Override
	public void populateImageData(ImageData imageData, Map<String, String> attributes, TransformerOptions options) throws ImageHandlerException {
		try {
			// The attribute map is first resolved to a URL string, which then becomes the image
			// source.
			imageData.setSourceFromUrl(createImageUrl(attributes, options));
		} catch (IOException e) {
			throw new ImageHandlerException(e);
		}
	}
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static DefaultImageHandler getInstance() {
		if (instance == null) {
			instance = new DefaultImageHandler();
		}
		return instance;
	}
}
