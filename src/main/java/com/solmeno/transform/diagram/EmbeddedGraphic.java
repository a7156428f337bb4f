/*
 * Holds one embedded graphic (MIME type, id, text data, bounding box) and turns it into a data URL
 * for output. SVG data is rendered to PNG through the Batik transcoder service. The render is
 * sized from the bounding box in pixels and can be cropped to the box afterwards. Other image
 * types are wrapped as a base64 data URL unchanged. setSource reads sourceType, so sourceType must
 * be set before the source.
 */
package com.solmeno.transform.diagram;

import com.solmeno.transform.gon.document.v1.DataLinkingSourceObject;
import com.solmeno.transform.gon.document.v1.ResourceSourceType;
import com.solmeno.transform.svg.transcoder.BatikTranscoderService;
import com.solmeno.transform.svg.transcoder.TranscoderRequest;
import com.solmeno.transform.tools.ImageUtils;
import com.solmeno.transform.util.mime.MimeType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import lombok.Data;

@Data
public class EmbeddedGraphic {
  private MimeType mimeType;
  private String id;
  private String data;
  private BoundingBox boundingBox;
  private Boolean cropImage = false;
  private String stencil;

  private ResourceSourceType sourceType;
  private Object source; //If this is a CSV resource, it will be a DataLinkingSourceObject

  /**
   * Keeps the source only when its type fits sourceType: CSV needs a DataLinkingSourceObject and
   * MERMAID needs a String, and a mismatch stores null. Any other sourceType, including null,
   * leaves the current source untouched.
   */
  public void setSource(Object source) {
    if (sourceType == ResourceSourceType.CSV) {
      this.source = source instanceof DataLinkingSourceObject
        ? source
        : null;
    } else if (sourceType == ResourceSourceType.MERMAID) {
      this.source = source instanceof String
        ? source
        : null;
    }
  }

  private Dimension getDimension() {
    Point dimension = boundingBox.getDimensions();
    // Pixel sizes are rounded to the nearest int, so a box 12.6 px wide renders 13 px wide.
    int x = (int)Math.round(dimension.getX().getValue(Unit.pixel));
    int y = (int)Math.round(dimension.getY().getValue(Unit.pixel));
    return new Dimension(x, y);
  }

  //Used for image cropping, since the image size needs to be the x,y of min + dimensions, not just the dimensions
  private Dimension getDimensionForCrop() {
    Point dimension = boundingBox.getDimensions();
    // Example: min (10, 20) and size (100, 50) give a 110 x 70 canvas, so the box lies fully
    // inside the render.
    int x = (int)Math.round(boundingBox.getMin().getX().getValue(Unit.pixel) + dimension.getX().getValue(Unit.pixel));
    int y = (int)Math.round(boundingBox.getMin().getY().getValue(Unit.pixel) + dimension.getY().getValue(Unit.pixel));
    return new Dimension(x, y);
  }

  public String getDataUrl() throws Exception {
    if (mimeType.isImage()) {
      // The data is appended as it stands, so for non-SVG images it must already be base64 text.
      return "data:" + mimeType.getContentType() + ";base64," + data;
    } else {
      throw new Exception("Mimetype cannot be converted into a data url: " + mimeType.getContentType());
    }
  }

  public String getImageDataUrl() throws Exception {
    if (mimeType.equals(MimeType.IMAGE_SVG)) {
      InputStream is = new ByteArrayInputStream(getData().getBytes(StandardCharsets.UTF_8));
      // Cropping happens only when cropImage is set and the box starts more than 5 px from the
      // origin on either axis; smaller offsets render the box size directly.
      boolean doCrop = cropImage
        && (boundingBox.getMin().getX().getValue(Unit.pixel) > 5
            || boundingBox.getMin().getY().getValue(Unit.pixel) > 5);
      TranscoderRequest transcoderRequest;
      if (doCrop) {
        // The whole area from the origin to the box's far corner is rendered first; the box itself
        // is cut out further down.
        Dimension dimension = ImageUtils.clampDimension(getDimensionForCrop());
        transcoderRequest = new TranscoderRequest(
          getId(),
          is,
          MimeType.IMAGE_PNG.getContentType(),
          new Rectangle(0, 0, dimension.width, dimension.height)
        );
      } else {
        Dimension dimension = ImageUtils.clampDimension(getDimension());
        transcoderRequest = new TranscoderRequest(
          getId(),
          is,
          MimeType.IMAGE_PNG.getContentType(),
          dimension.width,
          dimension.height
        );
      }
      byte[] imageBytes = BatikTranscoderService.getInstance().execute(transcoderRequest);
      // An empty byte array from the transcoder is treated as a failed render.
      if (imageBytes.length == 0) {
        throw new Exception("Transcoding failed to generate an image.");
      }

      if (doCrop) {
        try {
          BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
          // Cuts the bounding box region out of the rendered PNG and re-encodes it as PNG. A
          // region outside the image makes getSubimage throw, which surfaces as "Could not crop
          // image".
          BufferedImage out = image.getSubimage(new Double(boundingBox.getMin().getX().getValue()).intValue(),
                    new Double(boundingBox.getMin().getY().getValue()).intValue(),
                    new Double(boundingBox.getDimensions().getX().getValue()).intValue(),
                    new Double(boundingBox.getDimensions().getY().getValue()).intValue());
          ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
          ImageIO.write(out, "png", byteArrayOut);
          imageBytes = byteArrayOut.toByteArray();
        } catch (Exception e) {
          throw new Exception("Could not crop image", e);
        }
      }

      String dataUrl = ImageUtils.getDataUrl(imageBytes, MimeType.IMAGE_PNG);
      return dataUrl;
    } else if (mimeType.isImage()) {
      return getDataUrl();
    } else {
      throw new Exception("Mimetype cannot be converted into an image: " + getMimeType());
    }
  }

}
