/*
 * Upgrades a GXML DOM in place to version 3.0 by moving each image object's content into a shared
 * embeddedResources list under the root. transform finds objects with class SolmenoImageShape.
 * Images that already carry an embeddedResourceId keep it. The others get a data URI, built first
 * by fetching their src over HTTP(S) and otherwise from the injected ImageNodeHandler or an inline
 * data attribute. The URI is stored under a fresh UUID that the image then references,
 * unreferenced resources are pruned, and the root's version is set.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.util.mime.MimeTypeExtensionMapper;
import com.solmeno.transform.util.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.xml.xpath.XPathConstants;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This finds any image elements and embeds their content into
 * an embeddedResource element.
 */
public class GxmlToGxml3Transformer {

    private static final Logger logger = LoggerFactory.getLogger(GxmlToGxml3Transformer.class);

    /** Used for embedding the image content in GXML. */
    private ImageNodeHandler imageNodeHandler;

    public GxmlToGxml3Transformer(ImageNodeHandler imageNodeHandler) {
        this.imageNodeHandler = imageNodeHandler;
    }

    public ImageNodeHandler getImageNodeHandler() {
        return imageNodeHandler;
    }

    public void transform(Document document) {
        NodeList imageNodes =
            (NodeList)DOMUtil.executeXPath(document,
                "//object[@class='SolmenoImageShape']", XPathConstants.NODESET);
        // With no images the document is left untouched: nothing is pruned and version is not set
        // to 3.0.
        if (imageNodes.getLength() == 0) {
            return;
        }

        logger.debug("GXML has imageNodes");
        Element embeddedResourcesElement =
            (Element)DOMUtil.executeXPath(document,
                "/stage/embeddedResources", XPathConstants.NODE);
        // Creates the container on first use so that later appends and the pruning pass have a
        // parent.
        if (embeddedResourcesElement == null) {
            embeddedResourcesElement = document.createElement("embeddedResources");
            embeddedResourcesElement
                = (Element)document.getDocumentElement().appendChild(embeddedResourcesElement);
        }

        // Collects every id an image refers to, both existing and newly created, for the pruning
        // pass below.
        Set<String> embeddedResourceIds = new HashSet<String>();

        for (int i=0; i < imageNodes.getLength(); i++) {
            Element imageElement = (Element)imageNodes.item(i);
            String embeddedResourceId = imageElement.getAttribute("embeddedResourceId");
            // An image that already references a resource is not re-fetched; its id is only
            // recorded so that resource survives pruning.
            if (StringUtils.isNotBlank(embeddedResourceId)) {
                logger.debug("Image element using embeddedResourceId={}", embeddedResourceId);
                embeddedResourceIds.add(embeddedResourceId);
                continue;
            }

            // No embeddedResourceId so we'll need to create one.
            String dataUri = getUrlAsBase64(imageElement);
            // Remote src is tried first, with the handler or inline data attribute as the
            // fallback; an image with neither is logged and left without a reference.
            if (dataUri == null) {
                dataUri = getContentAsBase64(imageElement, imageNodeHandler);
                if (dataUri == null) {
                    logger.error("Could not find an embedded image element "
                         + DOMUtil.toString(imageElement, true));
                    continue;
                }
            }
            // Data URIs can be very long, so only about the first kilobyte is logged.
            if (dataUri.length() > 1024) {
                logger.debug("dataUri={}", dataUri.substring(0, 1023));
            } else {
                logger.debug("dataUri={}", dataUri);
            }

            String id = UUID.randomUUID().toString();

            Element newEmbeddedResourceElement = document.createElement("embeddedResource");
            newEmbeddedResourceElement.setAttribute("id", id);
            newEmbeddedResourceElement.setAttribute("imageData", dataUri);
            embeddedResourcesElement.appendChild(newEmbeddedResourceElement);

            imageElement.setAttribute("embeddedResourceId", id);
            embeddedResourceIds.add(id);
        }

        // Queried after the loop, so resources added above are included and kept because their ids
        // are in the set.
        NodeList embeddedResourceNodes =
            (NodeList)DOMUtil.executeXPath(document,
                "/stage/embeddedResources/embeddedResource", XPathConstants.NODESET);

        // Remove embedded resources no image element refers to.
        for (int i=0; i < embeddedResourceNodes.getLength(); i++) {
            Element embeddedResourceElement = (Element)embeddedResourceNodes.item(i);
            String id = embeddedResourceElement.getAttribute("id");
            // For example, if the container holds resources a and b and only a is referenced by an
            // image, b is removed.
            if (!embeddedResourceIds.contains(id)) {
                logger.debug("Deleting unused embeddedResource element with id={}", id);
                embeddedResourcesElement.removeChild(embeddedResourceElement);
            }
        }

        // A failed image was only logged and skipped, so the version is still set after the loop.
        document.getDocumentElement().setAttribute("version", "3.0");
    }

