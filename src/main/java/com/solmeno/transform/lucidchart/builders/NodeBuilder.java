package com.solmeno.transform.lucidchart.builders;

import com.solmeno.transform.diagram.Point;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.diagram.scene.constraint.PositionConstraint;
import com.solmeno.transform.lucidchart.mapping.shapes.IShapeMapping;
import com.google.common.collect.Sets;
import com.google.common.primitives.Doubles;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.view.mxStylesheet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The methods and logic here helps in parsing the Lucidchart Json nodes and fields
 * to create the Solmeno model.
 *
 */
public abstract class NodeBuilder<NodeType extends Node> {

    private final static Logger LOG = LoggerFactory.getLogger(NodeBuilder.class);
    /**
     * Shared by every builder. The cache keeps up to 512 parsed expressions. Strict and non-silent
     * settings make undefined variables and evaluation errors throw JexlException instead of
     * yielding null.
     */
    private static final JexlEngine JEXL;

    static {
        // Create or retrieve a JexlEngine
        JEXL = new JexlBuilder().cache(512)
            .strict(true)
            .silent(false)
            .create();
    }

    /**
     * Per-block inputs read once from the block JSON. Only cellText can change after construction.
     */
    public static class Parameters {
        /**
         * Static and shared by every Parameters instance. Names stay sorted and deduplicated, and
         * nothing here ever clears them.
         */
        private static final Set<String> libraries = Sets.newTreeSet();
        public final DocumentContext jpBlock;
        public final DocumentContext jpBlocks;
        public final JsonObject blocks;
        public final String blockId;
        public final JsonObject block;
        public final GraphicNode parentNode;
        public String cellText;
        public final boolean isGroup;
        public final boolean isLine;
        public final boolean isTextCell;
        public final boolean hasParentLine;
        public final String styleString;
        public final Map<String, String> styleMap;
        public final List<Point> points;
        public final int version;

        public Parameters(JsonObject blocks, String blockId, JsonObject block,
                          GraphicNode parentNode, mxStylesheet stylesheet, int version) {
            this.version = version;
            jpBlock = JsonPath.parse(block);
            jpBlocks = JsonPath.parse(blocks);
            this.blocks = blocks;
            this.blockId = blockId;
            this.block = block;
            this.parentNode = parentNode;
            this.isLine = JsonUtils.isLine(block);
            this.isGroup = block.has("Members");
            this.isTextCell = JsonUtils.isText(block);

            // The line, group and text checks win in that order. Any other block must have a
            // "Class" member, otherwise get() returns null and getAsString() throws
            // NullPointerException.
            this.styleString = this.isLine ? "line" : this.isGroup ? "group" : this.isTextCell ? "text" : block.get("Class").getAsString();
            // styleString must already be set, because buildStyleMap splits it on ';'.
            this.styleMap = buildStyleMap(block, jpBlock, styleString, stylesheet);
            this.points = JsonUtils.getGeometryPoints(block, blocks, blockId);

            this.hasParentLine = false;

            // Get the text of the cell
            JsonObject text = JsonUtils.getText(block);
            if (text != null) {
                // A text object without "t" leaves cellText null rather than empty.
                this.cellText = text.has("t") ? text.get("t").getAsString() : null;
            }
            else
                this.cellText = null;

            String[] styleNames = new String[0];

            LOG.debug("Block {}, IsLine ({}), IsTextCell ({}), Text '{}'", blockId,
                this.isLine, this.isTextCell, this.cellText);
        }

        /**
         * Add a library to the shared list.
         * @param library The name of the library to add.
         */
        public void addLibrary(String library) {
            // Null or blank names are ignored, so the set never holds empty entries.
            if (StringUtils.isNotBlank(library)) {
                libraries.add(library);
            }
        }

        /**
         * Return the list of libraries encountered.
         * @return The set of library names parsed from style names.
         */
        public static Set<String> getLibraries() {
            // Returns the shared set itself, so callers see names added later.
            return libraries;
        }

