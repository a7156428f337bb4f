/*
 * Turns a drawio cell into a GraphicNode for a shape, and is the base that concrete builders
 * extend through buildNode. buildRootNode makes the top-level node. It picks a graphic in this
 * order: an embedded SVG, an embedded raster image, a resolved resource image, then a plain styled
 * shape. After that a registered resource SVG can override the type, and the node takes its box,
 * type, library, position and rotation from the cell. buildChildNode makes a styled child at the
 * parent's origin. Both builders use buildShapeStyle for colours and lines, and
 * setTypeIdAndLibrary to derive the library from a dotted type id. Each image decision is reported
 * to one shared batch log handler.
 */
package com.solmeno.transform.drawio.builders.shapes;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.drawio.builders.NodeBuilder;
import com.solmeno.transform.drawio.builders.TextNodeBuilder;
import com.solmeno.transform.drawio.mapping.shapes.ResourceImageManager;
import com.solmeno.transform.drawio.mapping.shapes.ResourceSVGManager;
import com.solmeno.transform.drawio.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;
import com.mxgraph.model.mxGeometry;

import java.awt.Color;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShapeNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger logger = LoggerFactory.getLogger(ShapeNodeBuilder.class);
    private static final String DEFAULT_TYPE = "com.solmeno.shape.basic.basic_v1.default.mxgraph";
    /**
     * Shared by every builder instance and assigned once in the static block below, so all report
     * messages go to the same singleton.
     */
    static BatchConverterLogHandler batchConverterLogHandler;

    static {
        batchConverterLogHandler = BatchConverterLogHandler.getInstance();
    }

    protected final TextNodeBuilder textBuilder;

    public ShapeNodeBuilder(TextNodeBuilder textBuilder) {
        this.textBuilder = textBuilder;
    }

    @Override
    public abstract GraphicNode buildNode(Parameters parameters);

    /**
     * When this is false, an embedded SVG still yields a bare ShapeGraphic, and because g is then
     * non-null the style-map colours from buildShapeStyle are not applied to it.
     */
    private static boolean processEmbeddedSvgs = true;
    /**
     * Group 1 holds everything after the first comma, which is later Base64-decoded as the SVG
     * text.
     */
    protected static Pattern embeddedSvgPattern = Pattern.compile("^data:image\\/svg\\+xml,(.*)$");
    /**
     * Group 1 is the media prefix and group 2 the payload, e.g. "data:image/png,ABC" gives
     * "data:image/png" and "ABC"; SVG data URLs are caught by the earlier pattern first.
     */
    protected static Pattern embeddedImagePattern = Pattern.compile("^(data:image\\/[^,]+),(.*)$");
    /**
     * The first entry, "png", doubles as the assumed extension for an image URL that has no dot.
     */
    protected static List<String> supportedExternalImageExtensions = new ArrayList<>(Arrays.asList("png", "jpg", "jpeg", "gif", "webp"));

    /** Handles building the top-level parent node of the shape.  This may have an associated SVG path, image URL,
     * or actual SVG image based on how the shape is rendered in Solmeno.
     *
     * @see #buildChildNode(Parameters, GraphicNode, String, String)
     */
    protected static GraphicNode buildRootNode(Parameters parameters, String typeId, String shapeId, boolean isImage) {
        // without a type, fall back to the default basic shape type
        if (typeId == null) {
            typeId = DEFAULT_TYPE;
        }

        Map<String, String> styleMap = parameters.styleMap;

        GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.cell.getId()));

        boolean hasExternalImageReference = false;
        Graphic g = null;

        if (isImage) {
            // Callers passing isImage must supply an "image" style entry, since the matcher call
            // fails on a null URL.
            String imageUrl = styleMap.get("image");
            Matcher svgMatcher = embeddedSvgPattern.matcher(imageUrl);
            if (svgMatcher.find()) {
                ShapeGraphic shapeGraphic = new ShapeGraphic();
                g = shapeGraphic;
                if (processEmbeddedSvgs) {
                    String data = svgMatcher.group(1);
                    try {
                        // The payload is Base64-decoded, read as UTF-8 and trimmed before the
                        // closing-tag check below.
                        String svg = StringUtils.trim(new String(Base64.decodeBase64(data.getBytes("UTF-8")), "UTF-8"));
                        // Truncated SVG is repaired by cutting after the last '>' and closing the
                        // root, e.g. "<svg><rect/>xy" becomes "<svg><rect/></svg>"; with no '>' at
                        // all only "</svg>" remains.
                        if (!svg.endsWith("</svg>")) {
                            int lastIndexOfGt = svg.lastIndexOf(">");
                            svg = svg.substring(0, lastIndexOfGt + 1) + "</svg>";
                        }
                        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_FORMAT_SUPPORTED.format(new Object[]{"svg"}));
                        // The XML prolog prefix matters: the startsWith("<?xml") test further down
                        // uses it to keep this inline SVG from being overwritten by a type id.
                        shapeGraphic.getProperties().setType("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + svg);
                    } catch (UnsupportedEncodingException e) {
                        batchConverterLogHandler.addReportMessage(" Unsupported Encoding found " + e);
                        throw new RuntimeException(e);
                    }
                }
            } else {
                Matcher embeddedImageMatcher = embeddedImagePattern.matcher(imageUrl);
                boolean isSupportedUrl = false;
                if (embeddedImageMatcher.find()) {
                    // The URL is rebuilt as a Base64 data URL, e.g. "data:image/png,ABC" becomes
                    // "data:image/png;base64,ABC", and the extension is then the part after '/' of
                    // the text before the first ';', here "png".
                    imageUrl = embeddedImageMatcher.group(1) + ";base64," + embeddedImageMatcher.group(2);
                    String extension = imageUrl.split(";")[0].split("/")[1];
                    if (supportedExternalImageExtensions.contains(extension)) {
                        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_FORMAT_SUPPORTED.format(new Object[]{extension}));
                        isSupportedUrl = true;
                    } else {
                        // An unsupported embedded format leaves g null, so the cell falls back to
                        // a styled shape, and it is not flagged as an external reference.
                        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_FORMAT_NOT_SUPPORTED.format(new Object[]{extension}));
                    }
                } else {
                    // The extension is the text after the last dot, e.g. "icons/pic.jpg" gives
                    // "jpg", while a URL with no dot is treated as "png".
                    String[] tokens = imageUrl.split("\\.");
                    String extension = tokens.length > 1 ? tokens[tokens.length - 1] : supportedExternalImageExtensions.get(0);

                    boolean supportedFormat = supportedExternalImageExtensions.contains(extension);
                    ResourceImageManager imageManager = new ResourceImageManager();

                    // Only a supported extension that ResourceImageManager knows is resolved. If
                    // getImage returns null, the image stays unsupported but is not flagged as
                    // external.
                    if(supportedFormat && imageManager.hasImage(imageUrl)){
                        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_FORMAT_SUPPORTED.format(new Object[]{extension}));
                        String outputURL = imageManager.getImage(imageUrl, extension);
                        if(outputURL != null) {
                            imageUrl = outputURL;
                            isSupportedUrl = true;
                        }
                    } else {
                        // Anything else is flagged, and the flag later swaps the graphic's
                        // identity for a basic rectangle unless a resource SVG clears it.
                        batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.IMAGE_FORMAT_NOT_SUPPORTED_EXTERNAL_REFERENCE.format(new Object[]{imageUrl}));
                        hasExternalImageReference = true;
                    }
                }
                if (isSupportedUrl) {
                    ImageGraphic imageGraphic = new ImageGraphic();
                    try {
                        // A failed image read is reported and rethrown unchecked, which aborts
                        // building this cell.
                        imageGraphic.getImageData().setSourceFromUrl(imageUrl, false);
                    } catch (IOException e) {
                        batchConverterLogHandler.addReportMessage("Error reading image: " + e);
                        throw new RuntimeException(e);
                    }
                    imageGraphic.getProperties().setLibrary(null);
                    g = imageGraphic;
                }
            }
        }

        // Reached by non-image cells and by image cells whose image could not be used, both of
        // which get a shape styled from the style map.
        if (g == null) {
            ShapeGraphic shapeGraphic = new ShapeGraphic();
            shapeGraphic.setStyle(buildShapeStyle(styleMap, parameters.isTextCell));
            g = shapeGraphic;
        }

        // A resource SVG registered for shapeId replaces the type with a full XML document. It
        // also clears the external-image flag, so such a cell is never downgraded to a rectangle.
        if (ResourceSVGManager.hasSvg(shapeId)) {
            String svg = ResourceSVGManager.getSvg(shapeId);
            if (svg != null) {
                g.getProperties().setType("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + svg);
                hasExternalImageReference = false;
            }
        }

        mxGeometry geometry = parameters.cell.getGeometry();

        // The box is local, from (0,0) to the cell's width and height; the cell's x and y go into
        // the node's position further down.
        Point min = new Point(0,0, Unit.pixel);
        Point max = new Point(geometry.getWidth(), geometry.getHeight(), Unit.pixel);
        // Rotation is read in degrees and defaults to 0 when the style has none.
        double rotation = StyleUtils.styleStringToDouble(styleMap.get("rotation"), 0.0);

        // update the type/library
        GraphicProperties graphicProperties = g.getProperties();
        graphicProperties.getBoundingBox().setMinMax(min, max);

        if (graphicProperties.getType().startsWith("<?xml")) {
            // we've only got a data item
        } else if (!StringUtils.isBlank(typeId)) {
            // typeId is never null here because of the default above, but a blank string still
            // clears the library in the else branch.
            setTypeIdAndLibrary(typeId, graphicProperties);
        } else {
            graphicProperties.setLibrary(null);
        }
        graphicProperties.setShape(shapeId);

        addPositionConstraints(parameters, node);

        // This runs after setShape so that it overrides shape, type and library together for an
        // image that could not be resolved.
        if (hasExternalImageReference) {
            graphicProperties.setShape("com.solmeno.stencil.rectangle.basic_v1");
            graphicProperties.setType("com.solmeno.shape.basic.basic_v1.default.rectangle");
            graphicProperties.setLibrary("com.solmeno.shape.basic.basic_v1.default");
        }

        node.getTransform().setPosition(new Point(geometry.getX(), geometry.getY(), Unit.pixel));
        node.getTransform().setRotation(new UnitValue(rotation, Unit.degree));

        node.setGraphic(g);
        return node;
    }

    /**
     * parentNode is not used; the label is built only from the parameters and the text-cell flag.
     */
    protected GraphicNode buildTextNode(Parameters parameters, GraphicNode parentNode) {
        return textBuilder.buildNode(parameters, parameters.isTextCell);
    }

    /** Handles building a child node of the shape, placed at the origin of its parent and styled from the
     * cell's style map.
     *
     * @see #buildRootNode(Parameters, String, String, boolean)
     */
    protected static GraphicNode buildChildNode(Parameters parameters, GraphicNode rootNode, String shapeId, String typeId) {
       // Each child gets a fresh UUID, so several children built from one cell never share an id.
       GraphicNode node = new GraphicNode();
       node.setId(IdUtils.getNewUUID());

       ShapeGraphic graphic = new ShapeGraphic();

       graphic.setStyle(buildShapeStyle(parameters.styleMap, parameters.isTextCell));
       // Children are always flat-filled, even when the style map asks for a gradient.
       graphic.getStyle().setGradient(false);
       GraphicProperties graphicProperties = graphic.getProperties();
       // A blank typeId clears both library and type, unlike buildRootNode, which keeps whatever
       // type the graphic already had.
       if (!StringUtils.isBlank(typeId)) {
           setTypeIdAndLibrary(typeId, graphicProperties);
       } else {
           graphicProperties.setLibrary(null);
           graphicProperties.setType(null);
       }
       graphicProperties.setShape(shapeId);

       node.setGraphic(graphic);
       node.getTransform().setPosition(new Point(0, 0, Unit.pixel));

       return node;
    }

    private static void setTypeIdAndLibrary(String typeId, GraphicProperties graphicProperties) {
        // The library is the type id without its last dotted segment, e.g. "a.b.c.shape" gives
        // "a.b.c"; a single-segment id gives an empty library.
        String[] typeIdSegments = typeId.split("\\.");
        //make library id from type id, all the segments minus the final "shapeId" fragment
        String libraryId = String.join(".", ArrayUtils.subarray(typeIdSegments, 0, typeIdSegments.length-1));
        graphicProperties.setType(typeId);
        graphicProperties.setLibrary(libraryId);
    }

    protected static ShapeStyle buildShapeStyle(Map<String, String> styleMap, boolean isTextCell) {
        ShapeStyle shapeStyle = new ShapeStyle();
        java.awt.Color fillColor = StyleUtils.styleStringToColor(styleMap.get("fillColor"), null, java.awt.Color.WHITE);
        java.awt.Color gradientColor = StyleUtils.styleStringToColor(styleMap.get("gradientColor"), null, null);
        double isDashed = StyleUtils.styleStringToDouble(styleMap.get("dashed"), 0.0);
        // Text cells and styles without gradientColor get a flat fillColor fill. Otherwise
        // gradientColor becomes the foreground and fillColor the background of a gradient.
        if (isTextCell || gradientColor == null) {
            shapeStyle.setGradient(false);
            shapeStyle.setForegroundColor(fillColor);
        } else {
            shapeStyle.setGradient(true);
            shapeStyle.setForegroundColor(gradientColor);
            if (fillColor != null) {
                shapeStyle.setBackgroundColor(fillColor);
            }
        }

        shapeStyle.getLineStyle().setColor(StyleUtils.styleStringToColor(
                styleMap.get("strokeColor"),
                shapeStyle.getForegroundColor(),
                java.awt.Color.BLACK
        ));
        shapeStyle.setDropShadow(StyleUtils.styleStringToBoolean(styleMap.get("shadow"), false));
        // Stroke width defaults to 0 px for text cells, so they draw no outline, and to 1 px for
        // other cells.
        shapeStyle.getLineStyle().setWidth(new UnitValue(StyleUtils.styleStringToDouble(styleMap.get("strokeWidth"), isTextCell ? 0.0 : 1.0), Unit.pixel));

        if ( shapeStyle.hasDropShadow()) {
            // A shadowed shape always gets a fixed 4 px by 4 px offset, whatever the style says.
            shapeStyle.setDropShadowOffset(new Point(4.0, 4.0, Unit.pixel));
        }

        // Dashing applies only when "dashed" parses to exactly 1. The pattern is split on single
        // spaces and each value is truncated to int, e.g. "3.5 2" gives [3, 2]. A non-numeric or
        // empty token, such as from a double space, throws NumberFormatException.
        if (isDashed == 1.0) {
            String dashPattern = StyleUtils.styleStringOrDefault(styleMap.get("dashPattern"), "4 4");
            int[] dashPatternValues = Arrays.stream(dashPattern.split(" "))
                    .map((String s) -> (int) Double.parseDouble(s))
                    .mapToInt((Integer i) -> i).toArray();
            shapeStyle.getLineStyle().setPattern(LineStyle.getPattern(dashPatternValues));
        }

        // Opacity is a percentage turned into a ratio, e.g. 50 gives 0.5, and a missing value
        // gives 1.0.
        shapeStyle.setOpacity(new UnitValue(StyleUtils.styleStringToDouble(styleMap.get("opacity"), 100.0)/100, Unit.ratio));
        return shapeStyle;
    }

}
