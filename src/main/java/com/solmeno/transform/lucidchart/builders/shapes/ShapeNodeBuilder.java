/*
 * Converts one diagram block, given as JSON properties plus a parsed style map, into GraphicNode
 * scene nodes: a root node, plain child shape nodes, an optional hyperlink node and the shape
 * styles they share. Subclasses implement buildNode and combine the static helpers. buildRootNode
 * picks the graphic (embedded SVG, data-URL image, hosted image fetched and re-encoded as JPEG, or
 * a styled shape), then applies any registered SVG, the type and library ids, the bounding box,
 * position and rotation. buildShapeStyle turns the block's Properties object into fill, line,
 * gradient, shadow and dash settings, starting from fixed defaults.
 */
package com.solmeno.transform.lucidchart.builders.shapes;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.GraphicProperties;
import com.solmeno.transform.diagram.graphic.ImageGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.LinkGraphic;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.lucidchart.builders.JsonUtils;
import com.solmeno.transform.lucidchart.builders.NodeBuilder;
import com.solmeno.transform.lucidchart.builders.TextNodeBuilder;
import com.solmeno.transform.lucidchart.mapping.shapes.IShapeMapping;
import com.solmeno.transform.lucidchart.mapping.shapes.SvgManager;
import com.solmeno.transform.lucidchart.styles.StyleUtils;
import com.solmeno.transform.tools.IdUtils;
import com.solmeno.transform.util.mime.MimeType;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply buildNode; the text builder given here is used only by buildTextNode to make
 * label nodes.
 */
public abstract class ShapeNodeBuilder extends NodeBuilder<GraphicNode> {

    private static final Logger LOG = LoggerFactory.getLogger(ShapeNodeBuilder.class);
    protected final TextNodeBuilder textBuilder;

    public ShapeNodeBuilder(final TextNodeBuilder textBuilder) {
        this.textBuilder = textBuilder;
    }

    @Override
    public abstract GraphicNode buildNode(Parameters parameters);

    /**
     * When isImage is true the style map must hold an "image" entry, because the regex matchers
     * below are built from it directly.
     */
    protected static GraphicNode buildRootNode(Parameters parameters, String typeId, String shapeId, final boolean isImage) {
        final Map<String, String> styleMap = parameters.styleMap;
        final GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getIdOrNewUUID(parameters.blockId));


