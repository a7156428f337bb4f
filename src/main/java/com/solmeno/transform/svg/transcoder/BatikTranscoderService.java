package com.solmeno.transform.svg.transcoder;

import com.solmeno.transform.util.mime.MimeType;

import java.awt.Color;
import java.io.ByteArrayOutputStream;

import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders SVG to PNG or JPEG with Batik. A new transcoder is made for every request, because Batik
 * transcoders are not thread-safe. External resources are not loaded; data: URLs still are.
 */
public class BatikTranscoderService {

    private static final Logger logger = LoggerFactory.getLogger(BatikTranscoderService.class);

    private static final BatikTranscoderService INSTANCE = new BatikTranscoderService();

    private BatikTranscoderService() {
    }

    public static BatikTranscoderService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the image bytes, never null
     * @throws TranscoderException when Batik cannot render the SVG
     * @throws IllegalArgumentException for an output type other than image/png or image/jpeg
     */
    public byte[] execute(TranscoderRequest request) throws TranscoderException {
        ImageTranscoder transcoder;
        String type = request.getOutputContentType();
        if (MimeType.IMAGE_PNG.getContentType().equals(type)) {
            transcoder = new PNGTranscoder();
        } else if (MimeType.IMAGE_JPEG.getContentType().equals(type)) {
            transcoder = new JPEGTranscoder();
            transcoder.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, Float.valueOf(0.9f));
            transcoder.addTranscodingHint(ImageTranscoder.KEY_BACKGROUND_COLOR, Color.WHITE);
        } else {
            throw new IllegalArgumentException("Unsupported output type: " + type);
        }
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, Boolean.FALSE);
        if (request.getWidth() != null && request.getHeight() != null) {
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_WIDTH, Float.valueOf(request.getWidth()));
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_HEIGHT, Float.valueOf(request.getHeight()));
        }
        if (request.getAreaOfInterest() != null) {
            transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_AOI, request.getAreaOfInterest());
        }
        logger.debug("Transcoding {} to {}", request.getId(), type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transcoder.transcode(new TranscoderInput(request.getInputStream()), new TranscoderOutput(out));
        return out.toByteArray();
    }
}
