/*
 * Writes an image shape as SVG. The embeddedResourceId attribute picks a resource from the
 * constructor's map. That resource's image data, or else a base64 data: URL built from its raw
 * data, becomes the image href. Without an href the object is flagged invalid and nothing is
 * appended. Otherwise a group start, an optional offset shadow rectangle and the stretched image
 * are appended, and the group is left open.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.gxml.document.v2.EmbeddedResource;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

/**
 * Draws a SolmenoImageShape: the image of its embedded resource, stretched to the shape's box,
 * inside the shape's open group.
 */
public class ImageShapeSVGBuilder extends AbstractShapeSVGBuilder {

    private static final Logger logger = LoggerFactory.getLogger(ImageShapeSVGBuilder.class);

    /**
     * May be null, which is handled like a map that lacks the requested id.
     */
    private final Map<String, EmbeddedResource> embeddedResources;

    public ImageShapeSVGBuilder(Map<String, EmbeddedResource> embeddedResources) {
        this.embeddedResources = embeddedResources;
    }

    /**
     * An object whose resource is not in the map is marked invalid and nothing is appended.
     */
    public void createImageShapeSVG(StringBuffer svg, Hashtable<String, Object> props, Attributes attrs,
            int shapeCount, ObjectSVGBean curObj) {
        String id = attrs.getValue("embeddedResourceId");
        EmbeddedResource resource = embeddedResources != null ? embeddedResources.get(id) : null;
        String href = null;
        if (resource != null) {
            href = resource.getImageData();
            // Image data wins, and raw data is wrapped only when the image data is blank; for
            // example, MIME type image/png gives an href starting with data:image/png;base64,
            // followed by the data unchanged.
            if (SVGUtil.isEmpty(href) && !SVGUtil.isEmpty(resource.getData())) {
                href = "data:" + resource.getMimeType() + ";base64," + resource.getData();
            }
        }
        if (SVGUtil.isEmpty(href)) {
            logger.warn("No image data for embedded resource: " + id);
            curObj.setIsValid(false);
            return;
        }
        // Both props must hold Double values; a missing entry or a value of another type fails
        // here.
        double width = (Double) props.get("width");
        double height = (Double) props.get("height");

        addStartGTag(svg, props, shapeCount);
        if (props.get("dsx") != null) {
            svg.append("<g transform='translate(").append(props.get("dsx")).append(",").append(props.get("dsy")).append(")'>");
            svg.append("<rect x='0' y='0' width='").append(width).append("' height='").append(height).append("'");
            addShadowStyle(svg, props);
            svg.append("</g>");
        }
        // The href is escaped because it sits inside a single-quoted attribute.
        svg.append("<image x='0' y='0' width='").append(width).append("' height='").append(height)
           .append("' preserveAspectRatio='none' xlink:href='").append(SVGUtil.escape(href)).append("'/>");
    }
}
