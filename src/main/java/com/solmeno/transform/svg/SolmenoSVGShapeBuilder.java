/*
 * Builds SVG markup for canvas objects from a cache of symbol definitions read from classpath XML
 * files. The private constructor behind getInstance loads seven shape files into one static
 * buffer. createSVGShape and createMultiPartSVGShape then find a symbol by id in that buffer and
 * read its viewBox width and height. They stream the symbol markup through an SVGElementScaler
 * with a SAX parse, then append a translated and rotated group, optional gradient and shadow
 * markup, and the scaled result to the caller's buffer. The cache is static, so every instance
 * shares it, and setSVGShapeDefs replaces it.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.util.xml.SAXUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 This class builds the SolmenoSVGShapes for the SolmenoSVG export.
 Basically this class stores the default svg for all the
 specific Solmeno shapes. And uses them for each object on the
 canvas that has an svg_id != null.
 */
public class SolmenoSVGShapeBuilder extends AbstractShapeSVGBuilder {

    static Logger logger = LoggerFactory.getLogger(SolmenoSVGShapeBuilder.class);

    /**
     * The single instance; getInstance creates it on first use.
     */
    private static SolmenoSVGShapeBuilder ref;

    /**
     * All shape files joined into one string; the create methods search it with indexOf and cut
     * symbols out of it.
     */
    private static StringBuffer svgShapeDefs;

    private SolmenoSVGShapeBuilder(){

        //Load all shape defs into memory when instance of this class is constructed
        //Each of these files stores the default svg required for each of the solmeno built in shapes.
        loadSVGShapeDefs();
    }

    /**
     * Loads the default SVG defs from files.
     */
    public void loadSVGShapeDefs() {

        // readLine strips line terminators, so the lines of each file, and the files themselves,
        // are joined with no separator between them.
        StringBuffer symbols = new StringBuffer();

        try {
            logger.debug("Begin Loading SVG Symbol Definitions.");
            // The files are read in this order, and indexOf returns the first match, so if two
            // files define the same symbol id, the one from the earlier file is used.
            StringTokenizer fileTokens = new StringTokenizer(
                    "network_shapes.xml,"+
                    "UI_shapes.xml,"+
                    "Floorplan_shapes.xml,"+
                    "flowchart_shapes.xml,"+
                    "UML_shapes.xml,"+
                    "ERD_shapes.xml,"+
                    "bpmn_shapes.xml", ",");

            String spec = "classloader:///resources/svg/shapes";
            InputStream is;

            while (fileTokens.hasMoreTokens()) {
                String filename = fileTokens.nextToken();

                if (spec.startsWith("classloader://")) {
                    String path = spec.substring(14) + "/" + filename;
                    logger.debug("path to load file from classpath: {}", path);
      
                    // This URL is fetched only to be logged; the stream below is opened from the
                    // same path.
                    URL resUrl = this.getClass().getResource(path);
                    logger.debug("Resource URL: {}", resUrl);
      
      
                    is = this.getClass().getResourceAsStream(path);
                } else {
                    // For a spec without the classloader prefix, the file name is appended and the
                    // result is opened as a URL.
                    URL url = new URL(spec + "/" + filename);
                    logger.debug("url object: {}", url);
                    is = url.openStream();
                }

                // InputStreamReader without a charset decodes with the platform default charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    symbols.append(inputLine);
                }
                in.close();

                logger.debug("Loading " + filename + " Complete.");
            }
        } catch (IOException e) {
            // The IOException is wrapped in SVGException, so the constructor and getInstance
            // declare no checked exception. The cache is not touched when a file fails, because it
            // is set only after the loop finishes.
            throw new SVGException(e);
        }

