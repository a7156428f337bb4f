package com.solmeno.transform.gxml.v2;

import com.solmeno.transform.DirectTransformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.gxml.document.v2.SolmenoDocument;
import com.solmeno.transform.gxml.document.v2.Shape;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.jaxb.JaxbXmlMarshaller;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.warnings.WarningHandler;
import com.solmeno.transform.warnings.types.ActionFailedWarning;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Reads and writes Solmeno XML. It unmarshals the document, rewrites image shapes in place and
 * marshals the whole document back out.
 */
public class GxmlDirectTransformerV2 implements DirectTransformer {

  public static final MimeType INPUT_MIME_TYPE = MimeType.SOLMENO_XML;
  public static final MimeType OUTPUT_MIME_TYPE = MimeType.SOLMENO_XML;

  @Override
  public MimeType getInputMimeType() {
    return INPUT_MIME_TYPE;
  }

  @Override
  public MimeType getOutputMimeType() {
    return OUTPUT_MIME_TYPE;
  }

  @Override
  public void transform(InputStream in, OutputStream out, TransformerOptions options) throws ImportException, ExportException {
    WarningHandler warningHandler = options.getWarningHandler();
    ImageHandler imageHandler = options.getImageHandler();
    
    JaxbXmlMarshaller<SolmenoDocument> marshal = GxmlUtil.getMarshaller(options);
    SolmenoDocument solmenoDoc = null;
    try {
      // Any parse failure is reported as ImportException, and nothing is written to out.
      solmenoDoc = marshal.unmarshal(in);
    } catch (Exception e) {
      throw new ImportException("Could not generate the gxml document", e);
    }

    // generate the current map of embedded resources
    Map<String, EmbeddedResource> embeddedResources = GxmlUtil.generateEmbeddedResourceMap(solmenoDoc.getEmbeddedResources());

    for (com.solmeno.transform.gxml.document.v2.Object obj : solmenoDoc.getPage().getObjects()) {
      // A RuntimeException for one object goes to the warning handler, and the loop moves on to
      // the next object.
      try {
        // only Solmeno images are processed
        if (obj instanceof Shape) {
          Shape shape = (Shape) obj;
          
          // A shape with a null class name throws NullPointerException here, which the outer catch
          // reports.
          if (shape.getClassName().equals("SolmenoImageShape")) {
            ImageGraphic imageGraphic = null;
            try {
              imageGraphic = new ImageGraphic();
              // The embedded resource id takes precedence over the file name.
              if (shape.getEmbeddedResourceId() != null) {
                imageGraphic.setFileName(shape.getEmbeddedResourceId());
              } else {
                imageGraphic.setFileName(shape.getFilename());
              }

              imageHandler.populateImageData(imageGraphic.getImageData(), GxmlUtil.getImageData(shape, embeddedResources), options);
            } catch (Exception ex) {
              warningHandler.warn(new ActionFailedWarning("Could not convert the image for node '" + shape.getId() + "'.", ex));
            }
            
            // imageGraphic is assigned before populateImageData runs. A failure to populate the
            // data is only warned about, so the URL is still set unless the constructor itself
            // threw.
            if (imageGraphic != null) {
              GxmlUtil.setImageUrl(solmenoDoc, shape, imageGraphic, imageHandler, options);

              // the setImageUrl can generate new embedded resources, so regenerate the
              // embedded resource map.
              if (solmenoDoc.getEmbeddedResources().size() != embeddedResources.size()) {
                embeddedResources = GxmlUtil.generateEmbeddedResourceMap(solmenoDoc.getEmbeddedResources());
              }
              // Subclasses receive the map after any rebuild, so it includes resources added for
              // this shape.
              handleImage(shape, embeddedResources);
            }
          }
        }
      } catch (RuntimeException ex) {
        warningHandler.handleException(ex);
      }
    }

    // write the resulting gxml document
    try {
      // Every object is written, including those left unchanged.
      marshal.marshal(solmenoDoc, out);
    } catch (Exception ex) {
      throw new ExportException("Could not store the gxml document", ex);
    }
  }
  
  /**
   * Method used to add an override on how to handle each image.
   * 
   * @param shape The shape with the image.
   * 
   * @param embeddedResources The map of embedded resources in the document, initially generated and updated when the regeneration happens.
   */
  protected void handleImage(Shape shape, Map<String, EmbeddedResource> embeddedResources) {
    // do nothing...
  }
}
