/*
 * Unmarshals a gxml v2 document and walks the objects of its page. For each image shape it loads
 * the image through the ImageHandler, lets GxmlUtil set the shape's image URL and calls
 * handleImage, then marshals the whole document back to dest. The embedded-resource map is rebuilt
 * whenever the resource count changes, so handleImage sees resources added along the way.
 */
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
 * Reads Solmeno XML and writes Solmeno XML again. Only image shapes are processed, and every other
 * object is written out unchanged.
 */
public class GxmlDirectTransformer implements DirectTransformer {

    /**
     * Input and output share one MIME type, so a document is rewritten in its own format.
     */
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
    public void transform(InputStream source, OutputStream dest, TransformerOptions options) throws ImportException, ExportException {

        WarningHandler warningHandler = options.getWarningHandler();
        ImageHandler imageHandler = options.getImageHandler();

        JaxbXmlMarshaller<SolmenoDocument> marshal = GxmlUtil.getMarshaller(options);

        SolmenoDocument document = null;
        try {
            // An unmarshalling failure becomes an ImportException before anything is written to
            // dest.
            document = marshal.unmarshal(source);
        } catch(Exception e) {
            throw new ImportException("Could not generate the gxml document", e);
        }


        Map<String, EmbeddedResource> embeddedResources = GxmlUtil.generateEmbeddedResourceMap(document.getEmbeddedResources());

        for(com.solmeno.transform.gxml.document.v2.Object object : document.getPage().getObjects()) {
            try {
                if(object instanceof Shape) {
                    // A shape with a null class name throws on the check below, and the outer
                    // catch passes that to the WarningHandler.
                    Shape shape = (Shape) object;

                    // Skip these since we just leave them as-is for gxml
                    if(!shape.getClassName().equals("SolmenoImageShape")) {
                        continue;
                    }

                    ImageGraphic imageGraphic = null;
                    try {
                        imageGraphic = new ImageGraphic();
                        // An embedded resource id takes priority over the file name.
                        if(shape.getEmbeddedResourceId() != null) {
                            imageGraphic.setFileName(shape.getEmbeddedResourceId());
                        } else {
                            imageGraphic.setFileName(shape.getFilename());
                        }
                        // Populate the image graphic with data
                        imageHandler.populateImageData(imageGraphic.getImageData(), GxmlUtil.getImageData(shape, embeddedResources), options);
                    } catch(Exception e) {
                        // Only a warning results. imageGraphic is assigned before anything else
                        // can fail, so it stays non-null unless the constructor threw, and the URL
                        // step below still runs.
                        warningHandler.warn(new ActionFailedWarning("Could not convert the image for node '"+shape.getId()+"'.", e));
                    }

                    if(imageGraphic != null) {
                        GxmlUtil.setImageUrl(document, shape, imageGraphic, imageHandler, options);
                        // We may have added an image after we started, so update the embedded resource map
                        if(document.getEmbeddedResources().size() != embeddedResources.size()) {
                            // setImageUrl may add resources to the document, and the size
                            // comparison detects that.
                            embeddedResources = GxmlUtil.generateEmbeddedResourceMap(document.getEmbeddedResources());
                        }
                        handleImage(shape, embeddedResources);
                    }
                }
            } catch(RuntimeException e) {
                // A RuntimeException from one object goes to the WarningHandler instead of ending
                // the loop.
                warningHandler.handleException(e);
            }
        }

        try {
            // Every object, changed or not, is written back, and a failure becomes an
            // ExportException.
            marshal.marshal(document, dest);
        } catch(Exception e) {
            throw new ExportException("Could not store the gxml document", e);
        }


    }

    /**
     * Empty here, so it does nothing unless a subclass overrides it. It receives the map after any
     * rebuild.
     */
    protected void handleImage(Shape shape, Map<String, EmbeddedResource> embeddedResources) {

    }
}
