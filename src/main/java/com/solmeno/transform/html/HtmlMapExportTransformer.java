/*
 * Exports a diagram as an HTML image map, turning every text link on any graphic node, at any
 * depth of the node tree, into a rectangular area element inside one map element. The map's id and
 * name come from the map-name option, and the coordinates are scaled by the map-scale option; both
 * options have defaults. exportDiagram builds the DOM, extractTextLinks fills it by recursion, and
 * boundingBoxToString turns each link's box into coords text before the document is serialized to
 * the stream.
 */
package com.solmeno.transform.html;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.Transform;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.TextLink;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.util.xml.DOMUtil;

import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class HtmlMapExportTransformer implements ExportTransformer
{
    public final static MimeType MIME_TYPE = MimeType.create("Html Map tag", "text/html+map");

    /** Name of the map **/
    public static final String MAP_NAME = "map-name";
    /**
     * Used for both the id and the name attribute when the map-name option is absent.
     */
    private static final String DEFAULT_NAME = "link-map";

    /** Scale transformation to apply to the map coordinates. **/
    public static final String MAP_SCALE = "map-scale";
    /**
     * A ratio of 1 leaves link boxes at their diagram size.
     */
    public static final float DEFAULT_SCALE = 1.0f;

    @Override
    public void exportDiagram(Diagram diagram, OutputStream output, TransformerOptions options) throws ExportException {
        Document document = DOMUtil.createDocument();
        Element map = document.createElement("map");
        document.appendChild(map);

        String name = options.getProperty(MAP_NAME, DEFAULT_NAME);
        float scale = options.getProperty(MAP_SCALE, DEFAULT_SCALE);

        Transform transform = new Transform();
        // The same ratio is set for x and y, so the map is scaled uniformly.
        transform.getScale().setXY(new UnitValue(scale, Unit.ratio));

        extractTextLinks(document, map, diagram.getNodes(), transform);

        map.setAttribute("id", name);
        map.setAttribute("name", name);

        try {
            String imageMap = TransformUtils.getXmlContentAsString(document);
            // With no link areas the serializer can emit the map as a self-closing tag. HTML does
            // not treat map as a void element, so the trailing /> is rewritten into an explicit
            // closing tag.
            if(imageMap.endsWith("/>")) {
                imageMap = imageMap.replaceAll("/>$", "></map>");
            }
            IOUtils.write(imageMap, output);
        }
        catch (Exception e) {
            // Failures in both serialization and the stream write surface as ExportException, with
            // the cause kept.
            throw new ExportException(e);
        }
    }

    /**
     * Produces the x1,y1,x2,y2 text of a rect area: the min corner, then the max corner, in pixels
     * after the transform. Each value is rounded to the nearest integer, so pixel values 20.6 and
     * 81.2 become 21 and 81.
     */
    private String boundingBoxToString(BoundingBox boundingBox, Transform transform) {
        // The transform is applied to a new box built from the link's box, not to the box the text
        // link holds.
        boundingBox = new BoundingBox(boundingBox);
        boundingBox.applyTransform(transform);

        int x1 = (int) Math.round(boundingBox.getMin().getX().getValue(Unit.pixel));
        int y1 = (int) Math.round(boundingBox.getMin().getY().getValue(Unit.pixel));
        int x2 = (int) Math.round(boundingBox.getMax().getX().getValue(Unit.pixel));
        int y2 = (int) Math.round(boundingBox.getMax().getY().getValue(Unit.pixel));

        return x1 + "," + y1 + "," + x2 + "," + y2;
    }

    /**
     * Walks the tree depth first, appending a node's links before those of its children, so areas
     * follow the order of the node tree. Nodes that are not GraphicNodes add no areas, but their
     * children are still visited.
     */
    private void extractTextLinks(Document document, Element root, List<Node> nodes, Transform transform) {
        for(Node node : nodes) {
            if(node instanceof GraphicNode) {
                GraphicNode graphicNode = (GraphicNode) node;
                for(TextLink textLink : graphicNode.getTextLinks()) {
                    Element area = document.createElement("area");
                    area.setAttribute("shape", "rect");
                    // The URL serves as both the link target and the tooltip.
                    area.setAttribute("href", textLink.getUrl());
                    area.setAttribute("title", textLink.getUrl());
                    area.setAttribute("coords", boundingBoxToString(textLink.getBoundingBox(), transform));
                    root.appendChild(area);
                }
            }
            extractTextLinks(document, root, node.getChildren(), transform);
        }
    }

    @Override
    public Version getMinimumSupportedVersion() {
        return VersionConstants.MIN;
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return VersionConstants.MAX;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }
}
