/*
 * Converts an SVG stream into PNG or JPEG bytes through the shared Batik service and copies them
 * to the output. The request carries no size, so the image keeps the SVG's own size, and the
 * output type comes from the constructor.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.DirectTransformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.svg.transcoder.BatikTranscoderService;
import com.solmeno.transform.svg.transcoder.TranscoderRequest;
import com.solmeno.transform.util.mime.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renders an SVG document as an image (PNG or JPEG) at the SVG's own size, with Batik.
 */
public class SvgImageDirectTransformer implements DirectTransformer {

    public static final MimeType INPUT_MIME_TYPE = MimeType.IMAGE_SVG;

    private final MimeType outputMimeType;

    public SvgImageDirectTransformer(MimeType outputMimeType) {
        this.outputMimeType = outputMimeType;
    }

    @Override
    public MimeType getInputMimeType() {
        return INPUT_MIME_TYPE;
    }

    @Override
    public MimeType getOutputMimeType() {
        return outputMimeType;
    }

    @Override
    public void transform(InputStream input, OutputStream output, TransformerOptions options) throws ImportException, ExportException {
        byte[] image;
        try {
            // Every failure here, including the IllegalArgumentException for a type other than PNG
            // or JPEG, is rethrown as ExportException.
            image = BatikTranscoderService.getInstance().execute(
                    new TranscoderRequest("svg", input, outputMimeType.getContentType()));
        } catch (Exception e) {
            throw new ExportException("Could not render the svg as " + outputMimeType.getContentType(), e);
        }
        // An empty result is treated as a failure rather than written out as an empty file.
        if (image.length == 0) {
            throw new ExportException("Rendering the svg as " + outputMimeType.getContentType() + " gave no image");
        }
        try {
            // The output stream is neither flushed nor closed here.
            output.write(image);
        } catch (IOException e) {
            throw new ExportException("Could not write the image", e);
        }
    }
}
