/*
 * Static helpers that read diagram blocks held as Gson objects and turn them into geometry,
 * z-order, text and embedded SVG graphics. Geometry readers look for a top-level BoundingBox, then
 * one under Properties, and use 0 when neither exists. A line block's points come from its two
 * endpoints, resolved against the map of all blocks when attached to one, with stored elbow points
 * or points from the shared router between them. addSVGResource builds an SVG DOM from a block's
 * draw data through convertPath, serializes it with writeTo, strips root attributes from the text
 * and registers the result with EmbeddedResources.
 */
package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.BoundingBox;
import com.solmeno.transform.diagram.EmbeddedGraphic;
import com.solmeno.transform.diagram.EmbeddedResources;
import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.lucidchart.builders.routing.ConnectorRouter;
import com.solmeno.transform.lucidchart.builders.routing.HeuristicConnectorRouter;
import com.solmeno.transform.util.mime.MimeType;
import com.google.common.collect.Lists;
import com.google.common.primitives.Doubles;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.StreamSupport;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.util.FastMath;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JsonUtils {
    /**
     * Tolerance used by ZERO and ONE: a value within 0.05 of the target, such as 0.97 against 1,
     * counts as equal to it.
     */
    private static final double LINKTHRESHOLD = 0.05;
    /**
     * A single router instance serves every call; it holds whatever configure last set, so
     * getGeometryPoints configures it for the current line before asking it for points.
     */
    private static final ConnectorRouter router = new HeuristicConnectorRouter();
    /**
     * If Properties exists but has no BoundingBox, the lookup yields null and the result is 0, as
     * when neither location exists. The requested field itself must be present in the box found.
     */
    public static int getGeometryValue(JsonObject block, String geometryField) {
        JsonObject boundingBox = block.has("BoundingBox") ? block.getAsJsonObject("BoundingBox") : null;
        if (boundingBox == null && block.has("Properties"))
            boundingBox = block.getAsJsonObject("Properties").getAsJsonObject("BoundingBox");
        return boundingBox != null ? boundingBox.get(geometryField).getAsInt() : 0;
    }

    /**
     * Assumes Properties and its Rotation field are both present.
     */
    public static double getRotationValue(JsonObject block) {
        return block.getAsJsonObject("Properties").get("Rotation").getAsDouble();
    }

    /**
     * A missing, JSON-null or zero Rounding gives false; only a positive value counts.
     */
    public static boolean isRounded(JsonObject block) {
        return block.has("Properties") && block.getAsJsonObject("Properties").has("Rounding") &&
                !block.getAsJsonObject("Properties").get("Rounding").isJsonNull() &&
                block.getAsJsonObject("Properties").get("Rounding").getAsInt() > 0;
    }
    /**
     * Tries five places in order and keeps the first object found: Properties.Text,
     * TextAreas.Text.Value, TextAreas.t0.Value, Properties.Note, Properties.Title. A plain-string
     * Text is skipped here, and null is returned when no place holds an object.
     */
    public static JsonObject getText(JsonObject block){
        JsonObject textObj = block.has("Properties") && block.getAsJsonObject("Properties").has("Text") && block.getAsJsonObject("Properties").get("Text").isJsonObject() ? block.getAsJsonObject("Properties").getAsJsonObject("Text") : null;
        if (textObj == null && block.has("TextAreas") && block.get("TextAreas").isJsonObject()) {
            textObj = block.getAsJsonObject("TextAreas").has("Text") && ! block.getAsJsonObject("TextAreas").get("Text").isJsonNull() && block.getAsJsonObject("TextAreas").getAsJsonObject("Text").has("Value") ? block.getAsJsonObject("TextAreas").getAsJsonObject("Text").getAsJsonObject("Value") : null;
        }
        if (textObj == null && block.has("TextAreas") && block.get("TextAreas").isJsonObject()) {
            textObj = block.getAsJsonObject("TextAreas").has("t0") && ! block.getAsJsonObject("TextAreas").get("t0").isJsonNull() && block.getAsJsonObject("TextAreas").getAsJsonObject("t0").has("Value") ? block.getAsJsonObject("TextAreas").getAsJsonObject("t0").getAsJsonObject("Value") : null;
        }
        if (textObj == null && block.has("Properties") && block.get("Properties").getAsJsonObject().has("Note")) {
            textObj = block.getAsJsonObject("Properties").get("Note").isJsonObject() ? block.getAsJsonObject("Properties").getAsJsonObject("Note") : null;
        }
        if (textObj == null && block.has("Properties") && block.get("Properties").getAsJsonObject().has("Title")) {
            textObj = block.getAsJsonObject("Properties").get("Title").isJsonObject() ? block.getAsJsonObject("Properties").getAsJsonObject("Title") : null;
        }
        return textObj;
    }

    /**
     * A block counts as a line when it has LineWidth and none of Class, Properties or Members.
     */
    public static boolean isLine(JsonObject json) {
        return !json.has("Class") && !json.has("Properties") && !json.has("Members") && json.has("LineWidth");
    }

    /**
     * Dividing by 2.0 keeps half pixels: x = 100 and w = 51 give 125.5.
     */
    public static double getCenterX(JsonObject block) {
        double x = getGeometryValue(block, "x");
        double w = getGeometryValue(block, "w");
        return x + (w / 2.0D);
    }

    public static double getCenterY(JsonObject block) {
        double y = getGeometryValue(block, "y");
        double h = getGeometryValue(block, "h");
        return y + (h / 2.0D);
    }
    /**
     * ZERO and ONE test a value against 0 or 1 within LINKTHRESHOLD; HALF gives half the absolute
     * difference, so HALF(10, 30) is 10.
     */
    private static Function<Double, Boolean> ZERO = (value) -> { return FastMath.abs(0 - value) <= LINKTHRESHOLD; };
    private static Function<Double, Boolean> ONE = (value) -> { return FastMath.abs(1 - value) <= LINKTHRESHOLD; };
    private static BiFunction<Double, Double, Double> HALF = (Double first, Double second) -> {
        return FastMath.abs(first - second) / 2;
    };
    /**
     * Gives 0 when Style is "None" in any letter case and 10 otherwise; the block must carry a
     * Style string.
     */
    private static Function<JsonObject, Double> STYLEPAD = (JsonObject json) -> {
        return json.get("Style").getAsString().equalsIgnoreCase("None") ? 0.0d : 10.0d;
    };


    /**
     * For a line the list is start point, intermediate points, end point; for any other block it
     * is the top-left and bottom-right corners, so x = 10, y = 20, w = 30, h = 40 give (10, 20)
     * and (40, 60).
     */
    public static List<Point> getGeometryPoints(JsonObject block, JsonObject blocks, String id) {
        Deque<Point> geometryPoints = new LinkedList<>();
        if (isLine(block)) {
            JsonObject epOne = block.getAsJsonObject("Endpoint1"),
                    epTwo = block.getAsJsonObject("Endpoint2");
            Point startPoint = findLineStartWorldPosition(block, blocks),
                    endPoint = findLineEndWorldPosition(block, blocks);
            // Configured for every line, even when stored elbow points make its routing
            // unnecessary.
            router.configure(block, blocks);
            geometryPoints.add(startPoint);
            // Stored elbow points take precedence over routing; an empty array leaves a straight
            // segment from start to end.
            if (block.has("ElbowControlPoints") && !block.get("ElbowControlPoints").isJsonNull()) {
                JsonArray elbowContrlPoints = block.getAsJsonArray("ElbowControlPoints");
                StreamSupport.stream(elbowContrlPoints.spliterator(), false).forEach((pt) -> {
                    // Elbow coordinates are read as whole pixels.
                    int x = pt.getAsJsonObject().get("x").getAsInt(), y = pt.getAsJsonObject().get("y").getAsInt();
                    geometryPoints.add(new Point(x, y, Unit.pixel));
                });
            } else {
                // The router receives the deque after the start point is in and before the end
                // point is added, so its points land between them.
                router.addRoutingPoints(geometryPoints);
            }
            geometryPoints.add(endPoint);
        } else {
            double x = getGeometryValue(block, "x");
            double w = getGeometryValue(block, "w");
            double y = getGeometryValue(block, "y");
            double h = getGeometryValue(block, "h");
            geometryPoints.add(new Point(new UnitValue(x, Unit.pixel), new UnitValue(y, Unit.pixel)));
            geometryPoints.add(new Point(new UnitValue(x + w, Unit.pixel), new UnitValue(y + h, Unit.pixel)));
        }
        // Copies the deque into a new list.
        return Lists.newArrayList(geometryPoints);
    }

    /**
     * True only when an entry of Properties.Text.m has n equal to the modifier and v true; an
     * absent or non-object Text gives false. An object Text must contain the m array.
     */
    public static boolean hasTextModifier(JsonObject block, String modifier) {
        boolean hasModifier = false;
        if (block.has("Properties") && block.getAsJsonObject("Properties").has("Text")
                && block.getAsJsonObject("Properties").get("Text").isJsonObject()) {
            JsonObject textJson = block.getAsJsonObject("Properties").getAsJsonObject("Text");
            hasModifier = StreamSupport.stream(textJson.getAsJsonArray("m").spliterator(), false)
                    .filter((textModifier) -> textModifier.getAsJsonObject().get("n").getAsString().equals(modifier) &&
                            textModifier.getAsJsonObject().get("v").getAsBoolean())
                    .findFirst()
                    .isPresent();
        }
        return hasModifier;
    }

    /**
     * Uses the endpoint's own x and y unless Block, LinkX and LinkY are all non-null; then the
     * point is the linked block's origin plus its size times the link fractions, so x = 100, w =
     * 200, LinkX = 0.25 give 150. All three keys must be present, and Block is looked up by id in
     * blocks.
     */
    public static Point findLineStartWorldPosition(JsonObject lineBlock, JsonObject blocks) {
        JsonObject ep1 = lineBlock.getAsJsonObject("Endpoint1");
        double worldX = ep1.get("x").getAsDouble(), worldY = ep1.get("y").getAsDouble();
        if (!ep1.get("Block").isJsonNull() && !ep1.get("LinkX").isJsonNull() && !ep1.get("LinkY").isJsonNull()) {
            JsonObject ep1Block = blocks.getAsJsonObject(ep1.get("Block").getAsString());
            int x1 = getGeometryValue(ep1Block, "x"), y1 = getGeometryValue(ep1Block, "y"),
                    w1 = getGeometryValue(ep1Block, "w"), h1 = getGeometryValue(ep1Block, "h");
            double linkX1 = ep1.get("LinkX").getAsDouble(), linkY1 = ep1.get("LinkY").getAsDouble();
            worldX = x1 + w1 * linkX1;
            worldY = y1 + h1 * linkY1;
        }
        return new Point(worldX, worldY, Unit.pixel);
    }

    /**
     * Same resolution as the start position, applied to Endpoint2.
     */
    private static Point findLineEndWorldPosition(JsonObject lineBlock, JsonObject blocks) {
        JsonObject ep2 = lineBlock.getAsJsonObject("Endpoint2");
        double worldX = ep2.get("x").getAsDouble(), worldY = ep2.get("y").getAsDouble();
        if (!ep2.get("Block").isJsonNull() && !ep2.get("LinkX").isJsonNull() && !ep2.get("LinkY").isJsonNull()) {
            JsonObject ep2Block = blocks.getAsJsonObject(ep2.get("Block").getAsString());
            int x2 = getGeometryValue(ep2Block, "x"), y2 = getGeometryValue(ep2Block, "y"),
                    w2 = getGeometryValue(ep2Block, "w"), h2 = getGeometryValue(ep2Block, "h");
            double linkX2 = ep2.get("LinkX").getAsDouble(), linkY2 = ep2.get("LinkY").getAsDouble();
            worldX = x2 + w2 * linkX2;
            worldY = y2 + h2 * linkY2;
        }
        return new Point(worldX, worldY, Unit.pixel);
    }

    /**
     * A top-level ZOrder wins over Properties.ZOrder; with neither, the order is 0.
     */
    public static int getOrder(JsonObject block) {
        int order = 0;
        if (block.has("ZOrder"))
            order = block.get("ZOrder").getAsInt();
        else if (block.has("Properties") && block.getAsJsonObject("Properties").has("ZOrder"))
            order = block.getAsJsonObject("Properties").get("ZOrder").getAsInt();

        return order;
    }

    /**
     * Only a DefaultSquareBlock whose FillColor and LineColor are both strings longer than seven
     * characters ending in "00", such as "#ffffff00", is treated as text. LineColor is not checked
     * for being a primitive before it is read as a string.
     */
    public static boolean isText(JsonObject block) {
        boolean isDefaultSquareBlock = block.has("Class") && StringUtils.equals(block.get("Class").getAsString(), "DefaultSquareBlock"),
                isFillColorAlpha00 = block.has("Properties") && block.getAsJsonObject("Properties").has("FillColor") &&
                        block.getAsJsonObject("Properties").get("FillColor").isJsonPrimitive() &&
                        block.getAsJsonObject("Properties").get("FillColor").getAsString().length() > 7 &&
                        StringUtils.endsWith(block.getAsJsonObject("Properties").get("FillColor").getAsString(), "00"),
                isLineColorAlpha00 = block.has("Properties") && block.getAsJsonObject("Properties").has("LineColor") &&
                        block.getAsJsonObject("Properties").get("LineColor").getAsString().length() > 7 &&
                        StringUtils.endsWith(block.getAsJsonObject("Properties").get("LineColor").getAsString(), "00");

        return isDefaultSquareBlock && isFillColorAlpha00 && isLineColorAlpha00;
    }

    /**
     * Unlike hasTextModifier, returns the first entry whose n matches regardless of its v value;
     * empty when Text is absent or not an object.
     */
    public static Optional<JsonObject> getTextModifier(JsonObject block, String modifier) {
        Optional val = Optional.empty();
        if (block.has("Properties") && block.getAsJsonObject("Properties").has("Text") && block.getAsJsonObject("Properties").get("Text").isJsonObject()) {
            JsonObject textJson = block.getAsJsonObject("Properties").getAsJsonObject("Text");
            val = StreamSupport.stream(textJson.getAsJsonArray("m").spliterator(), false)
                    .filter((textModifier) -> textModifier.getAsJsonObject().get("n").getAsString().equals(modifier))
                    .findFirst();
        }
        return val;
    }

    /**
     * Builds one svg root with a group whose stroke comes from LineColor and LineWidth, then one
     * path per DrawData entry. Each path's fill is the entry's f value, or the block's FillColor
     * when f is "prop"; that per-path fill overrides the group's #F00. The text is registered as
     * an SVG image whose bounds are the block's pixel bounding box.
     */
    public static EmbeddedGraphic addSVGResource(JsonObject svg, EmbeddedResources embeddedResources) {
        String svgNS = "http://www.w3.org/2000/svg";

// create an instance of the DOMImplementation class
        DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();

// Create an instance of org.w3c.dom.Document
        Document doc = impl.createDocument(svgNS, "svg", null);
// Obtain the root svg element.
        Element svgRoot = doc.getDocumentElement();
        JsonObject props = svg.getAsJsonObject("Properties");
        String propsFillColor = props.get("FillColor").getAsString();
        JsonObject drawData = props.getAsJsonObject("DrawData");
        JsonArray data = drawData.getAsJsonArray("Data");
        JsonObject boundingBox = props.getAsJsonObject("BoundingBox");
        double bbX = boundingBox.get("x").getAsDouble(), bbY = boundingBox.get("y").getAsDouble(),
                bbW = boundingBox.get("w").getAsDouble(), bbH = boundingBox.get("h").getAsDouble();

        BoundingBox box = new BoundingBox();
        box.setMin(new Point(bbX, bbY, Unit.pixel));
        box.setMax(new Point(bbX + bbW, bbY + bbH, Unit.pixel));
        // %.0f rounds each bounding-box value to a whole number, so 10.6 becomes 11.
        svgRoot.setAttributeNS(null, "viewBox", String.format("%.0f %.0f %.0f %.0f", bbX, bbY, bbW, bbH));
        Element g = doc.createElement("g");
        svgRoot.appendChild(g);
        g.setAttribute("fill", "#F00");
        g.setAttribute("stroke", props.get("LineColor").getAsString());
        g.setAttribute("stroke-width", props.get("LineWidth").getAsString());

        data.forEach(obj -> {
            Element path = doc.createElement("path");
            // Each draw entry must hold string fields a, w, s and f.
            String pathData = obj.getAsJsonObject().get("a").getAsString(),
                    lineWidth = obj.getAsJsonObject().get("w").getAsString(),
                    lineStyle = obj.getAsJsonObject().get("s").getAsString(),
                    fillValue = obj.getAsJsonObject().get("f").getAsString();
            // Path tokens are split on single spaces, so commands and numbers must be
            // space-separated.
            List<String> pathD = Arrays.asList(pathData.split(" "));
            String fillColor = fillValue.equalsIgnoreCase("prop") ? propsFillColor : fillValue;
            path.setAttribute("d", convertPath(pathD));
            path.setAttribute("fill", fillColor);
            g.appendChild(path);
        });
        // If writing or decoding fails, xml stays empty and the resource is still added with that
        // content.
        String xml = "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            writeTo(doc, out);
            xml = out.toString("UTF-8");
            // strip the XML prolog and the default attributes added to the svg root
            xml = xml.replaceAll("(?s)^.+<svg", "<svg");
            // Each pattern removes an attribute name through its quoted value plus one following
            // space; the version pattern takes no trailing space.
            xml = xml.replaceAll("contentScriptType.+?\\\".+?\\\"[ ]?", "");
            xml = xml.replaceAll("contentStyleType.+?\\\".+?\\\"[ ]?", "");
            xml = xml.replaceAll("zoomAndPan.+?\\\".+?\\\"[ ]?", "");
            xml = xml.replaceAll("preserveAspectRatio.+?\\\".+?\\\"[ ]?", "");
            xml = xml.replaceAll("version.+?\\\".+?\\\"", "");
            xml = xml.replaceAll("xmlns:xlink.+?\\\".+?\\\"[ ]?", "");
        } catch (IOException ioExc) {

        }
        // The stencil is set to an empty string on the returned graphic.
        EmbeddedGraphic res = embeddedResources.addResource(MimeType.IMAGE_SVG, xml, box);
        res.setStencil("");
        return res;
    }
    // Scales numbers by 100 and puts a comma after the first number following each command letter
    private static String convertPath(List<String> pathParts) {
        // An AtomicBoolean serves as a mutable flag because the lambda can only capture
        // effectively final locals. Tokens that are neither all letters nor numbers are dropped.
        // For example, "M 1 2 L 3 4 5" yields "M100.0,200.0L300.0,400.0 500.0": a letter resets
        // the flag, the first number after it gets a comma, and later numbers are space-separated.
        StringBuilder newD = new StringBuilder();
        AtomicBoolean isFirstNum = new AtomicBoolean(true);
        pathParts.forEach(part -> {
            Double doubleVal = Doubles.tryParse(part);
            if (StringUtils.isAlpha(part)) {
                newD.append(part);
                isFirstNum.set(true);
            } else if (doubleVal != null) {
                // No space after a comma; charAt is reached only once something has been appended,
                // since the flag is false only after a number was written.
                if (!isFirstNum.get() && newD.charAt(newD.length() - 1) != ',') {
                    newD.append(" ");
                }
                newD.append(doubleVal * 100d);
                if (isFirstNum.getAndSet(false)) {
                    newD.append(",");
                }
            }
        });
        return newD.toString();
    }

    /**
     * Serializes the DOM as indented UTF-8 with two-space indentation and the standalone flag;
     * transformer errors are rethrown as IOException carrying only the original message.
     */
    private static void writeTo(Document doc, OutputStream out) throws IOException {

        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        try {
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(out);

            transformer.transform(source, result);

        } catch (TransformerConfigurationException e) {
            throw new IOException(e.getMessage());
        } catch (TransformerException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Properties must exist. An object Text yields its t field, because getText returns
     * Properties.Text first in that case; a primitive Text is returned as is; otherwise Title's t
     * field is used, and "" when neither exists.
     */
    public static String getShapeText(JsonObject block) {
        JsonObject props = block.getAsJsonObject("Properties");
        if (props.has("Text")) {
            if (props.get("Text").isJsonObject()) {
                return getText(block).get("t").getAsString();
            }
            return props.get("Text").getAsString();
        }
        if (props.has("Title")) {
            return props.getAsJsonObject("Title").get("t").getAsString();
        }
        return "";
    }

}
