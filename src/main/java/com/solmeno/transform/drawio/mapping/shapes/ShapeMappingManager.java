/*
 * Loads shape mappings once, when the class is initialized, and returns them by shape name. The
 * static initializer builds a locked-down XML parser and fills a shared map with a placeholder
 * mapping for each stencil id. It then parses the "/shapes/mappings.xml" resource, so a resource
 * entry with the same key replaces the stencil placeholder. Each shapeMapping element yields a
 * default mapping and a rounded mapping, and the rounded one inherits unset attributes from the
 * default. Its key is the inputShape name, extended with any unique-identifier values, which are
 * also recorded in a second static map. getShapeMappings looks a shape up, falls back to "rect",
 * and reports to the batch log handler how each lookup was resolved.
 */
package com.solmeno.transform.drawio.mapping.shapes;

import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ShapeMappingManager
{

    private final static Logger logger = LoggerFactory.getLogger( ShapeMappingManager.class );

    /**
     * Keyed by mapping id, which is either a stencil id, a bare inputShape name or that name with
     * ".value" suffixes. Entries are only added inside the static initializer, and all instances
     * read the same map.
     */
    private final static HashMap<String, IShapeMappings> shapeNameToMappingsMap;
    /**
     * Shared parser configured once in the static initializer; in this class it is used only
     * there, to read the mappings resource.
     */
    private final static DocumentBuilder builder;
    static BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();
    /**
     * Maps a shape name plus its identifier attributes to the composed mapping id.
     * getMappingIdFromRootElement fills it while the resource is parsed, and the public setter
     * lets other callers add or overwrite entries later.
     */
    private static final HashMap<ShapeUniqueIdentifier, String> uniqueIdentifiersToMappingId = new HashMap<>();

    static
    {
        final DocumentBuilderFactory factory;
        try {
            factory = DocumentBuilderFactory.newInstance();
            // Turns off entity expansion, external entities and external DTD loading, and rejects
            // any DOCTYPE declaration outright. A mappings file that contains a DOCTYPE therefore
            // fails to parse and aborts class initialization.
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,true);
            factory.setExpandEntityReferences(false);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            builder = factory.newDocumentBuilder();
        }
        catch(ParserConfigurationException exception ) {
            // A parser configuration failure is reported and then rethrown, so the class fails to
            // initialize and no mapping lookup can run.
            batchConverterLogHandler.addReportMessage("Exception occurred while parsing configuration " + exception);
            throw new RuntimeException(exception);
        }

        /*
         * Create default mappings for stencils
         */

        shapeNameToMappingsMap = new HashMap<String, IShapeMappings>();

        // Stencil placeholders go in before the resource is read, so that a resource mapping under
        // the same id overwrites the placeholder rather than the other way round.
        for (String stencilId : StencilManager.getStencilIds())
        {
            shapeNameToMappingsMap.put(stencilId, buildLibraryShapeMappings(stencilId));
        }

        /*
         * Add shape mappings loaded from the mappings resource
         */

        try
        {


            // If the resource is absent, the stream is null and parse rejects it, which ends up in
            // the catch below like any other load error.
            try ( InputStream inputStream = ShapeMappingManager.class.getResourceAsStream("/shapes/mappings.xml") )
            {
                Document document = builder.parse(inputStream);

                // Only direct children of the root element named shapeMapping are read; elements
                // with that name nested deeper are ignored.
                for (Element mappingRootElement : getChildElementsByTagName(document.getDocumentElement(), "shapeMapping"))
                {
                    // Besides returning the key, this call registers the shape's unique
                    // identifiers in uniqueIdentifiersToMappingId as a side effect.
                    String mappingId = getMappingIdFromRootElement(mappingRootElement);

                    // If there is no defaults element, the element passed is null, and the result
                    // carries only built-in values: a null uid, width and height of -1, and
                    // hasLabel true.
                    final IShapeMapping defaultMapping =
                            parseShapeMapping(getFirstChildElementByTagName(mappingRootElement, "defaults"), null);

                    // Only the scalar attributes fall back to defaultMapping. Constraints, label
                    // properties and children come from the rounded element alone, so a rounded
                    // mapping without them has none, even when the defaults element defines them.
                    final IShapeMapping roundedMapping =
                            parseShapeMapping(getFirstChildElementByTagName(mappingRootElement, "rounded"), defaultMapping);

                    // When two shapeMapping elements produce the same id, the later one replaces
                    // the earlier one.
                    shapeNameToMappingsMap.put(mappingId, new IShapeMappings() {

                        @Override
                        public IShapeMapping getDefault () { return defaultMapping; }

                        @Override
                        public IShapeMapping getRounded () { return roundedMapping; }
                    });
                }
            }
        }
        catch (Exception exception)
        {
            // Any failure, whether I/O, XML parsing or a NumberFormatException from a bad numeric
            // attribute, is reported and rethrown. It fails class initialization just as a
            // configuration error does.
            batchConverterLogHandler.addReportMessage("Error loading mapping : " + exception);
            throw new RuntimeException(exception);
        }

    }

    public static ShapeUniqueIdentifier[] getUniqueIdentifierIds() {
        // Returns a snapshot of the keys as they stand at call time; later registrations do not
        // appear in an array that was already returned.
        return uniqueIdentifiersToMappingId.keySet().toArray(new ShapeUniqueIdentifier[0]);
    }

    public static boolean hasUniqueIdentifier(ShapeUniqueIdentifier id) {
        return uniqueIdentifiersToMappingId.containsKey(id);
    }

    public static String getMappingIdFromUniqueIdentifier(ShapeUniqueIdentifier id) {
        return uniqueIdentifiersToMappingId.get(id);
    }

    public static void setMappingIdToUniqueIdentifier(ShapeUniqueIdentifier id, String mappingId) {
        // Replaces any mapping id already stored for an equal identifier.
        uniqueIdentifiersToMappingId.put(id, mappingId);
    }

    /**
     * Builds the key from the inputShape attribute, appending "." and each attribute value of a
     * uniqueIdentifiers child in the order the NamedNodeMap lists them. For example,
     * inputShape="arrow" with <uniqueIdentifiers style="bold"/> gives "arrow.bold" and registers
     * (arrow, {style=bold}) to "arrow.bold". Without that child, the bare shape name is returned
     * and nothing is registered.
     */
    public static String getMappingIdFromRootElement(Element mappingRootElement) {
        final String shapeName = mappingRootElement.getAttribute("inputShape");
        final Element uniqueIdentifierElement = getFirstChildElementByTagName(mappingRootElement, "uniqueIdentifiers");
        String mappingId = shapeName;
        if (uniqueIdentifierElement != null) {
            Map<String, String> uniqueIdentifiers = new HashMap<String, String>();
            NamedNodeMap attributes = uniqueIdentifierElement.getAttributes();
            // Only the values go into the id, while the names go into the identifier map. Two
            // shapes whose identifier values match under different attribute names therefore get
            // the same mapping id.
            for (int i = 0; i< attributes.getLength(); i++) {
                Node attribute = attributes.item(i);
                String identifier = attribute.getNodeName();
                String value = attribute.getNodeValue();
                uniqueIdentifiers.put(identifier, value);
                mappingId = mappingId + "." + value;
            }

            setMappingIdToUniqueIdentifier(
                    new ShapeUniqueIdentifier(shapeName, uniqueIdentifiers),
                    mappingId);
        }
        return mappingId;
    }

    //--------- public methods ------------------------------------------------------------------------------------//

    public final String[] getMappedShapeNames()
    {
        // Instance method over the static map, so every instance returns the same names, including
        // stencil ids.
        return shapeNameToMappingsMap.keySet().toArray(new String[0]);
    }



    /**
     * Resolves a name in four ways. A null name returns the "rect" entry and is counted as a found
     * "rect" shape. An unknown name logs a warning and returns "rect" as a fallback. A stencil
     * name is counted as stencil used. Any other name except "image" is counted as shape found. In
     * each case the caller receives whatever the map holds for the chosen key.
     */
    public IShapeMappings getShapeMappings(String shapeName)
    {

        if (shapeName == null || !shapeNameToMappingsMap.containsKey(shapeName))
        {
            if (shapeName != null) {
                batchConverterLogHandler.addReportMessage("Unmapped shape ID: " + shapeName);
                logger.warn("Unmapped shape ID: " + shapeName);
            }
            if (shapeName == null) {
                batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.SHAPE_FOUND.format("rect"));
                batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_SHAPE_FOUND);
            } else {
                batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.FALLBACK_RECT.format(shapeName));
                batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_FALLBACK_RECT);
            }
            return shapeNameToMappingsMap.get("rect");


        }

        // The stencil check comes first, so a stencil named "image" would still be counted, while
        // a non-stencil "image" is returned without any report.
        if (StencilManager.hasStencilTemplate(shapeName)){
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.STENCIL_USED.format( shapeName));
            batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_STENCIL_USED);
        }
        else if (!shapeName.equals("image")){
            batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.SHAPE_FOUND.format(shapeName));
            batchConverterLogHandler.updateCountOfShapes(BatchMessageSummaryFormat.COUNT_SHAPE_FOUND);
        }
        return shapeNameToMappingsMap.get(shapeName);
}

    //--------- private methods -----------------------------------------------------------------------------------//

    private static Element[] getChildElementsByTagName(Element element, String tagName)
    {
        // Unlike Element.getElementsByTagName, which searches all descendants, this looks only at
        // direct child elements. They are returned in document order. A null element yields an
        // empty array, which lets callers chain lookups on missing elements without null checks.
        ArrayList<Element> childElementNodeList = new ArrayList<Element>();

        if (element != null)
        {
            NodeList childNodes = element.getChildNodes();
            final int childCount = childNodes.getLength();

            for (int childIndex = 0; childIndex < childCount; childIndex++)
            {
                Node childNode = childNodes.item(childIndex);

                if (childNode instanceof Element)
                {
                    Element childElement = (Element) childNode;
                    if (tagName.equals(childElement.getTagName()))
                    {
                        childElementNodeList.add(childElement);
                    }
                }
            }
        }

        return childElementNodeList.toArray(new Element[0]);
    }


    /**
     * Returns the first direct child with the tag, or null when there is none or when element
     * itself is null.
     */
    private static Element getFirstChildElementByTagName(Element element, String tagName)
    {
        Element[] childrenByTagName = getChildElementsByTagName(element, tagName);

        if (childrenByTagName.length > 0)
        {
            return childrenByTagName[0];
        }
        else
        {
            return null;
        }
    }

    /**
     * Uses the default when the element is null or the attribute is blank. Blank covers an absent
     * attribute as well as one made only of whitespace, so uid="  " falls back just like a missing
     * uid.
     */
    private final static String getMappingValue(final Element element, final String attributeName,
                                                final String defaultValue)
    {
        if (element == null)
        {
            return defaultValue;
        }

        final String value = element.getAttribute(attributeName);

        return StringUtils.isBlank(value)
                ? defaultValue
                : value;
    }

    /**
     * Non-numeric text throws NumberFormatException. While the resource is loading, that exception
     * reaches the static initializer's catch and aborts initialization.
     */
    private final static double getMappingValue(final Element element, final String attributeName,
                                                final double defaultValue)
    {
        if (element == null)
        {
            return defaultValue;
        }

        final String value = element.getAttribute(attributeName);

        return StringUtils.isBlank(value)
                ? defaultValue
                : Double.parseDouble(value);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a non-blank value such
     * as "yes" or "1" becomes false instead of the default.
     */
    private final static boolean getMappingValue(final Element element, final String attributeName,
                                                 final boolean defaultValue)
    {
        if (element == null)
        {
            return defaultValue;
        }

        final String value = element.getAttribute(attributeName);

        return StringUtils.isBlank(value)
                ? defaultValue
                : Boolean.parseBoolean(value);
    }

    /**
     * Reads each scalar attribute from rootElement. Where it is missing, the value comes from the
     * defaults mapping, or from a built-in value when defaults is null. Constraints, label
     * properties and children come from rootElement alone. A null rootElement gives a mapping made
     * entirely of inherited or built-in values, with no constraints and no children.
     */
    private static IShapeMapping parseShapeMapping(Element rootElement, final IShapeMapping defaults)
    {
        // anonymous classes can only capture final variables, so assemble required data first

        final String uid =
                getMappingValue(rootElement, "uid", defaults == null ? null : defaults.getUid());

        final String tid =
                getMappingValue(rootElement, "tid", defaults == null ? null : defaults.getTid());

        final boolean reverseStrokeAndFillColors =
                getMappingValue(rootElement, "reverseStrokeAndFillColors", defaults == null ? false : defaults.getReverseStrokeAndFillColors());

        final double rotation =
                getMappingValue(rootElement, "rotation", defaults == null ? 0 : defaults.getRotation());

        final boolean flipH =
                getMappingValue(rootElement, "flipH", defaults == null ? false : defaults.getFlipH());

        final boolean flipV =
                getMappingValue(rootElement, "flipV", defaults == null ? false : defaults.getFlipV());

        final boolean hasLabel =
                getMappingValue(rootElement, "hasLabel", defaults == null ? true : defaults.hasLabel());

        final double x =
                getMappingValue(rootElement, "x", defaults == null ? 0 : defaults.getX());

        final double y =
                getMappingValue(rootElement, "y", defaults == null ? 0 : defaults.getY());

        // A width or height of -1 is the value used when neither the element nor the defaults set
        // one.
        final double width =
                getMappingValue(rootElement, "width", defaults == null ? -1 : defaults.getWidth());

        final double height =
                getMappingValue(rootElement, "height", defaults == null ? -1 : defaults.getHeight());

        final boolean isImage =
                getMappingValue(rootElement, "isImage", defaults == null ? false : defaults.isImage());


        final ArrayList<IShapeMapping> childMappingsList = new ArrayList<IShapeMapping>();
        // The constraint builders return null when their child element is missing, and the mapping
        // then exposes that null through its getters.
        final IShapeMapping.IPositionConstraint positionConstraint = buildPositionConstraint(rootElement);
        final IShapeMapping.IConstWidthConstraint constWidthConstraint = buildConstWidthConstraint(rootElement);
        final IShapeMapping.IWidthConstraint widthConstraint = buildWidthConstraint(rootElement);
        final IShapeMapping.IHeightConstraint heightConstraint = buildHeightConstraint(rootElement);

        final IShapeMapping.ILabelProperties labelProperties = buildLabelProperties(rootElement);

        Element childrenElement = getFirstChildElementByTagName(rootElement, "children");

        if (childrenElement != null)
        {
            Element[] childList = getChildElementsByTagName(childrenElement, "node");
            for (Element childElement : childList)
            {
                // Each child node is parsed with null defaults, so children never inherit
                // attributes from the parent or the defaults mapping. A node may itself hold a
                // children element, and the recursion follows it to any depth.
                IShapeMapping childMapping = parseShapeMapping(childElement, null);
                childMappingsList.add(childMapping);
            }
        }

        // The array is built once, and getChildMappings hands out this same array on every call.
        final IShapeMapping[] childMappings = childMappingsList.toArray(new IShapeMapping[0]);

        return new IShapeMapping()
        {
            // Derives the library id from the uid by dropping its last dot-separated token, then
            // renaming "shape" to "libraries" and replacing "gshape" inside a token with "glib".
            // For example, "shape.basic.rect" becomes "libraries.basic" and "gshape.x.y" becomes
            // "glib.x". A one-token uid such as "rect" leaves nothing, so null is returned.
            // StringUtils.split skips empty tokens, so "a..b" is treated as "a.b".
            @Override
            public String getLibraryId()
            {
                String uid = getUid();
                if (StringUtils.isBlank(uid))
                {
                    return null;
                }

                List<String> tokens = Arrays.asList(StringUtils.split(uid, "."));
                String libid = tokens.stream()
                        .limit(tokens.size() - 1)
                        .map((s) -> {
                            if ("shape".equals(s)) return "libraries";
                            else if (s.contains("gshape")) return s.replace("gshape", "glib");
                            else return s;
                        })
                        .reduce((total, token) -> total.concat(".").concat(token))
                        .orElse(null);
                return libid;
            }

            @Override
            public String getUid()
            {
                return uid;
            }

            @Override
            public String getTid()
            {
                return tid;
            }

            @Override
            public boolean getReverseStrokeAndFillColors()
            {
                return reverseStrokeAndFillColors;
            }

            @Override
            public double getRotation()
            {
                return rotation;
            }

            @Override
            public double getX()
            {
                return x;
            }

            @Override
            public double getY()
            {
                return y;
            }

            @Override
            public double getWidth()
            {
                return width;
            }

            @Override
            public double getHeight()
            {
                return height;
            }

            @Override
            public boolean getFlipH()
            {
                return flipH;
            }

            @Override
            public boolean getFlipV()
            {
                return flipV;
            }

            @Override
            public IShapeMapping[] getChildMappings()
            {
                return childMappings;
            }

            @Override
            public IConstWidthConstraint getConstWidthConstraint() { return constWidthConstraint; }

            @Override
            public IWidthConstraint getWidthConstraint()
            {
                return widthConstraint;
            }

            @Override
            public IHeightConstraint getHeightConstraint()
            {
                return heightConstraint;
            }

            @Override
            public IPositionConstraint getPositionConstraint()
            {
                return positionConstraint;
            }

            @Override
            public boolean hasLabel()
            {
                return hasLabel;
            }

            @Override
            public ILabelProperties getLabelProperties()
            {
                return labelProperties;
            }

            @Override
            public boolean isImage()
            {
                return isImage;
            }
        };
    }

    /**
     * Returns null when there is no label child. Otherwise the label's own widthConstraint child,
     * not the shape's, supplies its width constraint.
     */
    private static IShapeMapping.ILabelProperties buildLabelProperties(Element rootElement)
    {
        Element element = getFirstChildElementByTagName(rootElement, "label");
        if (element == null)
        {
            return null;
        }

        final IShapeMapping.IWidthConstraint widthConstraint = buildWidthConstraint(element);

        return new IShapeMapping.ILabelProperties()
        {
            @Override
            public IShapeMapping.IWidthConstraint getWidthConstraint() { return widthConstraint; }
        };
    }

    /**
     * Each of x, y, px and py defaults to 0 when its attribute is blank or missing.
     */
    private static IShapeMapping.IPositionConstraint buildPositionConstraint(Element rootElement)
    {
        Element element = getFirstChildElementByTagName(rootElement, "positionConstraint");
        if (element == null)
        {
            return null;
        }

        final double x = getMappingValue(element, "x", 0);
        final double y = getMappingValue(element, "y", 0);
        final double px = getMappingValue(element, "px", 0);
        final double py = getMappingValue(element, "py", 0);

        return new IShapeMapping.IPositionConstraint()
        {
            @Override
            public double getX() { return x; }

            @Override
            public double getY() { return y; }

            @Override
            public double getPx() { return px; }

            @Override
            public double getPy()
            {
               return py;
            }
        };
    }

    /**
     * width defaults to -1 when the attribute is blank or missing.
     */
    private static IShapeMapping.IConstWidthConstraint buildConstWidthConstraint(Element rootElement)
    {
        Element element = getFirstChildElementByTagName(rootElement, "constWidthConstraint");
        if (element == null)
        {
            return null;
        }

        final double width = getMappingValue(element, "width", -1d);

        return new IShapeMapping.IConstWidthConstraint()
        {
            @Override
            public double getWidth()
            {
                return width;
            }
        };
    }

    /**
     * min and growParent default to true, while padding and minWidth default to 0. Each widthInfo
     * under widthInfos adds one magnitude, defaulting to 0, in document order.
     */
    private static IShapeMapping.IWidthConstraint buildWidthConstraint(Element rootElement)
    {
        Element element = getFirstChildElementByTagName(rootElement, "widthConstraint");
        if (element == null)
        {
            return null;
        }

        final boolean min = getMappingValue(element, "min", true);
        final boolean growParent = getMappingValue(element, "growParent", true);
        final double padding = getMappingValue(element, "padding", 0d);
        final double minWidth = getMappingValue(element, "minWidth", 0d);

        final ArrayList<IShapeMapping.IWidthConstraint.IWidthInfo> widthInfos =
            new ArrayList<IShapeMapping.IWidthConstraint.IWidthInfo>();

        Element widthInfosElement = getFirstChildElementByTagName(element, "widthInfos");
        if (widthInfosElement != null)
        {
            Element[] widthInfosList = getChildElementsByTagName(widthInfosElement, "widthInfo");
            for (Element widthInfoElement : widthInfosList)
            {
                final double magnitude = getMappingValue(widthInfoElement, "magnitude", 0);

                widthInfos.add(new IShapeMapping.IWidthConstraint.IWidthInfo() {

                    @Override
                    public double getMagnitude() { return magnitude; }
                });
            }
        }

        return new IShapeMapping.IWidthConstraint() {

            @Override
            public boolean getMin() { return min; }

            @Override
            public boolean getGrowParent() { return growParent; }

            @Override
            public double getPadding() { return padding; }

            @Override
            public double getMinWidth() { return minWidth; }

            @Override
            public IWidthInfo[] getWidthInfos()
            {
                // Copies the list into a new array on each call, so callers cannot change the
                // stored list through the result.
                return widthInfos.toArray(new IShapeMapping.IWidthConstraint.IWidthInfo[0]);
            }
        };
    }

    /**
     * Mirrors buildWidthConstraint for the heightConstraint element, with minHeight and heightInfo
     * magnitudes in place of the width fields.
     */
    private static IShapeMapping.IHeightConstraint buildHeightConstraint(Element rootElement)
    {
        Element element = getFirstChildElementByTagName(rootElement, "heightConstraint");
        if (element == null)
        {
            return null;
        }

        final boolean min = getMappingValue(element, "min", true);
        final boolean growParent = getMappingValue(element, "growParent", true);
        final double padding = getMappingValue(element, "padding", 0d);
        final double minHeight = getMappingValue(element, "minHeight", 0d);

        final ArrayList<IShapeMapping.IHeightConstraint.IHeightInfo> heightInfos =
            new ArrayList<IShapeMapping.IHeightConstraint.IHeightInfo>();

        Element hightInfosElement = getFirstChildElementByTagName(element, "heightInfos");
        if (hightInfosElement != null)
        {
            Element[] heightInfosList = getChildElementsByTagName(hightInfosElement, "heightInfo");
            for (Element heightInfoElement : heightInfosList)
            {
                final double magnitude = getMappingValue(heightInfoElement, "magnitude", 0);


                heightInfos.add(new IShapeMapping.IHeightConstraint.IHeightInfo() {
                    @Override
                    public double getMagnitude() {
                        return magnitude;
                    }
                });
            }
        }

        return new IShapeMapping.IHeightConstraint() {

            @Override
            public boolean getMin() { return min; }

            @Override
            public boolean getGrowParent() { return growParent; }

            @Override
            public double getPadding() { return padding; }

            @Override
            public double getMinHeight() { return minHeight; }

            @Override
            public IHeightInfo[] getHeightInfos()
            {
                // A fresh array on every call, as with the width infos.
                return heightInfos.toArray(new IHeightInfo[0]);
            }
        };
    }

    /**
     * Placeholder mapping for a stencil. Its tid is the stencil id, there is no uid (so
     * getLibraryId is null) and no constraints or children, width and height are -1, and hasLabel
     * is true.
     */
    private final static IShapeMappings buildLibraryShapeMappings(String stencilId)
    {
        final IShapeMapping mapping = new IShapeMapping()
        {
            @Override
            public String getLibraryId()
            {
                return null;
            }

            @Override
            public String getUid()
            {
                return null;
            }

            @Override
            public String getTid()
            {
                return stencilId;
            }

            @Override
            public boolean getReverseStrokeAndFillColors()
            {
                return false;
            }

            @Override
            public double getRotation()
            {
                return 0;
            }

            @Override
            public double getX()
            {
                return 0;
            }

            @Override
            public double getY()
            {
                return 0;
            }

            @Override
            public double getWidth()
            {
                return -1;
            }

            @Override
            public double getHeight()
            {
                return -1;
            }

            @Override
            public boolean getFlipH()
            {
                return false;
            }

            @Override
            public boolean getFlipV()
            {
                return false;
            }

            @Override
            public IShapeMapping[] getChildMappings()
            {
                return new IShapeMapping[0];
            }

            @Override
            public IConstWidthConstraint getConstWidthConstraint() { return null; }

            @Override
            public IWidthConstraint getWidthConstraint()
            {
                return null;
            }

            @Override
            public IHeightConstraint getHeightConstraint()
            {
                return null;
            }

            @Override
            public IPositionConstraint getPositionConstraint()
            {
                return null;
            }

            @Override
            public boolean hasLabel()
            {
                return true;
            }

            @Override
            public ILabelProperties getLabelProperties()
            {
                // Each call creates a new label-properties object, and its width constraint is
                // null.
                return new ILabelProperties()
                {
                    @Override
                    public IWidthConstraint getWidthConstraint()
                    {
                        return null;
                    }
                };
            }

            @Override
            public boolean isImage()
            {
                return false;
            }
        };

        // Default and rounded are the same object, so rounding makes no difference for stencil
        // shapes.
        return new IShapeMappings()
        {
            @Override
            public IShapeMapping getDefault()  { return mapping; }

            @Override
            public IShapeMapping getRounded() { return mapping; }
        };
    }
}