        /**
         * Construct a style map values for the object from parts of the Lucidchart stylesheet identified by the style strings.
         * @param block The block containing styles.
         * @param jpBlock A JsonPath document context for the block.
         * @param styleString The Lucidchart style string representing the type/style of the block.
         * @param stylesheet The mxStylesheet object containing keys and values for different styles.
         * @return The map of styles.
         */
        private static Map<String, String> buildStyleMap(JsonObject block, DocumentContext jpBlock,
                                                         String styleString,
                                                         mxStylesheet stylesheet) {
            Map<String, String> stylesMap = new HashMap<>();
            if (block == null)
                return stylesMap;

            JsonObject properties = block.getAsJsonObject("Properties");
            if (properties != null) {
                // Get rotation in degrees
                int rotation = (int)Math.round(Math.toDegrees(jpBlock.read("$.Properties.Rotation", Double.class)));
                // A single wrap into the positive range: -90 becomes 270 and -360 becomes 0.
                // Values below -360 stay negative.
                rotation = rotation < 0 ? (360 + rotation) : rotation;
                stylesMap.put("Rotation", Integer.toString(rotation));

                // Add font color
                stylesMap.put("fontColor", JsonUtils.getTextModifier(block, "c")
                    .map(c -> c.get("v").getAsString())
                    .orElse("#000000ff"));

                // Add text wrap
                if (properties.has("TextWrap"))
                    stylesMap.put("TextWrap", properties.get("TextWrap").getAsString());

                stylesMap.put("align", JsonUtils.getTextModifier(block, "a")
                    .map(a -> a.get("v").getAsString())
                    .orElse("center"));

                // Add vertical alignment
                stylesMap.put("verticalAlign", Optional.ofNullable(
                    jpBlock.read("$.Properties.Text_VAlign", String.class))
                    .orElse("middle"));
            }

            // Determine the font size
            stylesMap.put("fontSize", JsonUtils.getTextModifier(block, "s")
                .map(c -> {
                    // Truncates toward zero, so "12.9" becomes "12". A non-numeric value throws
                    // NumberFormatException. The size is set even when the block has no
                    // Properties.
                    String fontSize = new BigDecimal(c.get("v").getAsString()).setScale(0, RoundingMode.DOWN).toPlainString();
                    return fontSize;
                })
                .orElse("18"));

            // Entries without '=' are stylesheet names; entries with '=' are key/value overrides.
            // For example, "rounded;fillColor=#fff" gives the name "rounded" and the override
            // fillColor.
            String[] elements = styleString.split(";");
            String[] styleNames = Arrays.stream(elements)
                .filter(e -> !e.contains("="))
                .toArray(String[]::new);

            // Collect all the same named styles
            for(String styleName : styleNames) {
                // Unknown names are skipped. Stylesheet values overwrite the Properties-derived
                // entries above, and a later name overwrites keys set by an earlier one.
                Map<String, String> styleMap = (Map) stylesheet.getStyles().get(styleName);
                if (styleMap != null)
                    stylesMap.putAll(styleMap.entrySet().stream().collect(Collectors.toMap(e-> e.getKey(), e->e.getValue())));
            }

            // Now overwrite with any simple key/value pairs
            Stream<String> propertiesStream = Arrays.stream(elements)
                .filter(e -> e.contains("="));
            // split drops trailing empties, so "a=" maps a to "". "a=b=c" keeps only "b". For a
            // repeated key, the last value wins.
            Map<String, String> propertiesMap = propertiesStream
                .collect(Collectors.toMap(p -> p.split("=")[0],
                    p -> p.split("=").length > 1 ? p.split("=")[1]
                        : "",
                    (p1, p2) -> p2));

            // Applied last, so explicit key/value pairs override both stylesheet and Properties
            // values.
            stylesMap.putAll(propertiesMap);
            // Records only the bare style names, joined again with ';'.
            stylesMap.put("styleNames", String.join(";", styleNames));

            return stylesMap;
        }

        /**
         * "Class" takes precedence over the group and line flags. Returns an empty string when
         * none apply.
         */
        public String getShapeName() {
            if (block.has("Class"))
                return block.get("Class").getAsString();
            else if (isGroup)
                return "group";
            else if (isLine)
                return "line";

            return "";
        }
    }

    protected static void addPositionConstraints(Parameters parameters, GraphicNode node) {
        mxGeometry geometry = null;
        if (geometry != null && geometry.isRelative()) {
            PositionConstraint constraint = new PositionConstraint();

            constraint.setNodeId(parameters.parentNode.getId());
            constraint.setPx(geometry.getX());
            constraint.setPy(geometry.getY());
            if (geometry.getOffset() != null) {
                constraint.setxOffset(geometry.getOffset().getX());
                constraint.setyOffset(geometry.getOffset().getY());
            }

            node.getConstraints().addConstraintsDiagram(constraint);
        }
    }

