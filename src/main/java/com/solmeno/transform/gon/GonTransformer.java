/*
 * Base for the Gon import and export transformers in this package. It supplies the JSON mime type,
 * its display name and a default supported range from VersionConstants.MIN up to 2.0.
 */
package com.solmeno.transform.gon;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.Transformer;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.mime.MimeTypeExtensionMapper;

public class GonTransformer implements Transformer {

    public static final MimeType MIME_TYPE = generateMimeType();

    /**
     * Runs once during class initialization, so registering the gon extension for the JSON mime
     * type happens as a side effect of setting MIME_TYPE.
     */
    private static MimeType generateMimeType() {
        MimeTypeExtensionMapper.getInstance().registerExtension(MimeType.SOLMENO_JSON, "gon");
        return MimeType.SOLMENO_JSON;
    }

    /**
     * Get the display name for this importer/exporter.
     */
    public String getDisplayName() {
        return MIME_TYPE.getDisplayName();
    }

    public Version getMinimumSupportedVersion() {
        return VersionConstants.MIN;
    }

    public Version getMaximumSupportedVersion() {
        return NumericVersion.create("2.0");
    }

    public MimeType getMimeType() {
        return MIME_TYPE;
    }
}
