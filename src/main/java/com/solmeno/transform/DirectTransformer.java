/*
 * Contract for a converter that turns input bytes of one fixed mime type straight into output
 * bytes of another; StandardTransformerService keys it by that pair.
 */
package com.solmeno.transform;

import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.util.mime.MimeType;

import java.io.InputStream;
import java.io.OutputStream;

public interface DirectTransformer {

    public MimeType getInputMimeType();
    public MimeType getOutputMimeType();

    public void transform(InputStream input, OutputStream output, TransformerOptions options) throws ImportException, ExportException;

}