    /** Get the content from the element using the imageNodeHandler. */
    private String getContentAsBase64(Element imageElement, ImageNodeHandler imageNodeHandler) {
        // The MIME type comes from the filename attribute's extension by default, even when the
        // bytes come from the handler.
        String filename = imageElement.getAttribute("filename");
        logger.debug("Filename is: " + filename);
        String mimeType = MimeTypeExtensionMapper.getMimeType(filename);

        // A non-blank data attribute is treated as already base64 encoded and used without calling
        // the handler.
        String base64EncodedImage = imageElement.getAttribute("data");
        if (StringUtils.isBlank(base64EncodedImage)) {

            try {
                String src = imageElement.getAttribute("src");
                byte[] imageBytes = imageNodeHandler.getImage(imageElement);
                // Null or empty bytes mean no image, which makes the caller log an error and skip
                // the element.
                if (imageBytes == null || imageBytes.length < 1) {
                    return null;
                }
                base64EncodedImage = new String(Base64.encodeBase64(imageBytes), "UTF-8");

                // With no filename, the MIME type is derived from the src extension instead; with
                // neither, null is returned even though bytes were read.
                if (filename.isEmpty()) {
                    if (src.isEmpty()) {
                        logger.debug("Unable to determine mimetype for image: {}",
                            DOMUtil.toString(imageElement, true));
                        return null;
                    } else {
                        // Fall back to URL
                        mimeType = MimeTypeExtensionMapper.getMimeType(src);
                    }
                }

            } catch (IOException e) {
                // Handler I/O failures become null rather than aborting the whole transform.
                logger.error("Unable to get bytes for image: " +
                    DOMUtil.toString(imageElement, true), e);
                return null;
            }
        }

        return getDataUri(mimeType, base64EncodedImage);
    }

    /**
     * Returns a data URI for the image at src, or null when src is blank, unparseable, not http or
     * https, or unreadable, which sends the caller to its fallback.
     */
    private String getUrlAsBase64(Element imageElement) {
        String src = imageElement.getAttribute("src");
        if (StringUtils.isBlank(src)) {
            return null;
        }
        logger.debug("Converting image URL=" + src + ", element=" + DOMUtil.toString(imageElement, true));

        try {
            URL urlObject = new URL(src);
            String protocol = urlObject.getProtocol();
            // Other schemes such as file or ftp are refused, so only web resources are fetched.
            if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
                logger.warn("Not fetching image with unsupported URL scheme: {}", protocol);
                return null;
            }
            URLConnection urlConnection = urlObject.openConnection();

            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;" +
                "     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
            // A 2 second connect timeout and a 30 second read timeout bound how long one
            // unreachable image can stall the transform.
            urlConnection.setConnectTimeout(2000);
            logger.debug("This connection will timeout in " + urlConnection.getConnectTimeout() + "ms");

            //when this value hits this level, breaks out of reading process and considers it unavailable
            //(for an intermittent connection)
            //also prevents hanging on an intermittently hanging service
            urlConnection.setReadTimeout(30000);
            logger.debug("This connection will stop reading in " + urlConnection.getReadTimeout() + "ms");

            InputStream is = null;
            try {
                is = urlConnection.getInputStream();
                // available() is only logged; toByteArray reads the full body regardless.
                int bytesAvailable = is.available();
                logger.debug("bytes available=" + bytesAvailable);

                byte[] imageBytes = IOUtils.toByteArray(is);

                String base64EncodedImage = new String(Base64.encodeBase64(imageBytes), "UTF-8");
                // The MIME type is guessed from the URL's extension, not from the response
                // headers.
                String mimeType = MimeTypeExtensionMapper.getMimeType(src);
                return getDataUri(mimeType, base64EncodedImage);
            } finally {
                // Closes the stream on both success and error, including when getInputStream threw
                // and the stream is still null.
                IOUtils.closeQuietly(is);
            }
        } catch (MalformedURLException ioe) {
            logger.warn("url exception", ioe);
        } catch (IOException ioe) {
            logger.warn("io exception", ioe); // could be general IOException or timeout
        }
        return null;
    }

    /**
     * Builds a data URI; for example, MIME type image/png and content X give
     * data:image/png;base64,X.
     */
    private String getDataUri(String mimeType, String base64Content) {
        return "data:" + mimeType + ";base64," + base64Content;
    }
}