        boolean hasExternalImageReference = false;
        Graphic graphic = null;
        if (isImage) {
            String imageUrl = styleMap.get("image");

            // An SVG data URL yields an unstyled ShapeGraphic, and since graphic is then non-null
            // the styled fallback further down is skipped for it.
            Matcher svgMatcher = embeddedSvgPattern.matcher(imageUrl);
            if (svgMatcher.find()) {
                graphic = new ShapeGraphic();
            } else {
                Matcher embeddedImageMatcher = embeddedImagePattern.matcher(imageUrl);
                boolean isSupportedUrl = false;
                boolean embedImageData = false;
                if (embeddedImageMatcher.find()) { // embedded data URL -> embed directly as base64
                    // The anchored pattern splits at the first comma, so the two groups joined
                    // with a comma rebuild the whole data URL: "data:image/png;base64,<data>"
                    // gives "data:image/png;base64" and "<data>", and the result is the input
                    // again.
                    imageUrl = embeddedImageMatcher.group(1) + "," + embeddedImageMatcher.group(2);
                    isSupportedUrl = true;
                } else {
                    // Matches only http or https URLs on the hosted images path that end in
                    // "/content"; every other URL marks an external reference and leaves graphic
                    // null.
                    Matcher lucidHostedMatcher = lucidHostedImagePattern.matcher(imageUrl);
                    if (lucidHostedMatcher.find()) { // absolute HTTP URL, lucid hosted -> fetch and embed directly
                        isSupportedUrl = true;
                        embedImageData = true;
                    } else {
                        // other URLs are treated as external image references
                        hasExternalImageReference = true;
                    }
                }
                // Not reached for external references, which fall back to the styled ShapeGraphic
                // and are turned into a plain rectangle after the SVG and type steps.
                if (isSupportedUrl) {
                    final ImageGraphic imageGraphic = new ImageGraphic();
                    try {
                        if (embedImageData) {
                            // fetch the image and embed its data
                            LOG.debug("Loading and embedding image from url: {}", imageUrl);
                            // A separate loader graphic fetches and possibly re-encodes the image;
                            // only its base64 URL is copied into imageGraphic.
                            final ImageGraphic loaderImageGraphic = new ImageGraphic();
                            loaderImageGraphic.getImageData().setSourceFromUrl(imageUrl);
                            // convert the image to JPG unless it already is 3-byte BGR
                            final BufferedImage image = loaderImageGraphic.getImageData().getImage();
                            if (image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
                                // A new TYPE_3BYTE_BGR image starts out black and has no alpha
                                // channel, so drawImage blends transparent source pixels onto
                                // black.
                                final BufferedImage targetImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
                                targetImage.getGraphics().drawImage(image, 0, 0, null);
                                // for images with alpha, fully transparent pixels and pixels with white colour are set to opaque white
                                if (image.getType() == BufferedImage.TYPE_4BYTE_ABGR) {
                                    for (int y = 0; y < image.getHeight(); y++) {
                                        for (int x = 0; x < image.getWidth(); x++) {
                                            final int argb = image.getRGB(x, y);
                                            // Alpha 0 or pure white RGB counts as transparent:
                                            // 0x00123456 has (argb >>> 24) == 0, and 0x80FFFFFF
                                            // has low 24 bits 0xFFFFFF, so both become opaque
                                            // white instead of black or grey.
                                            final boolean hasFullTransparency = (argb >>> 24) == 0 || (argb & 0xFFFFFF) == 0xFFFFFF;
                                            if (hasFullTransparency) {
                                                targetImage.setRGB(x, y, 0xFFFFFFFF);
                                            }
                                        }
                                    }
                                }
                                // now overwrite the source data with JPG image data
                                try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                                    // ImageIO encodes the opaque copy as JPEG, and setSource
                                    // replaces the fetched bytes, so the base64 URL below carries
                                    // the JPEG data.
                                    ImageIO.write(targetImage, "jpg", baos);
                                    baos.flush();
                                    loaderImageGraphic.getImageData().setSource(baos.toByteArray());
                                }
                            }
                            // Both branches, re-encoded or kept as fetched, are labelled
                            // image/jpeg in the data URL.
                            final String base64Url = loaderImageGraphic.getImageData().getBase64Url(MimeType.IMAGE_JPEG);
                            imageGraphic.getImageData().setSourceFromUrl(base64Url);
                            imageGraphic.getProperties().setLibrary(null);
                        } else {
                            // Data URLs are stored as their string source without fetching or
                            // re-encoding.
                            imageGraphic.getImageData().setSource(imageUrl);
                            imageGraphic.getProperties().setLibrary(null);
                        }
                        graphic = imageGraphic;
                    } catch (IOException ioException) {
                        // A failed fetch or encode leaves graphic null, so the block becomes the
                        // styled rectangle placeholder below.
                        hasExternalImageReference = true; //handle invalid url case
                    }
                }
            }
        }
        // Covers non-image blocks, external image references and failed image loads alike.
        if (graphic == null) {
            graphic = new ShapeGraphic();
            ((ShapeGraphic) graphic).setStyle(buildShapeStyle(parameters.block, styleMap, parameters.isTextCell));
        }

        // use a custom SVG if one is registered for the shape
        if (SvgManager.hasSvg(shapeId)) {
            String svg = SvgManager.getSvg(shapeId);

            // scale the stroke width along with the SVG width
            if(svg.contains("stroke-width=")){ //not all SVG's have a stroke thick
                // Both attributes must be integers in double quotes, or parseInt throws. Example:
                // width="200" and stroke-width="3" give 3 * (200 / 100.0) = 6.0, and every
                // stroke-width="3" becomes stroke-width="6.0".
                int width = Integer.parseInt(svg.split("width=")[1].split("\"")[1]);
                String strokeWidthString = svg.split("stroke-width=")[1].split("\"")[1];
                double newStrokeWidth = (Integer.parseInt(strokeWidthString)) * (width / 100.0);
                svg = svg.replace("stroke-width=\"" + strokeWidthString + "\"", "stroke-width=\"" + Double.toString(newStrokeWidth) + "\"");
            }
            // The XML declaration prefix is what the startsWith check below looks for, so typeId
            // does not overwrite the SVG.
            graphic.getProperties().setType("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+svg);
        }



        final Point min = new Point(0, 0, Unit.pixel);
        // The bounding box runs from the origin to the block's w and h in pixels; the block's x
        // and y go into the node transform instead.
        final Point max = new Point(JsonUtils.getGeometryValue(parameters.block, "w"), JsonUtils.getGeometryValue(parameters.block, "h"),
                Unit.pixel);

        // Missing or unparsable rotation is passed 0 as its default and is read as degrees.
        double rotation = StyleUtils.styleStringToDouble(styleMap.get("Rotation"), 0);
        final GraphicProperties graphicProperties = graphic.getProperties();
        graphicProperties.getBoundingBox().setMinMax(min, max);
        if (!graphicProperties.getType().startsWith("<?xml")) {
             if (!StringUtils.isBlank(typeId)) {
                // Everything before the last dot becomes the library: "a.b.c.shape" gives segments
                // a, b, c, shape and library "a.b.c".
                String[] typeIdSegments = typeId.split("\\.");
                String libraryId = String.join(".", ArrayUtils.subarray(typeIdSegments, 0, typeIdSegments.length - 1));
                graphicProperties.setType(typeId);
                graphicProperties.setLibrary(libraryId);
            } else {
                graphicProperties.setLibrary(null);
            }
        }

        // Always set here, but replaced below when the image was an external reference.
        graphicProperties.setShape(shapeId);

        addPositionConstraints(parameters, node);

        // Runs after the SVG and typeId steps, so an external image reference always ends as the
        // basic rectangle, whatever it was given before.
        if(hasExternalImageReference){
            graphicProperties.setShape("com.solmeno.stencil.rectangle.basic_v1");
            graphicProperties.setType("com.solmeno.shape.basic.basic_v1.default.rectangle");
            graphicProperties.setLibrary("com.solmeno.shape.basic.basic_v1.default");
        }

        node.getTransform().setPosition(new Point(JsonUtils.getGeometryValue(parameters.block, "x"), JsonUtils.getGeometryValue(parameters.block, "y"), Unit.pixel));
        node.getTransform().setRotation(new UnitValue(rotation, Unit.degree));
        node.setGraphic(graphic);
        return node;
    }

    /**
     * Label text comes from the shared textBuilder, using the same parameters as the shape it
     * labels.
     */
    protected GraphicNode buildTextNode(final Parameters parameters, final IShapeMapping.ILabelProperties labelProperties, final GraphicNode parentNode) {

        return textBuilder.buildNode(parameters, labelProperties);
    }

    /**
     * Each call gets a new UUID, uid becomes the graphic type, and the node sits at the origin
     * with no bounding box set here.
     */
    protected static GraphicNode buildChildNode(final Parameters parameters, final String uid, String shapeId) {
        final GraphicNode node = new GraphicNode();
        node.setId(IdUtils.getNewUUID());
        final ShapeGraphic graphic = new ShapeGraphic();
        graphic.setStyle(buildShapeStyle(parameters.block, parameters.styleMap, parameters.isTextCell));

        // the gradient is only used for the parent
        graphic.getStyle().setGradient(false);
        final GraphicProperties graphicProperties = graphic.getProperties();
        graphicProperties.setLibrary(null);
        graphicProperties.setType(uid);
        graphicProperties.setShape(shapeId);
        node.setGraphic(graphic);
        node.getTransform().setPosition(new Point(0, 0, Unit.pixel));
        return node;
    }

    /**
     * Check if a block has a link set, and if so, build a directly embedded link node.
     */
    protected static GraphicNode buildLinkNode(final Parameters parameters) {
        // Returns null unless the block has an external link with a non-blank URL, so callers must
        // handle null.
        GraphicNode node = null;
        Object linkObj = parameters.jpBlock.read("$.Properties.Link");
        if (!(linkObj instanceof JsonNull)) {
            JsonArray linkArr = (JsonArray) linkObj;
            if (linkArr.size() > 0) {
                // Only the first entry in the Link array is considered.
                JsonObject link1 = (JsonObject) linkArr.get(0);
                if (link1.has("tp") && link1.get("tp").getAsString().equals("ext")) {
                    String url = link1.get("url").getAsString();
                    if (StringUtils.isNotBlank(url)) {
                        final LinkGraphic linkGraphic = new LinkGraphic();
                        linkGraphic.getProperties().setType(null);
                        linkGraphic.setHref(url);
                        linkGraphic.setRenderIcon(true);
                        node = new GraphicNode();
                        node.setAutoOrder(true);
                        node.setGraphic(linkGraphic);
                        // The link node gets a fixed 100 by 100 pixel box and automatic ordering,
                        // regardless of the block's size.
                        node.getBoundingBox().setMin(new Point(UnitValue.pixels(0), UnitValue.pixels(0)));
                        node.getBoundingBox().setMax(new Point(UnitValue.pixels(100), UnitValue.pixels(100)));
                    }
                }
            }
        }
        return node;
    }

    /**
     * Properties must hold FillColor, LineColor and LineWidth entries (JSON null allowed), since
     * Gson's get returns null for a missing key and isJsonPrimitive is called on it directly.
     */
    protected static ShapeStyle buildShapeStyle(final JsonObject block, final Map<String, String> styleMap, final boolean isTextCell) {
        final ShapeStyle shapeStyle = new ShapeStyle();
        Color fillColor = Color.WHITE;
        shapeStyle.setOpacity(new UnitValue(1.0, Unit.ratio));
        shapeStyle.getLineStyle().setColor(Color.BLACK);
        // Text cells start with no outline; a primitive LineWidth below still overrides this.
        shapeStyle.getLineStyle().setWidth(new UnitValue(isTextCell ? 0.0 : 1.0, Unit.pixel));

        final JsonObject properties = block.getAsJsonObject("Properties");
        // opacity in percent
        double opacity = properties.has("Opacity") ? properties.get("Opacity").getAsDouble() : 100.0;

        if (properties.get("FillColor").isJsonPrimitive()) {
            // Only the first seven characters, "#rrggbb", are parsed as the colour; any alpha
            // suffix is handled next.
            fillColor = StyleUtils.styleStringToColor(StringUtils.left(properties.get("FillColor").getAsString(), 7), null, Color.WHITE);
            String col = properties.get("FillColor").getAsString();
            if (col.length() > 8) { //not 100% opacity, hex + opacity: "#f4bd23ff"
                // An alpha suffix overrides the Opacity property: "#f4bd2380" ends in 0x80 = 128,
                // giving 128 / 255 * 100 ≈ 50.2 percent and ratio 0.502, while "ff" gives 100
                // percent.
                opacity = (((double) Integer.parseInt(StringUtils.right(col, 2), 16)) / 255.0) * 100.0;
            }
            shapeStyle.setOpacity(new UnitValue(opacity / 100.0, Unit.ratio));
        } else {
            // Without a primitive FillColor the fill stays white and only the Opacity property,
            // default 100, is used.
            shapeStyle.setOpacity(new UnitValue(opacity / 100.0, Unit.ratio));
        }

        if (properties.get("LineColor").isJsonPrimitive()) {
            Color lineColor = StyleUtils.styleStringToColor(StringUtils.left(properties.get("LineColor").getAsString(), 7), null, Color.BLACK);
            if (lineColor != null) {
                shapeStyle.getLineStyle().setColor(lineColor);
            }
        }

        final Color gradientColor = StyleUtils.styleStringToColor(styleMap.get("gradientColor"), null, null);
        // Text cells never get a gradient; otherwise the gradient colour is the foreground and the
        // fill colour the background.
        if (!isTextCell && gradientColor != null) {
            shapeStyle.setGradient(true);
            shapeStyle.setForegroundColor(gradientColor);
            if (fillColor != null) shapeStyle.setBackgroundColor(fillColor);
        } else {
            shapeStyle.setGradient(false);
            shapeStyle.setForegroundColor(fillColor);
        }

        if(properties.has("Shadow")){
            // Only the presence of the Shadow key matters, not its value.
            shapeStyle.setDropShadow(true);
        }

        if (properties.get("LineWidth").isJsonPrimitive()) {
            // The width is read as an int and given in pixels.
            shapeStyle.getLineStyle().setWidth(new UnitValue(properties.get("LineWidth").getAsInt(), Unit.pixel));
        }

        if (shapeStyle.hasDropShadow()) {
            // Every shadowed shape uses the same 4 by 4 pixel offset.
            shapeStyle.setDropShadowOffset(new Point(4d, 4d, Unit.pixel));
        }
        // Add strokeStyle from exported JSON files to transformed converted SolmenoChart ShapeStyle
        if (properties.has("StrokeStyle")) {
            String strokestyle = properties.get("StrokeStyle").getAsString();
            //Set a default lineStyle or use key|value mapped lineStyle
            LineStyle.IPattern dashPattern = DASHPATTERNS.get(strokestyle);
            // Stroke style names not in the table, "solid" included, fall back to a solid line;
            // "dotted" gives the pattern {1, 5}.
            shapeStyle.getLineStyle().setPattern(
                    DASHPATTERNS.getOrDefault(
                            strokestyle,
                            LineStyle.Pattern.solid
                    )
            );
        }
        return shapeStyle;
    }

    /**
     * Keyed by the StrokeStyle value from the block's Properties; lookups go through getOrDefault
     * in buildShapeStyle.
     */
    private static final ImmutableMap<String, LineStyle.IPattern> DASHPATTERNS = ImmutableMap.<String, LineStyle.IPattern>builder()//
            .put("dashed", new LineStyle.CustomPattern(new int[]{18, 9}))//
            .put("longdash", new LineStyle.CustomPattern(new int[]{38, 20}))//
            .put("dashdot", new LineStyle.CustomPattern(new int[]{28, 14, 4, 14}))//
            .put("dashdotdot", new LineStyle.CustomPattern(new int[]{16, 9, 2, 8, 2, 9}))//
            .put("dashlongdash", new LineStyle.CustomPattern(new int[]{34, 8, 16, 8}))//
            .put("dashed32", new LineStyle.CustomPattern(new int[]{5, 3}))//
            .put("dashed44", new LineStyle.CustomPattern(new int[]{6, 5}))//
            .put("dashed24", new LineStyle.CustomPattern(new int[]{3, 6}))//
            .put("dotted", new LineStyle.CustomPattern(new int[]{1, 5}))//
            .put("dotdotdot", new LineStyle.CustomPattern(new int[]{2, 6}))//
            .build();

    private static final boolean processEmbeddedSvgs = false;

    /**
     * Matches only SVG data URLs with the comma right after "xml"; a ";base64" SVG fails here and
     * takes the data-URL image path instead.
     */
    protected static Pattern embeddedSvgPattern = Pattern.compile("^data:image\\/svg\\+xml,(.*)$");

    /**
     * Group 1 is everything up to the first comma, such as "data:image/png;base64", and group 2 is
     * the rest.
     */
    protected static Pattern embeddedImagePattern = Pattern.compile("^(data:image\\/[^,]+),(.*)$");

    protected static Pattern lucidHostedImagePattern = Pattern.compile("^https?:\\/\\/images\\.lucidchart\\.com/images/.+/content$");

    protected static String[] supportedExternalImageExtensions = { "png", "jpg", "jpeg", "gif" };
    
}
