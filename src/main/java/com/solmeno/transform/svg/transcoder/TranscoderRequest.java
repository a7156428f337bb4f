package com.solmeno.transform.svg.transcoder;

import java.awt.Rectangle;
import java.io.InputStream;

/**
 * One SVG to raster conversion for BatikTranscoderService. Without a size the SVG's own size is
 * used; with width and height the whole SVG is scaled into that many pixels; with an area of
 * interest that rectangle of user units is rendered 1:1 into an image of the rectangle's size.
 */
public class TranscoderRequest {

    private final String id;
    private final InputStream inputStream;
    private final String outputContentType;
    private Integer width;
    private Integer height;
    private Rectangle areaOfInterest;

    public TranscoderRequest(String id, InputStream svgInput, String outputContentType) {
        this.id = id;
        this.inputStream = svgInput;
        this.outputContentType = outputContentType;
    }

    public TranscoderRequest(String id, InputStream svgInput, String outputContentType, int width, int height) {
        this(id, svgInput, outputContentType);
        this.width = width;
        this.height = height;
    }

    public TranscoderRequest(String id, InputStream svgInput, String outputContentType, Rectangle area) {
        this(id, svgInput, outputContentType);
        this.areaOfInterest = area;
        this.width = area.width;
        this.height = area.height;
    }

    public String getId() {
        return id;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public String getOutputContentType() {
        return outputContentType;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public Rectangle getAreaOfInterest() {
        return areaOfInterest;
    }
}
