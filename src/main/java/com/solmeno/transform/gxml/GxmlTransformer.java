/*
 * Base for the gxml import and export transformers, supplying the mime type, its display name and
 * a default version range from VersionConstants. Initialising MIME_TYPE registers the gxml, svg
 * and png extensions with the shared MimeTypeExtensionMapper.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.mime.MimeTypeExtensionMapper;

public class GxmlTransformer implements Transformer {
	
	public final static MimeType MIME_TYPE = generateMimeType();
	
	/**
	 * The registrations run once per class load, because only the static initialiser of MIME_TYPE
	 * calls this method.
	 */
	private static MimeType generateMimeType() { 
		MimeTypeExtensionMapper.getInstance().registerExtension(MimeType.SOLMENO_XML, "gxml");
		MimeTypeExtensionMapper.getInstance().registerExtension(MimeType.IMAGE_SVG, "svg");
		MimeTypeExtensionMapper.getInstance().registerExtension(MimeType.IMAGE_PNG, "png");		
		return MimeType.SOLMENO_XML;
	}
	
	public String getDisplayName() {
		return MIME_TYPE.getDisplayName();
	}

	public Version getMinimumSupportedVersion() {		
		return VersionConstants.MIN;
	}

	public Version getMaximumSupportedVersion() {
		return VersionConstants.MAX;
	}

	@Override
	public MimeType getMimeType() {
		return MIME_TYPE;
	}

}