    /**
     * Execute expressions using the JEXL engine created for this builder.
     * @param jexlDefs The definitions to use in the evaluation.
     * @param parameters The parameters of the block being built
     * @param node The parent GraphicNode
     * @param shapeNode The generated GraphicNode from a shape mapping
     * @param textNode The generated TextNode from a shape mapping
     */
    public static void applyJEXLDefinitions(IShapeMapping.IJEXLDefinitions jexlDefs, Parameters parameters,
                                            GraphicNode node, GraphicNode shapeNode, TextGraphic textNode) {
        // Definitions run in list order, so a later one can overwrite a property set by an earlier
        // one.
        jexlDefs.getDefinitions().forEach(jd -> {
            String expression = jd.getExpression();

            String nodeProp = jd.getNodeProperty();
            String graphicProp = jd.getGraphicProperty();
            String posConstraintProp = jd.getPositionConstraintProperty();

            // A parse error throws JexlException here, outside the try below, and stops the
            // remaining definitions.
            JexlExpression exp = JEXL.createExpression(expression);
            JexlContext context = new MapContext();

            // 1. Apply the source contexts to the context map object
            jd.getSourceContexts()
                .forEach(sc -> {
                    String name = sc.getName();
                    String source = sc.getSource();
                    IShapeMapping.JEXLDefinitionSourceType sourceType = sc.getSourceType();

                    if (sourceType.equals(IShapeMapping.JEXLDefinitionSourceType.JsonPath)) {
                        Object val = parameters.jpBlock.read(source);
                        if (val instanceof JsonPrimitive) {
                            JsonPrimitive prim = ((JsonPrimitive)val);
                            if (prim.isNumber())
                                context.set(name, prim.getAsNumber());
                        }
                    }
                    else if (sourceType.equals(IShapeMapping.JEXLDefinitionSourceType.Literal)) {
                        // A literal that does not parse as a double is dropped, leaving the name
                        // unbound.
                        Double val = Doubles.tryParse(source);
                        if (val != null)
                            context.set(name, val);
                    }
                });

            // 2. Calculate the value
            Number result = null;
            // Only one target is set: nodeProp wins over graphicProp, which wins over
            // posConstraintProp. A graphic property goes to shapeNode; the others go to node.
            try {
                // A non-numeric result throws ClassCastException, which the catch below does not
                // handle.
                result = (Number) exp.evaluate(context);
                // 3. Apply the new value to the correct field
                if (nodeProp != null)
                    setNodeProperty(node, nodeProp, result);
                else if (graphicProp != null)
                    setNodeProperty(shapeNode, graphicProp, result);
                else if (posConstraintProp != null)
                    setNodeProperty(node, posConstraintProp, result);
            }
            catch(JexlException jex) {
                // Evaluation errors are logged and the loop continues with the next definition.
                LOG.error("Error in evaluating expression {}", expression,
                    jex);
            }
        });
    }

    /**
     * Sets the property specified of the node to the resultExpression calculated. The property string given can set the node
     * or its graphic element.
     * @param node The Node to set
     * @param propertyName The name of the property to set
     * @param value The value to set the property to
     */
    private static void setNodeProperty(GraphicNode node, String propertyName, Number value) {
        LOG.debug("Overriding property '{}' with value JEXL result = {}", propertyName, value);
        // x, y, width and height are taken as pixels; opacity is taken as a ratio.
        switch(propertyName) {
            case "x":
                node.getTransform().getPosition().setX(
                    new UnitValue(value.doubleValue(), Unit.pixel));
                break;
            case "y":
                node.getTransform().getPosition().setY(
                    new UnitValue(value.doubleValue(), Unit.pixel));
                break;

            // Requires the node's graphic to be a ShapeGraphic; otherwise the cast throws
            // ClassCastException.
            case "opacity":
                // Get the ShapeGraphic instance
                ShapeGraphic shapeGraphic = ((ShapeGraphic)node.getGraphic());
                // Set the opacity of the graphic
                shapeGraphic.getStyle().setOpacity(new UnitValue(value.doubleValue(), Unit.ratio));
                break;

            case "width":
                Point min = node.getBoundingBox().getMin();
                Point max = node.getBoundingBox().getMax();

                // Width is measured from min: min.x 10 and value 40 give max.x 50. max is changed
                // in place and then set back.
                max.setX(new UnitValue(min.getX().getValue() + value.doubleValue(), Unit.pixel));

                node.getBoundingBox().setMax(max);
                break;
            case "height":
                min = node.getBoundingBox().getMin();
                max = node.getBoundingBox().getMax();

                max.setY(new UnitValue(min.getY().getValue() + value.doubleValue(), Unit.pixel));

                node.getBoundingBox().setMax(max);
                break;

            case "px":
                // Only the first PositionConstraint receives px. If there is none, nothing
                // changes.
                IntStream.range(0, node.getConstraints().getConstraints().size())
                    .mapToObj(i -> node.getConstraints().getConstraints().get(i).getConstraint())
                    .filter(c -> c instanceof PositionConstraint)
                    .map(c -> (PositionConstraint)c)
                    .findFirst()
                    .ifPresent(pc -> pc.setPx(value.doubleValue()));
                break;

            // Unknown property names are only logged and leave the node unchanged.
            default:
                LOG.warn("A JEXL target property '{}' not handled.",
                    propertyName);
                break;
        }
    }

    public abstract NodeType buildNode(Parameters parameters);
}
