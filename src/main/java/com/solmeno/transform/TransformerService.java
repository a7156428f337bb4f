/*
 * Declares a conversion service that holds registered transformers and direct transformers,
 * converts an input stream of a given source MIME type into an output stream, and lists the MIME
 * types registered for import and export. Transformers are added one at a time and can be removed
 * either by instance or by MIME type. Each transform overload takes more of the target MIME type
 * and options, and each can throw import, import-version or export exceptions.
 */
package com.solmeno.transform;

import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.util.mime.MimeType;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

public interface TransformerService
{
    void register(final Transformer transformer);

    void register(final DirectTransformer directTransformer);

    void unregister(final Transformer transformer);

    /**
     * Removes by MIME type rather than by instance, for callers that no longer hold the
     * transformer object.
     */
    void unregister(final MimeType mimeType);

    void transform(final InputStream in, final MimeType sourceMimeType, final OutputStream out)
            throws ImportException, ImportVersionException, ExportException;

    void transform(final InputStream in, final MimeType sourceMimeType, final OutputStream out,
                   final MimeType targetMimeType)
            throws ImportException, ImportVersionException, ExportException;

    void transform(final InputStream in, final MimeType sourceMimeType, final OutputStream out,
                   final MimeType targetMimeType, final TransformerOptions options)
            throws ImportException, ImportVersionException, ExportException;

    /**
     * Sets the image handler used by default; callers should set it before any transform that
     * needs images.
     */
    void setDefaultImageHandler(final ImageHandler defaultImageHandler);

    Set<MimeType> getRegisteredImportMimeTypes();

    Set<MimeType> getRegisteredExportMimeTypes();
}
