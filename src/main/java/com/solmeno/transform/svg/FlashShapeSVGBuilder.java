/*
 * Turns one shape element's attributes into SVG markup appended to a caller-supplied buffer.
 * createFlashShapeSVG looks up symbol metadata XML through SVGSymbolDAOResource, unmarshals it
 * into a Symbol, and picks single-file or multi-layer rendering. Both paths write a <defs> block
 * of <symbol> definitions once per symbol id, tracked in the caller's currentDefinitions list.
 * They then write a translated and rotated <g> holding <use> references to those ids. SVG source
 * text comes from classpath resources under /resources/symbols, in a directory derived from the
 * library id.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.jaxb.JaxbXmlMarshaller;
import com.solmeno.transform.jaxb.Marshaller;
import com.solmeno.transform.svg.symbol.Layer;
import com.solmeno.transform.svg.symbol.Symbol;
import com.solmeno.transform.svg.symbol.SymbolMetaData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;

public class FlashShapeSVGBuilder extends AbstractShapeSVGBuilder{
    private static Logger logger = LoggerFactory.getLogger(FlashShapeSVGBuilder.class);

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static FlashShapeSVGBuilder ref;
    /**
     * Held statically, so the same buffer is seen by every caller of the class.
     */
    private static StringBuffer flashShapeDefs;
    private CacheManager cacheManager;

    private final static String DEFS_START_TAG = "<defs>";
    private final static String DEFS_END_TAG = "</defs>";

    /**
     * Private, so instances come only from getInstance.
     */
    private FlashShapeSVGBuilder() {

    }

    public void setCacheManager( CacheManager cacheManager )
    {   this.cacheManager = cacheManager;
    }

    public static FlashShapeSVGBuilder getInstance() {
        if (ref == null) {
            ref = new FlashShapeSVGBuilder();
        }
          return ref;
    }

    public static void setFlashShapeDefs(StringBuffer sb) {
        flashShapeDefs = sb;
        logger.debug("Setting flash shapes defs to: " + sb);
    }

    public static StringBuffer getFlashShapeDefs() {
        return flashShapeDefs;
    }

    /**
     * Uses a new DAO per call and unmarshals the metadata string as UTF-8 bytes into a Symbol. It
     * returns null both when no metadata exists and when unmarshalling throws, so callers cannot
     * tell the two apart.
     */
    private Symbol getSymbolMetaDataAsBean(String libraryId, String subLibraryId, String symbolId) {
        SVGSymbolDAOResource svgSymbolDAO = new SVGSymbolDAOResource();
        SymbolMetaData symbolMetaData = svgSymbolDAO.getSymbolMetaData(libraryId, subLibraryId, symbolId);
        if (symbolMetaData == null) {
            logger.warn("No symbolMetaData found for libraryId={} subLibraryId={}", libraryId, subLibraryId);
            return null;
        }
        String xml = symbolMetaData.getMetaData();
        try {
            Marshaller<Symbol> marshaller=new JaxbXmlMarshaller<Symbol>(Symbol.class);
            return marshaller.unmarshal(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            logger.error("SolmenoException", e);
        }
        return null;
    }

    /**
     * Generate the SVG from flash generically.
     */
    public void createFlashShapeSVG(List<String> currentDefinitions,
                                    StringBuffer svg,
                                    Attributes attrs,
                                    int shapeCount)
    {
        String symbol_id = attrs.getValue("symbol_id");
        String libraryid = attrs.getValue("libraryid");
        String sublibraryid = attrs.getValue("sublibraryid");

        logger.debug("CREATING Flash SHAPE: " + symbol_id);

        Symbol symbolDesc = getSymbolMetaDataAsBean(libraryid, sublibraryid, symbol_id);
        // Missing or unreadable metadata produces no output at all for this shape.
        if (symbolDesc == null) return;
        // Copied onto the bean because the symbol ids and resource paths below are built from
        // these attribute values.
        symbolDesc.setLibraryId(libraryid);
        symbolDesc.setSubLibraryId(sublibraryid);

        // Any value other than "multi" is treated as a single SVG file name; a null svgFile throws
        // here.
        if( symbolDesc.getSvgFile().equals("multi") )
        {   createSVGFromMultiFile(symbolDesc, currentDefinitions, svg, attrs, shapeCount);
        }
        else
        {   createSVGFromSingleFile(symbolDesc, currentDefinitions, svg, attrs, shapeCount);
        }

    }

    /**
     * Loads one SVG file and rewrites its root <svg> into a <symbol>. The symbol goes inside
     * <defs> only the first time its id appears. A <use> of that id is then positioned, sized and
     * rotated from the attributes.
     */
    private void createSVGFromSingleFile(Symbol symbolDesc,
                                         List<String> currentDefinitions,
                                         StringBuffer svg,
                                         Attributes attrs,
                                         int shapeCount)
    {
        // get the symbol props from the shape attributes
        double width = Double.parseDouble(attrs.getValue("width"));
        double height = Double.parseDouble(attrs.getValue("height"));
        // Converts the centre point to a top-left corner and applies fixed offsets. For example,
        // x=100 and width=20 give 100-39-10=51, and y=100 and height=20 give 100-40-10=50. A
        // missing attribute throws in parseDouble.
        double x = Double.parseDouble(attrs.getValue("x")) - 39 - width / 2;
        double y = Double.parseDouble(attrs.getValue("y")) - 40 - height / 2;

        // validate the data, just in case
        if (Double.isNaN(x) || Double.isInfinite(x)) x = 0;
        // Double.parseDouble accepts "NaN" and "Infinity" text, so these checks can fire; such
        // values fall back to 0.
        if (Double.isNaN(y) || Double.isInfinite(y)) y = 0;
        if (Double.isNaN(width) || Double.isInfinite(width)) width = 0;
        if (Double.isNaN(height) || Double.isInfinite(height)) height = 0;

        String rawFill = attrs.getValue("fill");
        String fillC = getFillC( rawFill );

        String rawLineC = attrs.getValue("linec");
        // When linec is the literal "none", the line colour reuses the fill colour instead of
        // going through getLineC.
        String lineC = fillC;
        if (!"none".equals(rawLineC)) {
            lineC = getLineC(rawLineC);
        }

        // A dot-joined id shared by the <symbol> definition, the <use> href and the
        // currentDefinitions entry. For example, library a, sublibrary b and id c give a.b.c.
        String svgSymbolId = symbolDesc.getLibraryId() + "." + symbolDesc.getSubLibraryId() + "." + symbolDesc.getId();
        // currentDefinitions belongs to the caller and persists across shapes. The definition is
        // written once per list, and later shapes of the same symbol only add a <use>.
        if (!currentDefinitions.contains(svgSymbolId)) {

            svg.append(DEFS_START_TAG);

            SymbolSVGObject symbolSVG = null;

            if (symbolSVG == null) {
                logger.debug("Getting Symbol SVG from File system");
                symbolSVG = new SymbolSVGObject();

                // The library id is also the resource directory key; see getSVGResourceBuffer.
                StringBuffer loadedSVG = loadShapeDef(symbolDesc.getLibraryId(), symbolDesc.getSvgFile());

                // Inner defs are cut from the file and later inserted ahead of the <symbol>, so
                // they land directly inside the outer <defs> rather than nested in the symbol.
                int indexOfDefsStart = loadedSVG.indexOf(DEFS_START_TAG);
                int indexOfDefsEnd   = loadedSVG.indexOf(DEFS_END_TAG);

                String defs = null;
                // Only the start tag is tested, so a file with <defs> must also contain </defs>
                // after it for the substring to succeed.
                if (indexOfDefsStart != -1) {
                    defs = loadedSVG.substring(indexOfDefsStart+ DEFS_START_TAG.length(), indexOfDefsEnd);
                    loadedSVG = loadedSVG.delete(indexOfDefsStart,indexOfDefsEnd + DEFS_END_TAG.length());
                }

                // Drops everything before the root <svg> tag, such as an XML declaration or
                // doctype.
                loadedSVG = loadedSVG.delete(0,loadedSVG.indexOf("<svg"));

                String svgChunk = loadedSVG.substring(0, loadedSVG.indexOf(">")+1);
                int vbcSI = svgChunk.indexOf("viewBox=");
                // The closing-quote search starts 10 characters past viewBox=, which skips the
                // name, the opening quote and one value character. For <svg viewBox="0 0 10 10">,
                // vbcSI is 5 and vbcEI is 23, so viewBoxChunk is viewBox="0 0 10 10".
                int vbcEI = svgChunk.substring(vbcSI + 10).indexOf("\"") + vbcSI + 10;

                logger.debug("vbcSI: " + vbcSI + "  " + " vbcEI: " + vbcEI);

                String viewBoxChunk = svgChunk.substring(vbcSI, vbcEI + 1);

                logger.debug("svgChunk: " + svgChunk);
                logger.debug("viewBoxChunk: " + viewBoxChunk + "\n\n");

                // Strips the root start tag and then the last six characters. This relies on the
                // joined text ending exactly in </svg>; readLine already removed the line breaks.
                loadedSVG = loadedSVG.delete(0,loadedSVG.indexOf(">")+1);
                loadedSVG = loadedSVG.delete(loadedSVG.length()-"</svg>".length(),loadedSVG.length());

                // The new <symbol> keeps the original viewBox, and preserveAspectRatio none lets
                // the <use> width and height stretch it on each axis independently.
                loadedSVG = loadedSVG.insert(0, "<symbol id=\"" + svgSymbolId + "\" " + viewBoxChunk + " preserveAspectRatio=\"none\">");
                if (defs != null) {
                    loadedSVG = loadedSVG.insert(0,defs);
                }
                loadedSVG = loadedSVG.append("</symbol>");

                // Prefixing every XMLID occurrence with the symbol id keeps ids from different
                // symbol files distinct in one document. For example, XMLID_1 becomes
                // a.b.c_XMLID_1.
                loadedSVG = new StringBuffer(StringUtils.replace(loadedSVG.toString(), "XMLID", svgSymbolId + "_XMLID"));

                symbolSVG.setSvg(loadedSVG);
                logger.debug("Final symbol SVG: " + symbolSVG.getSvg());
            }
            else {
                logger.debug("Got Symbol SVG from Cache");
            }
            // put the symbol def into the def header section
            if (symbolSVG.getSvg().indexOf("%LINE_COLOR%") > -1) {
                // Placeholders take this shape's line colour. Because the definition is written
                // only once, later shapes of the same symbol show the first shape's colour here.
                svg.append(StringUtils.replace(symbolSVG.getSvg().toString(), "%LINE_COLOR%", lineC));
            }
            else {
                svg.append(symbolSVG.getSvg());
            }

            svg.append(DEFS_END_TAG);

            // add the symbol id to the list
            currentDefinitions.add(svgSymbolId);
        }

        // Single quotes delimit the transform attribute value, and both transforms go into it.
        svg.append("<g transform='translate(").append(x).append(",").append(y).append(")");

        // add a rotate transform
        double rot = getRotation(attrs.getValue("rot"));
        // Rotates by rot degrees about (width/2, height/2), which is the shape's centre in the
        // translated local coordinates.
        svg.append(" rotate(").append(rot).append(" ").append(width / 2).append(" ").append(height / 2).append(")'>");

        // create the svg use element and refer to the symbol id
        svg.append("<use xlink:href='#").append(svgSymbolId).append("'")
                .append(" width='").append(width).append("'")
                .append(" height='").append(height).append("'")
                .append("  fill=\"").append(fillC).append("\"");
        // A stroke attribute is written only when the symbol metadata defines a default line
        // colour.
        if (symbolDesc.getDefaultLineColor() != null) {
            svg.append(" stroke=\"").append(lineC).append("\"");
        }
        svg.append("/>");

    }

    /**
     * If svgFile == multi, then we parse each layer and assemble the shape.
     */
    private void createSVGFromMultiFile(Symbol symbolDesc,
                                        List<String> currentDefinitions,
                                        StringBuffer svg,
                                        Attributes attrs,
                                        int shapeCount)
    {        // get the symbol props from the shape attributes
        // Same position arithmetic, non-finite fallback and colour choice as
        // createSVGFromSingleFile.
        double width = Double.parseDouble(attrs.getValue("width"));
        double height = Double.parseDouble(attrs.getValue("height"));
        double x = Double.parseDouble(attrs.getValue("x")) - 39 - width / 2;
        double y = Double.parseDouble(attrs.getValue("y")) - 40 - height / 2;

        // validate the data, just in case
        if (Double.isNaN(x) || Double.isInfinite(x)) x = 0;
        if (Double.isNaN(y) || Double.isInfinite(y)) y = 0;
        if (Double.isNaN(width) || Double.isInfinite(width)) width = 0;
        if (Double.isNaN(height) || Double.isInfinite(height)) height = 0;

        String rawFill = attrs.getValue("fill");
        String fillC = getFillC( rawFill );
        String rawLineC = attrs.getValue("linec");

        String lineC = fillC;
        if (!"none".equals(rawLineC)) {
            lineC = getLineC(rawLineC);
        }

        // Raw List and Iterator whose elements are cast to Layer. The list is walked twice: once
        // for definitions and once for <use> elements.
        List layers = symbolDesc.getLayers();
        Iterator layersIter = layers.iterator();

        String svgSymbolId = symbolDesc.getLibraryId() + "." + symbolDesc.getSubLibraryId() + "." + symbolDesc.getId();
        if (!currentDefinitions.contains(svgSymbolId)) {

            svg.append(DEFS_START_TAG);

            // iterate over the symbol layers and set the symbol def in the svg header
            while (layersIter.hasNext()) {
                Layer layer = (Layer) layersIter.next();
                // Each layer gets its own symbol id: the shape id plus the layer file and svg
                // layer id, e.g. a.b.c_body_L1.
                String svgSymbolPartId = symbolDesc.getLibraryId() + "." + symbolDesc.getSubLibraryId() + "." + symbolDesc.getId() + "_" + layer.getFile() + "_" + layer.getSvgLayerId();

                SymbolSVGObject symbolPartDef = null;

                if (symbolPartDef == null) {
                    logger.debug("Getting Symbol Part SVG from File system");
                    symbolPartDef = new SymbolSVGObject();
                    // get the svg chunk representing the layer
                    String file = layer.getFile();
                    StringBuffer loadedSVG = null;

                    // Layers whose file starts with $SOLMENO_RSC are generated here, not loaded.
                    if (file.startsWith("$SOLMENO_RSC")) {
                        // lineC is passed so a generated rectangle layer can be filled with the
                        // line colour.
                        loadedSVG = getLayerSVGChunkFromSolmenoRsc(file, symbolDesc, layer, svgSymbolPartId, lineC);
                    }
                    else {
                        loadedSVG = getLayerSVGChunkFromFile(file, symbolPartDef, symbolDesc, svgSymbolPartId);
                    }
                    symbolPartDef.setSvg(loadedSVG);

                }
                else {
                    logger.debug("Got Symbol Part SVG Def from Cache");
                }
                // put the symbol def into the def header section
                svg.append(symbolPartDef.getSvg());
            }
            svg.append(DEFS_END_TAG);
            // add the symbol id to the list
            currentDefinitions.add(svgSymbolId);
        }

        svg.append("<g transform='translate(").append(x).append(",").append(y).append(")");

        // add a rotate transform
        double rot = getRotation(attrs.getValue("rot"));
        svg.append(" rotate(").append(rot).append(" ").append(width / 2).append(" ").append(height / 2).append(")'>");

        // A fresh iterator is needed because the first one is exhausted, or was never used when
        // the definitions already existed.
        layersIter = layers.iterator();
        while (layersIter.hasNext()) {
            Layer layer = (Layer) layersIter.next();

            String svgSymbolPartId = symbolDesc.getLibraryId() + "." + symbolDesc.getSubLibraryId() + "." + symbolDesc.getId() + "_" + layer.getFile() + "_" + layer.getSvgLayerId();

            // get the svg layer placement attributes (the x, y, width, height)
            double dx = getValueFromConstraint(width, layer.getX());
            // Layer placement resolves against the shape size. For example, width 80 and a layer x
            // of ${width/2} give dx 40.
            double dy = getValueFromConstraint(height, layer.getY());
            double dwidth = getValueFromConstraint(width, layer.getWidth());
            double dheight = getValueFromConstraint(height, layer.getHeight());

            // Zero means use the full shape size, and anything still negative becomes 1. For
            // example, a shape width of -5 with a zero layer width first becomes -5 and then 1.
            if (dwidth == 0) dwidth = width;
            if (dheight == 0) dheight = height;
            if (dwidth < 0) dwidth = 1;
            if (dheight < 0) dheight = 1;

            // state
            boolean showLayer = true;
            // For symbols with states, only layers whose state equals the shape's integer state
            // attribute are drawn, and a missing state attribute throws in parseInt. With zero
            // states every layer is drawn.
            if (symbolDesc.getStates() > 0) {
                if (Integer.parseInt(attrs.getValue("state")) != layer.getState()) {
                    showLayer = false;
                }
            }

            if (showLayer) {
                // create the svg use element and refer to the symbol id
                svg.append("<use xlink:href='#").append(svgSymbolPartId).append("'")
                   .append(" x='").append(dx).append("'")
                   .append(" y='").append(dy).append("'")
                   .append(" width='").append(dwidth).append("'")
                   .append(" height='").append(dheight).append("'")
                   .append(" fill='").append(fillC).append("'");
                // As in the single-file path, a stroke is added only when a default line colour is
                // defined.
                if (symbolDesc.getDefaultLineColor() != null) {
                    svg.append(" stroke=\"").append(lineC).append("\"");
                }
                svg.append("/>");
            }
        }

    }

    /**
     * Non-numeric text and non-finite numbers both give 0; a null rot throws at trim.
     */
    private double getRotation(String rot) {
        double val;
        try {
            val = Double.parseDouble(rot.trim());
        }
        catch (NumberFormatException e) {
            val = 0;
        }
        if (Double.isNaN(val) || Double.isInfinite(val)) val = 0;
        return val;
    }

    /**
     * A constraint is either a plain number or a ${...} expression on parentValue. Spaces are
     * removed and the divisor after / is read up to the next - or + term. Then one - or + term applies, with -
     * checked first. For parentValue 80: ${width/2} gives 40, ${width - 10} gives 70,
     * ${width/2-10} gives 30.
     */
    private double getValueFromConstraint(double parentValue, String constraint) {
        double val = 0;

        // Only the ${ marker is tested and the variable name is ignored, so ${height/2} also
        // divides parentValue.
        if (constraint.contains("${")) {
            constraint = StringUtils.replace(constraint, " ", "");
            val = parentValue;
            if (constraint.contains("/")) {
                // For ${width/2-10}, the text between / and } is 2-10, and splitting on + and -
                // keeps the divisor 2.
                val = val / Double.parseDouble(StringUtils.split(constraint.substring(constraint.indexOf("/") + 1, constraint.indexOf("}")), "+-")[0]);
            }
            // The - search covers the whole expression, so the subtracted text starts after the
            // first - and runs to }. A + term is used only when no - is present.
            if (constraint.contains("-")) {
                val = val - Double.parseDouble(constraint.substring(constraint.indexOf("-") + 1, constraint.indexOf("}")));
            }
            else if (constraint.contains("+")) {
                val = val + Double.parseDouble(constraint.substring(constraint.indexOf("+") + 1, constraint.indexOf("}")));
            }
        }
        else {
            // Plain numbers such as 12 or -5 are returned as they are, without reference to
            // parentValue.
            val = Double.parseDouble(constraint);
        }

        return val;
    }

    /**
     * Loads the shape Def from a file and returns it as a StringBuffer.
     */
    private StringBuffer loadShapeDef(String symbolPath, String filename) {
        logger.debug("loading shape Def for " + symbolPath + "/" + filename);
        return getSVGResourceBuffer(symbolPath, filename);
    }

    private StringBuffer getSVGResourceBuffer(String symbolPath, String filename)
    {
        StringBuffer svg = new StringBuffer();

        try {
            String spec = "classloader:///resources/symbols";
            InputStream is;
            if (spec.startsWith("classloader://")) {
                // path to load file from classpath
                String path = spec.substring(14) + "/" + getPathFromKey(symbolPath) + "/svg/" + filename;
                logger.debug("path to load file from classpath:   " + path);
                // This URL is only logged; the stream is opened separately below.
                URL resUrl = getClass().getResource(path);

                logger.debug("Resource URL:" + resUrl);
                is = getClass().getResourceAsStream(path);
            }
            else {
                URL url = new URL((spec + "/" + getPathFromKey(symbolPath) + "/svg/" + filename));
                logger.debug("url object:" + url);
                is = url.openStream();
            }

            // Reads with the platform default charset. A missing resource gives a null stream from
            // getResourceAsStream, which fails here with a NullPointerException rather than an
            // SVGException.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));

            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with nothing between them.
                svg.append(inputLine);
            }

            in.close();
            logger.debug("Loading " + filename + " Complete.");
            return svg;
        }
        catch (IOException e) {
            // IO failures are rethrown wrapped in SVGException, which is unchecked because the
            // method declares no throws.
            throw new SVGException(e);
        }
    }

    /**
     * Same root-to-<symbol> rewriting as the single-file path, with two differences. ".svg" is
     * appended to the layer file name, and any inner <defs> stays in place inside the symbol. The
     * symbol id and the XMLID prefix use the per-layer id.
     */
    private StringBuffer getLayerSVGChunkFromFile(String file,
                                                  SymbolSVGObject symbolPartDef,
                                                  Symbol symbolDesc,
                                                  String svgSymbolPartId)
    {
        StringBuffer loadedSVG = getSVGResourceBuffer(symbolDesc.getLibraryId(), file + ".svg");
        loadedSVG = loadedSVG.delete(0, loadedSVG.indexOf("<svg"));

        String svgChunk = loadedSVG.substring(0, loadedSVG.indexOf(">") + 1);
        int vbcSI = svgChunk.indexOf("viewBox=");
        int vbcEI = svgChunk.substring(vbcSI + 10).indexOf("\"") + vbcSI + 10;
        logger.debug("vbcSI: " + vbcSI + "  " + " vbcEI: " + vbcEI);
        String viewBoxChunk = svgChunk.substring(vbcSI, vbcEI + 1);

        logger.debug("svgChunk: " + svgChunk);
        logger.debug("viewBoxChunk: " + viewBoxChunk + "\n\n");

        loadedSVG = loadedSVG.delete(0, loadedSVG.indexOf(">") + 1);
        loadedSVG = loadedSVG.delete(loadedSVG.length() - "</svg>".length(), loadedSVG.length());

        loadedSVG = loadedSVG.insert(0, "<symbol id=\"" + svgSymbolPartId + "\" " + viewBoxChunk + " preserveAspectRatio=\"none\">");
        loadedSVG = loadedSVG.append("</symbol>");

        loadedSVG = new StringBuffer(StringUtils.replace(loadedSVG.toString(), "XMLID", svgSymbolPartId + "_XMLID"));
        logger.debug("Final symbol Part SVG: " + loadedSVG);
        return loadedSVG;
    }

    /**
     * Builds a symbol without reading a file. Its viewBox is the layer size resolved against the
     * symbol's own width and height from the metadata, not the shape's. Only file names containing
     * rect produce content, a rectangle covering the whole viewBox; any other name yields an empty
     * symbol.
     */
    private StringBuffer getLayerSVGChunkFromSolmenoRsc(String file, Symbol symbolDesc, Layer layer, String svgSymbolPartId, String lineC) {

        StringBuffer svg = new StringBuffer();

        double w = getValueFromConstraint(symbolDesc.getWidth(), layer.getWidth());
        double h = getValueFromConstraint(symbolDesc.getHeight(), layer.getHeight());
        svg.append("<symbol id=\"").append(svgSymbolPartId).append("\" preserveAspectRatio=\"none\" ");
          svg.append("viewBox=\"0 0 ").append(w).append(" ").append(h).append("\" >");

        if (file.contains("rect")) {
            svg.append("<rect width=\"").append(w).append("\" height=\"").append(h).append("\" stroke-width=\"0\" ");
            // Only colortype line gets an explicit fill. Otherwise the rect has no fill attribute
            // and takes the fill written on the referencing <use>.
            if ("line".equals(layer.getColortype())) {
                svg.append("fill=\"").append(lineC).append("\"");
            }
            svg.append(" />");
        }

        svg.append("</symbol>");

        return svg;
    }

    /**
     * Turns a dotted library id into a path, e.g. lib.sub becomes lib/sub.
     */
    private String getPathFromKey(String key) {
        return key.replace('.', '/');
    }

}
