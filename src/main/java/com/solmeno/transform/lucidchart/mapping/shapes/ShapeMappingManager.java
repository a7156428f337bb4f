/*
 * Builds a lookup table, once, while the class is initialized, that maps Lucidchart block JSON to
 * target shape mappings. The static initializer first sets JsonPath's global Gson defaults and
 * configures an XML parser factory. It then creates a fallback mapping for every SVG stencil id
 * from SvgManager and reads the XML mapping resource with JDOM. Each shapeMapping element yields a
 * matcher predicate from LucidchartShapeMapFunctionFactory and a default/rounded pair of
 * IShapeMapping values, parsed recursively from attributes and child elements; stencils named by
 * an XML entry are dropped from the fallbacks, and the rest are appended after all XML entries.
 * getShapeMappings scans that ordered list and returns the first accepting entry, or the
 * DefaultSquareBlock entry when none accepts.
 */
package com.solmeno.transform.lucidchart.mapping.shapes;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All mapping state lives in static fields filled once by the static initializer, so every
 * instance reads the same table and holds no state of its own.
 */
public class ShapeMappingManager {
    private static final Logger LOG = LoggerFactory.getLogger(ShapeMappingManager.class);
    private static final String SHAPEMAPPINGSFILE = "shapes/lucidchart_mappings.xml";
    /**
     * An ordered list rather than a map, because lookup takes the first predicate that accepts a
     * block: XML entries, added first in file order, therefore take priority over the stencil
     * fallbacks appended after them.
     */
    private static final List<Map.Entry<Function<JsonObject, Boolean>, IShapeMappings>> shapeNameToMappingsMap;
    /**
     * Configured in the static initializer with secure processing on, no external entities or
     * external DTD loading, and DOCTYPE declarations refused.
     */
    private static final DocumentBuilderFactory factory;
    private static final DocumentBuilder builder;
    private static final String UNKNOWNSHAPENAME = "DefaultSquareBlock";
    /**
     * Fallback for a null block or a block that no matcher accepts; set in the static initializer
     * from the XML entry whose inputShape is DefaultSquareBlock, and left null if the file has no
     * such entry.
     */
    private static IShapeMappings UNKNOWNMAPPING;

    /**
     * Returns the matcher predicates in lookup order as a new list; the mappings paired with them
     * are not exposed here.
     */
    public final List<Function<JsonObject, Boolean>> getMappedShapeNames() {
        return shapeNameToMappingsMap.stream().map(kv -> kv.getKey()).collect(Collectors.toList());
    }

    /**
     * Linear scan in list order where the first predicate returning true wins, so a block accepted
     * by several matchers gets the earliest one; a null block skips the scan and gets the unknown
     * mapping directly.
     */
    public IShapeMappings getShapeMappings(JsonObject block) {
        IShapeMappings mappings = ShapeMappingManager.UNKNOWNMAPPING;
        if (block != null) {
            // Example: if an XML matcher and a stencil fallback both accept a block whose Class
            // equals a stencil id, the XML matcher is returned because it sits earlier in the
            // list.
            mappings = ShapeMappingManager.shapeNameToMappingsMap.stream().filter(k -> k.getKey().apply(block)).map(v -> v.getValue()).findFirst().orElse(ShapeMappingManager.UNKNOWNMAPPING);
        }
        // Logs the uid of the default variant; for stencil fallbacks that uid is null.
        ShapeMappingManager.LOG.debug("Mapped to UID -> {}", mappings.getDefault().getUid());
        return mappings;
    }
    
    /**
     * A missing element, a missing attribute and a blank value (empty or whitespace only) all
     * count as absent and give the default; a non-blank value is returned as is, without trimming.
     */
    private static String getMappingValue(final Element element, final String attributeName, final String defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        final String value = element.getAttributeValue(attributeName);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }
    