        // This replaces the shared static cache for all callers.
        setSVGShapeDefs(symbols);
    }

    /**
     This is a Singleton constructor.
     @return SolmenoSVGShapeBuilder
     */
    public static SolmenoSVGShapeBuilder getInstance() {
        // The first call builds the instance and loads all files; later calls return the same
        // object without reloading.
        if(ref == null)
            ref = new SolmenoSVGShapeBuilder();
        return ref;
    }

    /**
     Cloning is not supported for this singleton.
       @exception CloneNotSupportedException always
     */
    @Override
    public Object clone()
    throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     Sets the entire SVG shape definitions.
     @param sb
     @see StringBuffer
     */
    public static void setSVGShapeDefs(StringBuffer sb){
        // The reference itself is stored, so later appends to sb by the caller are visible to the
        // create methods.
        svgShapeDefs = sb;
        // This logs the full contents of the cache, covering every loaded file.
        logger.debug("Setting svg shapes defs to: "+sb);
    }

    /**
     Get the entire svg shape defs.
     @return StringBuffer
     */
    public static StringBuffer getSVGShapeDefs(){
        return svgShapeDefs;
    }

    /**
     Create a SVG shape. The svg element that is created all that matters is the svg_id.
     A "symbol" node must be found in the SVGShapeDefs with an id that mathces the svg_id.
     @param drawingSVG
     @see StringBuffer
     @param svg
     @see StringBuffer
     @param attrs
     @see Attributes
     @param shapeCount
     @param curObj
     @see ObjectSVGBean
     */
    public void createSVGShape(StringBuffer drawingSVG, StringBuffer svg, Attributes attrs, int shapeCount, ObjectSVGBean curObj) {

        // svg_id must match the id of a symbol in the cache; it is the only attribute used to pick
        // the markup.
        String svg_id = attrs.getValue("svg_id");

        logger.debug("\n\nCREATING SVG SHAPE: " + svg_id);
		
        double width = Double.parseDouble( attrs.getValue("width"));
        double height = Double.parseDouble( attrs.getValue("height"));

        // Retrieve dimensions of the object to be transformed
        double x = Double.parseDouble( attrs.getValue("x")) - 39 - width/2;
        // x and y are treated as the object's centre, and 39 and 40 are subtracted. For example,
        // x=200 and width=100 give 200-39-50=111, and y=200 and height=60 give 200-40-30=130. A
        // NaN width makes x NaN, so x is reset below.
        double y = Double.parseDouble(attrs.getValue("y")) - 40 - height/2;
        // Non-finite values are reset to 0 so the transform never contains "NaN" or "Infinity".
        if( Double.isNaN(x) || Double.isInfinite(x) )
	    x=0;
        if( Double.isNaN(y) || Double.isInfinite(y) )
	    y=0;
        if( Double.isNaN(width) || Double.isInfinite(width) )
	    width=0;
        if( Double.isNaN(height) || Double.isInfinite(height) )
	    height=0;

        StringBuffer symbolCache = getSVGShapeDefs();

        // The transform attribute is left open so the rotate below goes into the same attribute.
        svg.append("<g transform='translate(").append(x).append(",").append(y).append(")");

        String rot = attrs.getValue("rot");
        // A "NaN" rotation becomes 0; rotationAngle also turns other non-numeric or infinite text
        // into "0".
        if( rot.equals("NaN") )
	    rot = "0";
        rot = rotationAngle(rot);

        // The shape rotates around the centre of its box in the translated frame; rot 45 with
        // width 100 and height 60 gives "rotate(45 50.0 30.0)".
        svg.append(" rotate(").append(rot).append(" ").append(width/2).append(" ").append(height/2).append(")'>");
        String lw = attrs.getValue("linew");

        // Only the literal "NaN" defaults to 1 here; any other non-numeric text makes parseDouble
        // throw.
        if( lw.equals("NaN") )
	    lw = "1";
        double dlw = Double.parseDouble(lw);

        String rawFill = attrs.getValue("fill");
        String fillC = getFillC(rawFill);

        String rawLineColor = attrs.getValue("linec");
        String lineC = getLineC(rawLineColor);

        // This carries the rotation, fill and line width to addGradientInfo.
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("rot", rot);
        ht.put("fillC", fillC);
        ht.put("lineW", lw);

        // Gradient markup is added only when gradon is "true" and the fill is not "none", and it
        // is written before the shape markup.
        if( Boolean.parseBoolean(attrs.getValue("gradon"))){
            //add gradients
            if(!(fillC.equals("none")))
                addGradientInfo(svg, ht, shapeCount);
        }

        SVGElementScaler scaler = new SVGElementScaler();
        double baseX = 0;
        double baseY = 0;
        String objSVG = "";
        try {
            // look up the symbol's viewBox and markup in the symbol cache
            String key1 = "<symbol id=\""+svg_id+"\" viewBox=\"";

            // The search needs the opening tag with id first and viewBox right after it. A miss is
            // turned into the catch below, which leaves objSVG empty and both base sizes 0.
            int dsI1 = symbolCache.indexOf("<symbol id=\""+svg_id+"\" viewBox=\"");
            if (dsI1 < 0)
                throw new StringIndexOutOfBoundsException(dsI1);
            // ds1 starts just after viewBox=", so text up to the next quote is the viewBox value.
            String ds1 = symbolCache.substring(dsI1+key1.length());
            int dsI2 = ds1.indexOf("\"");

            // For a viewBox of "0 0 120 80", the first two tokens are skipped, giving baseX 120
            // and baseY 80.
            StringTokenizer tokenizer = new StringTokenizer(ds1.substring(0,dsI2)," ");

            // skip the viewBox origin, keep its width and height
            tokenizer.nextToken();
            tokenizer.nextToken();
            baseX = Double.parseDouble(tokenizer.nextToken());
            baseY = Double.parseDouble(tokenizer.nextToken());

            // The symbol is cut from its opening tag up to the first "</symbol>" after it; adding
            // 9 keeps that 9-character end tag.
            int i1 = symbolCache.indexOf("<symbol id=\""+svg_id+"\"");
            String s11 = symbolCache.substring(i1);

            objSVG = s11.substring(0, s11.indexOf("</symbol>") + 9);
        }
        catch (StringIndexOutOfBoundsException sob) {
            String msg =
                    "\nSolmeno: StringIndexOutOfBoundsException when trying to obtain svg from Symbol Cache.\n" +
                            "    svg_id: " + svg_id;
            // The failure is only logged, and the method continues with empty symbol markup.
            logger.error(msg, sob);
        }

        // The scaler gets the target size, the symbol's viewBox size and the styles before the
        // parse feeds it the symbol markup.
        scaler.setShapeCount(shapeCount);
        scaler.setGradientOn(Boolean.parseBoolean(attrs.getValue("gradon")));
        scaler.setWidth(width);
        scaler.setHeight(height);
        scaler.setBaseX(baseX);
        scaler.setBaseY(baseY);
        scaler.setLineC(lineC);
        scaler.setLineW(dlw);
        scaler.setFillC(fillC);

        try {
            XMLReader xmlReader = SAXUtil.getXMLReader();

            xmlReader.setContentHandler(scaler);

            // The scaler acts as the SAX content handler; its output is read afterwards through
            // getScaledSVG and getScaledSVGShadow.
            xmlReader.parse(new InputSource(new StringReader(objSVG)));
        }
        catch (IOException ioe) {
            // Parse errors are logged, not thrown, so whatever the scaler produced is still
            // appended below.
            logger.error("There was a problem parsing the SVG for part:" + svg_id, ioe);
        }
        catch (SAXException se) {
            String msg = "There was a problem scaling and parsing the SVG object: " + svg_id +
                    "\n curObj.type: " + curObj.getType() +
                    "\n SVG: \n" + objSVG;
            logger.error(msg, se);
        }

        // is the object shadow on?
            if ( attrs.getValue("dshad") != null ) {
                boolean dropShadowOn = attrs.getValue("dshad").equals("true");
                if(dropShadowOn){
                    //translate shadow by dsx, dsy
                    Double dsx = Double.valueOf(attrs.getValue("dsx"));
                    Double dsy = Double.valueOf(attrs.getValue("dsy"));
                    if(dsx.isNaN())
        				dsx=(double)0;
        			if( dsy.isNaN() )
                        dsy=(double)0;

                    svg.append("<g transform='translate(").append(dsx.doubleValue()).append(",");
                    svg.append("").append(dsy.doubleValue()).append(")'>");

                    svg.append( scaler.getScaledSVGShadow() );

                    svg.append("</g>");
                }
            }

        // The scaled shape is appended last, inside the group opened with the translate and
        // rotate.
        svg.append( scaler.getScaledSVG() );
    }

    /**
     * Create a SVG shape made of several parts. The "parts" attribute holds
     * one x,y,width,height entry per part, separated by ";". Each part uses
     * the symbol with id svg_id + "_part" + its 1-based index.
     * @param svg
     * @see StringBuffer
     * @param attrs
     * @see Attributes
     * @param shapeCount
     * @param curObj
     * @see ObjectSVGBean
     */

    public void createMultiPartSVGShape(StringBuffer svg, Attributes attrs, int shapeCount, ObjectSVGBean curObj) {

        String svg_id = attrs.getValue("svg_id");
        logger.debug("  Creating multi part, svg_id: " + svg_id);
        // With no svg_id, the object is marked invalid and nothing is appended.
        if (SVGUtil.isEmpty(svg_id)) {
            curObj.setIsValid(false);
            return;
        }
        double width = Double.parseDouble( attrs.getValue("width"));
        double height = Double.parseDouble( attrs.getValue("height"));

        // Retrieve dimensions of the object to be transformed
        double x = Double.parseDouble( attrs.getValue("x")) - 39 - width/2;
        double y = Double.parseDouble(attrs.getValue("y")) - 40 - height/2;

        StringBuffer symbolCache = getSVGShapeDefs();

        if( Double.isNaN(x) || Double.isInfinite(x) )
	    x=0;
        if( Double.isNaN(y) || Double.isInfinite(y) )
	    y=0;

        // x and y are already reset at this point, so the translate never holds a non-finite
        // value.
        svg.append("<g transform='translate(").append(x).append(",").append(y).append(")");

        if( Double.isNaN(width) || Double.isInfinite(width) )
	    width=0;
        if( Double.isNaN(height) || Double.isInfinite(height) )
	    height=0; 
        
        String rot = attrs.getValue("rot");
        if( rot.equals("NaN") )
	    rot = "0";
        rot = rotationAngle(rot);

        svg.append(" rotate(").append(rot).append(" ").append(width/2).append(" ").append(height/2).append(")'>");
        String lw = attrs.getValue("linew");

        // Unlike createSVGShape, an empty or null line width defaults to 1, while "NaN" parses to
        // NaN.
        if( SVGUtil.isEmpty(lw) )
	    lw = "1";
        double dlw = Double.parseDouble(lw);

        String rawFill = attrs.getValue("fill");
        String fillC = getFillC(rawFill);

        String rawLineColor = attrs.getValue("linec");
        String lineC = getLineC(rawLineColor);

        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("rot", rot);
        ht.put("fillC", fillC);
        ht.put("lineW", lw);

        if( Boolean.parseBoolean(attrs.getValue("gradon"))){
            //add gradients
            if(!(fillC.equals("none")))
                addGradientInfo(svg, ht, shapeCount);
        }

        // parse the parts
        String parts = attrs.getValue("parts");

        // Each ";" entry is one part. For example, "0,0,50,40;50,0,50,40" gives two parts, drawn
        // with symbols svg_id+"_part1" and svg_id+"_part2".
        StringTokenizer tokenizer1 = new StringTokenizer(parts,";");

        SVGElementScaler scaler = new SVGElementScaler();

        // Parts are numbered from 1 to match the symbol id suffix.
        int partcounter = 1;
        while (tokenizer1.hasMoreElements()) {
            String part = tokenizer1.nextToken();
            StringTokenizer parttokenizer = new StringTokenizer(part,",");
            double partx = Double.parseDouble(parttokenizer.nextToken());
            double party = Double.parseDouble(parttokenizer.nextToken());
            double partwidth = Double.parseDouble(parttokenizer.nextToken());
            double partheight = Double.parseDouble(parttokenizer.nextToken());
            // The part's raw dimensions are recorded on curObj, in part order, before any NaN
            // reset.
            HashMap<String,Double> dims = new HashMap<String,Double>();
            dims.put("x", partx);
            dims.put("y", party);
            dims.put("width", partwidth);
            dims.put("height", partheight);
            curObj.addPartDimension(dims);

            String part_svg_id=svg_id+"_part"+partcounter;
            String key1 = "<symbol id=\""+part_svg_id+"\" viewBox=\"";

            // This finds the part's symbol and viewBox the same way createSVGShape does, but
            // without the check for a missing symbol.
            int dsI1 = symbolCache.indexOf("<symbol id=\""+part_svg_id+"\" viewBox=\"");
            String ds1 = symbolCache.substring(dsI1+key1.length());
            int dsI2 = ds1.indexOf("\"");

            StringTokenizer tokenizer = new StringTokenizer(ds1.substring(0,dsI2)," ");

            // skip the viewBox origin, keep its width and height
            tokenizer.nextToken();
            tokenizer.nextToken();
            double baseX = Double.parseDouble(tokenizer.nextToken());
            double baseY = Double.parseDouble(tokenizer.nextToken());

            int i1 = symbolCache.indexOf("<symbol id=\""+part_svg_id);
            String s11 = symbolCache.substring(i1);

            String partSVG = s11.substring(0, s11.indexOf("</symbol>") + 9);

            // One scaler is reused for every part, and its settings are applied again each time
            // with that part's size.
            scaler.setShapeCount(shapeCount);
            scaler.setGradientOn(Boolean.parseBoolean(attrs.getValue("gradon")));
            scaler.setWidth(partwidth);
            scaler.setHeight(partheight);
            scaler.setBaseX(baseX);
            scaler.setBaseY(baseY);
            scaler.setLineC(lineC);
            scaler.setLineW(dlw);
            scaler.setFillC(fillC);

            try {
                XMLReader xmlReader = SAXUtil.getXMLReader();

                xmlReader.setContentHandler(scaler);

                xmlReader.parse(new InputSource(new StringReader(partSVG)));
            }
            catch (IOException ioe) {
                logger.error("There was a problem parsing the SVG for part:" + part_svg_id, ioe);
            }
            catch (SAXException se) {
                logger.error("There was a problem parsing the SVG for part:" + part_svg_id, se);
            }
            // The part is not yet inside its own group, so the shadow offset adds the part
            // position to the shadow offset; for example, dsx 3 and partx 50 give 53.
            if ( attrs.getValue("dshad") != null ) {
                boolean dropShadowOn = attrs.getValue("dshad").equals("true");
                if(dropShadowOn){
                    //translate shadow by dsx, dsy relative to the part
                    double dsx = Double.parseDouble(attrs.getValue("dsx"));
                    double dsy = Double.parseDouble(attrs.getValue("dsy"));
                    if(Double.isNaN(dsx))
                        dsx=0;
                    if(Double.isNaN(dsy))
                        dsy=0;
                    double spx = (Double.isNaN(partx) || Double.isInfinite(partx)) ? 0 : partx;
                    double spy = (Double.isNaN(party) || Double.isInfinite(party)) ? 0 : party;
                    svg.append("<g transform='translate(").append(dsx+spx).append(",");
                    svg.append("").append(dsy+spy).append(")'>");
                    svg.append( scaler.getScaledSVGShadow() );
                    svg.append("</g>");
                }
            }

            // Non-finite part offsets become 0 here, matching the spx and spy used for the shadow.
            if(Double.isNaN(partx) || Double.isInfinite(partx))
        	partx=0;
            if(Double.isNaN(party) || Double.isInfinite(party))
        	party=0;
            // Each part gets its own closed group inside the outer rotated group, so parts move by
            // their own offsets.
            svg.append("<g transform='translate(").append(partx).append(",").append(party).append(")'>");

            svg.append(scaler.getScaledSVG());

            svg.append("</g>");

            // The next part looks up the symbol with the next suffix.
            partcounter++;
        }
    }

    /**
     * Returns the rotation angle if it is a finite number, "0" otherwise.
     */
    private static String rotationAngle(String rot) {
        // The value is parsed only to check it. The original text is returned trimmed, keeping its
        // formatting: " 45 " returns "45", while "abc" or "Infinity" returns "0".
        try {
            double angle = Double.parseDouble(rot);
            if (!Double.isNaN(angle) && !Double.isInfinite(angle))
                return rot.trim();
        } catch (NumberFormatException e) {
            // fall through to the default angle
        }
        return "0";
    }
}