    /**
     * Same absence rules; a present value goes through Double.parseDouble, so "12.5" gives 12.5
     * and non-numeric text throws NumberFormatException, which the static initializer rethrows.
     */
    private static double getMappingValue(final Element element, final String attributeName, final double defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        final String value = element.getAttributeValue(attributeName);
        return StringUtils.isBlank(value) ? defaultValue : Double.parseDouble(value);
    }
    
    /**
     * Boolean.parseBoolean never throws: "true" in any letter case gives true, and every other
     * non-blank text, such as "yes", gives false.
     */
    private static boolean getMappingValue(final Element element, final String attributeName, final boolean defaultValue) {
        if (element == null) {
            return defaultValue;
        }
        final String value = element.getAttributeValue(attributeName);
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value);
    }
    
    /**
     * Scalar attributes fall back to the same value on defaults, or to a fixed value when defaults
     * is null, so a rounded element inherits what it leaves out; constraints, label, JEXL
     * definitions and children are read only from this element and never inherited. A null element
     * returns defaults unchanged, which may itself be null.
     */
    private static IShapeMapping parseShapeMapping(final Element rootElement, final IShapeMapping defaults) {
        if (rootElement == null) {
            return defaults;
        }
        // Example: defaults with uid "a.shape.box" and a rounded element without a uid attribute
        // give the rounded mapping the uid "a.shape.box".
        final String uid = getMappingValue(rootElement, "uid", (defaults == null) ? null : defaults.getUid());
        final String tid = getMappingValue(rootElement, "tid", (defaults == null) ? null : defaults.getTid());
        final boolean reverseStrokeAndFillColors = getMappingValue(rootElement, "reverseStrokeAndFillColors", (defaults == null) ? false : defaults.getReverseStrokeAndFillColors());
        final double rotation = getMappingValue(rootElement, "rotation", (defaults == null) ? 0.0 : defaults.getRotation());
        final boolean flipH = getMappingValue(rootElement, "flipH", (defaults == null) ? false : defaults.getFlipH());
        final boolean flipV = getMappingValue(rootElement, "flipV", (defaults == null) ? false : defaults.getFlipV());
        // A label is on unless the element or its defaults turns it off.
        final boolean hasLabel = getMappingValue(rootElement, "hasLabel", (defaults == null) ? true : defaults.hasLabel());
        final String fillColor = getMappingValue(rootElement, "fillColor", (defaults == null) ? null : defaults.getFillColor());
        final double x = getMappingValue(rootElement, "x", (defaults == null) ? 0.0 : defaults.getX());
        final double y = getMappingValue(rootElement, "y", (defaults == null) ? 0.0 : defaults.getY());
        // Width and height fall to -1.0 when neither the element nor defaults supplies them, the
        // same value the stencil fallbacks report.
        final double width = getMappingValue(rootElement, "width", (defaults == null) ? -1.0 : defaults.getWidth());
        final double height = getMappingValue(rootElement, "height", (defaults == null) ? -1.0 : defaults.getHeight());
        final boolean isImage = getMappingValue(rootElement, "isImage", (defaults == null) ? false : defaults.isImage());
        final List<IShapeMapping> childMappingsList = new ArrayList<IShapeMapping>();
        final IShapeMapping.IPositionConstraint positionConstraint = buildPositionConstraint(rootElement);
        final IShapeMapping.IConstWidthConstraint constWidthConstraint = buildConstWidthConstraint(rootElement);
        final IShapeMapping.IConstHeightConstraint constHeightConstraint = buildConstHeightConstraint(rootElement);
        final IShapeMapping.IWidthConstraint widthConstraint = buildWidthConstraint(rootElement);
        final IShapeMapping.IHeightConstraint heightConstraint = buildHeightConstraint(rootElement);
        final IShapeMapping.ILabelProperties labelProperties = buildLabelProperties(rootElement);
        final IShapeMapping.IJEXLDefinitions jexlDefinitions = buildJEXLDefinitions(rootElement);
        // Each "node" under an optional "children" element is parsed recursively with no defaults,
        // so child mappings inherit nothing from their parent; XML order is kept.
        Optional.ofNullable(rootElement.getChild("children")).ifPresent(ch -> ch.getChildren("node").stream().forEach(nd -> childMappingsList.add(parseShapeMapping(nd, null))));
        // The getter below hands back this same array on every call.
        final IShapeMapping[] childMappings = childMappingsList.toArray(new IShapeMapping[0]);
        // The anonymous mapping captures the effectively final locals above, so every value is
        // fixed at parse time.
        return new IShapeMapping() {
            @Override
            public String getLibraryId() {
                final String uid = this.getUid();
                if (StringUtils.isBlank(uid)) {
                    return null;
                }
                // Library id is the uid without its last token, with "shape" replaced by "libraries"
                final List<String> tokens = Arrays.asList(StringUtils.split(uid, "."));
                // Example: "lib.shape.rect" splits into [lib, shape, rect]; dropping the last
                // token and renaming "shape" gives "lib.libraries". A one-token uid leaves nothing
                // after limit, so reduce is empty and null is returned; StringUtils.split drops
                // empty tokens, so "a..b" counts as two tokens.
                final String libid = tokens.stream().limit(tokens.size() - 1).map(s -> "shape".equals(s) ? "libraries" : s).reduce((total, token) -> total.concat(".").concat(token)).orElse(null);
                return libid;
            }
            
            @Override
            public String getUid() {
                return uid;
            }
            
            @Override
            public String getTid() {
                return tid;
            }
            
            @Override
            public boolean getReverseStrokeAndFillColors() {
                return reverseStrokeAndFillColors;
            }
            
            @Override
            public double getRotation() {
                return rotation;
            }
            
            @Override
            public double getX() {
                return x;
            }
            
            @Override
            public double getY() {
                return y;
            }
            
            @Override
            public String getFillColor() {
                return fillColor;
            }
            
            @Override
            public double getWidth() {
                return width;
            }
            
            @Override
            public double getHeight() {
                return height;
            }
            
            @Override
            public boolean getFlipH() {
                return flipH;
            }
            
            @Override
            public boolean getFlipV() {
                return flipV;
            }
            
            @Override
            public IShapeMapping[] getChildMappings() {
                return childMappings;
            }
            
            @Override
            public IShapeMapping.IConstWidthConstraint getConstWidthConstraint() {
                return constWidthConstraint;
            }
            
            @Override
            public IShapeMapping.IConstHeightConstraint getConstHeightConstraint() {
                return constHeightConstraint;
            }
            
            @Override
            public IShapeMapping.IWidthConstraint getWidthConstraint() {
                return widthConstraint;
            }
            
            @Override
            public IShapeMapping.IHeightConstraint getHeightConstraint() {
                return heightConstraint;
            }
            
            @Override
            public IShapeMapping.IPositionConstraint getPositionConstraint() {
                return positionConstraint;
            }
            
            @Override
            public boolean hasLabel() {
                return hasLabel;
            }
            
            @Override
            public IShapeMapping.ILabelProperties getLabelProperties() {
                return labelProperties;
            }
            
            @Override
            public boolean isImage() {
                return isImage;
            }
            
            @Override
            public IShapeMapping.IJEXLDefinitions getJEXLDefinitions() {
                return jexlDefinitions;
            }
        };
    }
    
    /**
     * Collects every direct "jexl" child in document order and, unlike the other builders, returns
     * a wrapper around an empty list rather than null when there are none. Attributes are read
     * with getAttributeValue directly, so a missing one becomes null instead of a default.
     */
    private static IShapeMapping.IJEXLDefinitions buildJEXLDefinitions(final Element rootElement) {
        final List<IShapeMapping.IJEXLDefinition> definitions = Lists.newArrayList();
        for (final Element jexlElement : rootElement.getChildren("jexl")) {
            final String nodeProperty = jexlElement.getAttributeValue("nodeProperty");
            final String graphicProperty = jexlElement.getAttributeValue("graphicProperty");
            final String positionConstraintProperty = jexlElement.getAttributeValue("positionConstraintProperty");
            final List<IShapeMapping.IJEXLSourceContext> sourceContexts = Lists.newArrayList();
            for (final Element variableElement : jexlElement.getChildren("variable")) {
                final String name = variableElement.getAttributeValue("name");
                // Names of every attribute on the variable element, including "name" itself.
                final List<String> attributeNames = variableElement.getAttributes().stream().map(at -> at.getName()).collect(Collectors.toList());
                // The source type is determined by which known attribute the variable element carries
                final IShapeMapping.JEXLDefinitionSourceType sourceType = Arrays.stream(IShapeMapping.JEXLDefinitionSourceType.values()).filter(p -> attributeNames.contains(p.v)).findFirst().orElse(IShapeMapping.JEXLDefinitionSourceType.Undefined);
                // The enum's declaration order decides which attribute wins when a variable
                // carries several known ones; with no match, the source is read from the attribute
                // named by Undefined's own v, if present.
                final String source = variableElement.getAttributeValue(sourceType.v);
                sourceContexts.add(new IShapeMapping.IJEXLSourceContext() {
                    @Override
                    public String getName() {
                        return name;
                    }
                    
                    @Override
                    public IShapeMapping.JEXLDefinitionSourceType getSourceType() {
                        return sourceType;
                    }
                    
                    @Override
                    public String getSource() {
                        return source;
                    }
                });
            }
            // Text of the "expression" child, or null when the jexl element has none.
            final String expression = jexlElement.getChildText("expression");
            definitions.add(new IShapeMapping.IJEXLDefinition() {
                @Override
                public String getNodeProperty() {
                    return nodeProperty;
                }
                
                @Override
                public String getGraphicProperty() {
                    return graphicProperty;
                }
                
                @Override
                public String getPositionConstraintProperty() {
                    return positionConstraintProperty;
                }
                
                @Override
                public String getExpression() {
                    return expression;
                }
                
                @Override
                public List<IShapeMapping.IJEXLSourceContext> getSourceContexts() {
                    return sourceContexts;
                }
            });
        }
        return new IShapeMapping.IJEXLDefinitions() {
            @Override
            public List<IShapeMapping.IJEXLDefinition> getDefinitions() {
                return definitions;
            }
        };
    }
    
    /**
     * Returns null when there is no "label" child; otherwise blank or missing attributes give
     * middle/none/center alignment, height -1.0 and rotation 0.0. JEXL definitions and a width
     * constraint are read from the label element itself, not from the shape.
     */
    private static IShapeMapping.ILabelProperties buildLabelProperties(final Element rootElement) {
        final Element element = rootElement.getChild("label");
        if (element == null) {
            return null;
        }
        final String path = getMappingValue(element, "path", null);
        final String literal = getMappingValue(element, "literal", null);
        final double height = getMappingValue(element, "height", -1.0);
        final String valign = getMappingValue(element, "valign", "middle");
        final String vposition = getMappingValue(element, "vposition", "none");
        final String halign = getMappingValue(element, "halign", "center");
        final double rotation = getMappingValue(element, "rotation", 0.0);
        // This attribute is spelled with hyphens in the XML, unlike the camelCase names used
        // elsewhere.
        final String htmlTextAlign = getMappingValue(element, "html-text-align", "center");
        final IShapeMapping.IJEXLDefinitions jexlDefinitions = buildJEXLDefinitions(element);
        final IShapeMapping.IWidthConstraint widthConstraint = buildWidthConstraint(element);
        return new IShapeMapping.ILabelProperties() {
            @Override
            public IShapeMapping.IWidthConstraint getWidthConstraint() {
                return widthConstraint;
            }
            
            @Override
            public IShapeMapping.IJEXLDefinitions getJEXLDefinitions() {
                return jexlDefinitions;
            }
            
            @Override
            public String getLiteral() {
                return literal;
            }
            
            @Override
            public String getPath() {
                return path;
            }
            
            @Override
            public String getVAlign() {
                return valign;
            }
            
            @Override
            public String getHAlign() {
                return halign;
            }
            
            @Override
            public String getHTMLTextAlign() {
                return htmlTextAlign;
            }
            
            @Override
            public String getVPosition() {
                return vposition;
            }
            
            @Override
            public double getHeight() {
                return height;
            }
            
            @Override
            public double getRotation() {
                return rotation;
            }
        };
    }
    
    /**
     * Null without a "positionConstraint" child; x, y, px and py each default to 0.0 when blank,
     * and the constraint can carry its own JEXL definitions.
     */
    private static IShapeMapping.IPositionConstraint buildPositionConstraint(final Element rootElement) {
        final Element element = rootElement.getChild("positionConstraint");
        if (element == null) {
            return null;
        }
        final double x = getMappingValue(element, "x", 0.0);
        final double y = getMappingValue(element, "y", 0.0);
        final double px = getMappingValue(element, "px", 0.0);
        final double py = getMappingValue(element, "py", 0.0);
        final IShapeMapping.IJEXLDefinitions jexlDefinitions = buildJEXLDefinitions(element);
        return new IShapeMapping.IPositionConstraint() {
            @Override
            public double getX() {
                return x;
            }
            
            @Override
            public double getY() {
                return y;
            }
            
            @Override
            public double getPx() {
                return px;
            }
            
            @Override
            public double getPy() {
                return py;
            }
            
            @Override
            public IShapeMapping.IJEXLDefinitions getJEXLDefinitions() {
                return jexlDefinitions;
            }
        };
    }
    
    /**
     * Null without the element; a present element without a width attribute yields -1.0.
     */
    private static IShapeMapping.IConstWidthConstraint buildConstWidthConstraint(final Element rootElement) {
        final Element element = rootElement.getChild("constWidthConstraint");
        if (element == null) {
            return null;
        }
        final double width = getMappingValue(element, "width", -1.0);
        return new IShapeMapping.IConstWidthConstraint() {
            @Override
            public double getWidth() {
                return width;
            }
        };
    }
    
    /**
     * Null without the element; a present element without a height attribute yields -1.0.
     */
    private static IShapeMapping.IConstHeightConstraint buildConstHeightConstraint(final Element rootElement) {
        final Element element = rootElement.getChild("constHeightConstraint");
        if (element == null) {
            return null;
        }
        final double height = getMappingValue(element, "height", -1.0);
        return new IShapeMapping.IConstHeightConstraint() {
            @Override
            public double getHeight() {
                return height;
            }
        };
    }
    
    /**
     * min and growParent default to true and padding to 0.0; a widthConstraint element needs a
     * "widthInfos" child, whose "widthInfo" entries are kept in order with magnitude defaulting to
     * 0.0.
     */
    private static IShapeMapping.IWidthConstraint buildWidthConstraint(final Element rootElement) {
        final Element element = rootElement.getChild("widthConstraint");
        if (element == null) {
            return null;
        }
        final boolean min = getMappingValue(element, "min", true);
        final boolean growParent = getMappingValue(element, "growParent", true);
        final double padding = getMappingValue(element, "padding", 0.0);
        final List<IShapeMapping.IWidthConstraint.IWidthInfo> widthInfos = new ArrayList<IShapeMapping.IWidthConstraint.IWidthInfo>();
        for (final Element widthInfoElement : element.getChild("widthInfos").getChildren("widthInfo")) {
            final double magnitude = getMappingValue(widthInfoElement, "magnitude", 0.0);
            widthInfos.add(new IShapeMapping.IWidthConstraint.IWidthInfo() {
                @Override
                public double getMagnitude() {
                    return magnitude;
                }
            });
        }
        return new IShapeMapping.IWidthConstraint() {
            @Override
            public boolean getMin() {
                return min;
            }
            
            @Override
            public boolean getGrowParent() {
                return growParent;
            }
            
            @Override
            public double getPadding() {
                return padding;
            }
            
            @Override
            public IShapeMapping.IWidthConstraint.IWidthInfo[] getWidthInfos() {
                // Builds a new array on each call, so callers cannot change the stored list
                // through it.
                return widthInfos.toArray(new IShapeMapping.IWidthConstraint.IWidthInfo[0]);
            }
        };
    }
    
    /**
     * Same rules as the width constraint, with a required "heightInfos" child holding "heightInfo"
     * entries.
     */
    private static IShapeMapping.IHeightConstraint buildHeightConstraint(final Element rootElement) {
        final Element element = rootElement.getChild("heightConstraint");
        if (element == null) {
            return null;
        }
        final boolean min = getMappingValue(element, "min", true);
        final boolean growParent = getMappingValue(element, "growParent", true);
        final double padding = getMappingValue(element, "padding", 0.0);
        final List<IShapeMapping.IHeightConstraint.IHeightInfo> heightInfos = new ArrayList<IShapeMapping.IHeightConstraint.IHeightInfo>();
        for (final Element heightInfoElement : element.getChild("heightInfos").getChildren("heightInfo")) {
            final double magnitude = getMappingValue(heightInfoElement, "magnitude", 0.0);
            heightInfos.add(new IShapeMapping.IHeightConstraint.IHeightInfo() {
                @Override
                public double getMagnitude() {
                    return magnitude;
                }
            });
        }
        return new IShapeMapping.IHeightConstraint() {
            @Override
            public boolean getMin() {
                return min;
            }
            
            @Override
            public boolean getGrowParent() {
                return growParent;
            }
            
            @Override
            public double getPadding() {
                return padding;
            }
            
            @Override
            public IShapeMapping.IHeightConstraint.IHeightInfo[] getHeightInfos() {
                // Builds a new array on each call, so the stored list stays unchanged.
                return heightInfos.toArray(new IShapeMapping.IHeightConstraint.IHeightInfo[0]);
            }
        };
    }
    
    /**
     * Fallback for a stencil with no XML entry: the stencil id becomes tid, uid and library id are
     * null, size is -1.0, and there are no constraints, children or JEXL definitions. A label is
     * on, but its properties have null alignment fields rather than the middle/center defaults
     * that buildLabelProperties supplies.
     */
    private static IShapeMappings buildLibraryShapeMappings(final String stencilId) {
        final IShapeMapping mapping = new IShapeMapping() {
            @Override
            public String getLibraryId() {
                return null;
            }
            
            @Override
            public String getUid() {
                return null;
            }
            
            @Override
            public String getTid() {
                return stencilId;
            }
            
            @Override
            public boolean getReverseStrokeAndFillColors() {
                return false;
            }
            
            @Override
            public double getRotation() {
                return 0.0;
            }
            
            @Override
            public String getFillColor() {
                return null;
            }
            
            @Override
            public double getX() {
                return 0.0;
            }
            
            @Override
            public double getY() {
                return 0.0;
            }
            
            @Override
            public double getWidth() {
                return -1.0;
            }
            
            @Override
            public double getHeight() {
                return -1.0;
            }
            
            @Override
            public boolean getFlipH() {
                return false;
            }
            
            @Override
            public boolean getFlipV() {
                return false;
            }
            
            @Override
            public IShapeMapping[] getChildMappings() {
                return new IShapeMapping[0];
            }
            
            @Override
            public IShapeMapping.IConstWidthConstraint getConstWidthConstraint() {
                return null;
            }
            
            @Override
            public IShapeMapping.IWidthConstraint getWidthConstraint() {
                return null;
            }
            
            @Override
            public IShapeMapping.IHeightConstraint getHeightConstraint() {
                return null;
            }
            
            @Override
            public IShapeMapping.IConstHeightConstraint getConstHeightConstraint() {
                return null;
            }
            
            @Override
            public IShapeMapping.IPositionConstraint getPositionConstraint() {
                return null;
            }
            
            @Override
            public boolean hasLabel() {
                return true;
            }
            
            @Override
            public IShapeMapping.IJEXLDefinitions getJEXLDefinitions() {
                return null;
            }
            
            @Override
            public IShapeMapping.ILabelProperties getLabelProperties() {
                // A new label-properties object on each call, with every string null, height -1.0
                // and rotation 0.0.
                return new IShapeMapping.ILabelProperties() {
                    @Override
                    public IShapeMapping.IWidthConstraint getWidthConstraint() {
                        return null;
                    }
                    
                    @Override
                    public String getPath() {
                        return null;
                    }
                    
                    @Override
                    public String getLiteral() {
                        return null;
                    }
                    
                    @Override
                    public String getVAlign() {
                        return null;
                    }
                    
                    @Override
                    public String getHAlign() {
                        return null;
                    }
                    
                    @Override
                    public String getHTMLTextAlign() {
                        return null;
                    }
                    
                    @Override
                    public String getVPosition() {
                        return null;
                    }
                    
                    @Override
                    public IShapeMapping.IJEXLDefinitions getJEXLDefinitions() {
                        return null;
                    }
                    
                    @Override
                    public double getHeight() {
                        return -1.0;
                    }
                    
                    @Override
                    public double getRotation() {
                        return 0.0;
                    }
                };
            }
            
            @Override
            public boolean isImage() {
                return false;
            }
        };
        // Both variants return the one mapping, so a rounded block maps exactly like a square one.
        return new IShapeMappings() {
            @Override
            public IShapeMapping getDefault() {
                return mapping;
            }
            
            @Override
            public IShapeMapping getRounded() {
                return mapping;
            }
        };
    }
    
    static {
        // Runs once at class load; the order matters because the list must exist before XML
        // entries are added, and stencil fallbacks are only known after the XML has removed its
        // own names.
        ShapeMappingManager.LOG.info("Initializing ShapeMappingManager.");
        // Replaces JsonPath's process-wide defaults, so after this class loads every JsonPath call
        // in the JVM uses these Gson providers and options.
        Configuration.setDefaults(new Configuration.Defaults() {
            // Integers are kept as Integer (Gson would widen them to Long), so function results such as length() read as Integer.
            private final JsonProvider jsonProvider = new GsonJsonProvider(new com.google.gson.GsonBuilder().registerTypeAdapter(Integer.class, (com.google.gson.JsonSerializer<Integer>) (v, t, c) -> new com.google.gson.JsonPrimitive(v)).create());
            private final MappingProvider mappingProvider = new GsonMappingProvider();
            
            @Override
            public JsonProvider jsonProvider() {
                return jsonProvider;
            }
            
            @Override
            public Set<Option> options() {
                // DEFAULT_PATH_LEAF_TO_NULL makes a missing leaf evaluate to null instead of
                // throwing PathNotFoundException.
                return EnumSet.of(Option.DEFAULT_PATH_LEAF_TO_NULL);
            }
            
            @Override
            public MappingProvider mappingProvider() {
                return mappingProvider;
            }
        });
        // Enables secure processing, disables entity expansion and external general and parameter
        // entities, skips external DTD loading and refuses any DOCTYPE.
        try {
            (factory = DocumentBuilderFactory.newInstance()).setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            ShapeMappingManager.factory.setExpandEntityReferences(false);
            ShapeMappingManager.factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            ShapeMappingManager.factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ShapeMappingManager.factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ShapeMappingManager.factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = ShapeMappingManager.factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException ex) {
            // A parser feature the platform does not support aborts class initialization.
            throw new RuntimeException(ex);
        }
        // Must exist before the loops below append to it.
        shapeNameToMappingsMap = new ArrayList<Map.Entry<Function<JsonObject, Boolean>, IShapeMappings>>();
        // Every known SVG stencil is a candidate; those covered by the XML mappings are removed below
        final Map<String, IShapeMappings> tempSVGMappings = new HashMap<String, IShapeMappings>();
        // Each stencil id gets a fallback keyed by its id; a repeated id simply replaces the
        // earlier entry.
        Arrays.stream(SvgManager.getSvgIds()).forEach(id -> {
            IShapeMappings mappings = tempSVGMappings.put(id, buildLibraryShapeMappings(id));
        });
        ShapeMappingManager.LOG.info("Loaded {} candidate mappings from SVG-stencils.", tempSVGMappings.size());
        // try-with-resources closes the classpath stream once parsing ends, whether it succeeds or
        // fails.
        try (final InputStream inputStream = ShapeMappingManager.class.getClassLoader().getResourceAsStream("shapes/lucidchart_mappings.xml")) {
            final SAXBuilder saxBuilder = new SAXBuilder();
            // The JDOM builder also has external general and parameter entities turned off.
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document doc = saxBuilder.build(inputStream);
            final Element root = doc.getRootElement();
            final List<Element> shapeMappingRoots = root.getChildren("shapeMapping");
            for (final Element mappingRootElement : shapeMappingRoots) {
                final String shapeName = mappingRootElement.getAttributeValue("inputShape");
                // Removal is exact-case, so only a stencil whose id matches inputShape exactly
                // loses its fallback entry.
                tempSVGMappings.remove(shapeName);
                // The matcher's rules come from the whole shapeMapping element and are defined in
                // LucidchartShapeMapFunctionFactory.
                final Function<JsonObject, Boolean> shapeMatcherFunc = LucidchartShapeMapFunctionFactory.createMappingFunction(mappingRootElement);
                // "defaults" is parsed with no base, and "rounded" inherits its scalar attributes
                // from it; without a "defaults" child, defaultMapping is null and rounded falls to
                // the fixed values.
                final IShapeMapping defaultMapping = parseShapeMapping(mappingRootElement.getChild("defaults"), null);
                final IShapeMapping roundedMapping = parseShapeMapping(mappingRootElement.getChild("rounded"), defaultMapping);
                // Each variant falls back to the other: with no "rounded" child, parseShapeMapping
                // already returns defaultMapping, so both getters give it. Both are null only when
                // neither child exists.
                final IShapeMappings mappingTarget = new IShapeMappings() {
                    @Override
                    public IShapeMapping getDefault() {
                        return (defaultMapping != null) ? defaultMapping : roundedMapping;
                    }
                    
                    @Override
                    public IShapeMapping getRounded() {
                        return (roundedMapping != null) ? roundedMapping : defaultMapping;
                    }
                };
                // A later DefaultSquareBlock entry overwrites an earlier one, and the entry also
                // stays in the list as an ordinary matcher.
                if (StringUtils.equals(shapeName, "DefaultSquareBlock")) {
                    ShapeMappingManager.UNKNOWNMAPPING = mappingTarget;
                }
                // Appended in file order, which is also the lookup priority.
                ShapeMappingManager.shapeNameToMappingsMap.add(new AbstractMap.SimpleEntry<Function<JsonObject, Boolean>, IShapeMappings>(shapeMatcherFunc, mappingTarget));
            }
            // This count covers only XML entries; stencil fallbacks are appended next.
            ShapeMappingManager.LOG.info("Loaded {} mappings from {}", ShapeMappingManager.shapeNameToMappingsMap.size(), "shapes/lucidchart_mappings.xml");
            ShapeMappingManager.LOG.info("Adding remaining {} mappings from SVG-stencils.", tempSVGMappings.size());
            // Remaining stencils match blocks whose "Class" equals the stencil id, ignoring case
            tempSVGMappings.entrySet().stream().forEach(id -> ShapeMappingManager.shapeNameToMappingsMap.add(new AbstractMap.SimpleEntry<Function<JsonObject, Boolean>, IShapeMappings>(json -> StringUtils.equalsIgnoreCase(json.get("Class").getAsString(), id.getKey()), buildLibraryShapeMappings(id.getKey()))));
            ShapeMappingManager.LOG.info("ShapeMappingManager initialized.");
        }
        catch (Exception ex2) {
            // Any failure while reading, parsing or building mappings is logged and rethrown, so
            // class initialization fails and the class cannot be used afterwards.
            ShapeMappingManager.LOG.error("Error in loading shape mappings.", ex2);
            throw new RuntimeException(ex2);
        }
    }
}
