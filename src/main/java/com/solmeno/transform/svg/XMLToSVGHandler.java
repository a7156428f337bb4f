package com.solmeno.transform.svg;

import com.solmeno.transform.svg.line.OrthoLineSVGBuilder;
import com.solmeno.transform.svg.line.QuadraticCurveLineSVGBuilder;
import com.solmeno.transform.svg.line.StraightLineSVGBuilder;
import com.solmeno.transform.svg.styles.SolmenoLineStyle;
import com.solmeno.transform.svg.styles.SolmenoObjectStyle;
import com.solmeno.transform.svg.styles.SolmenoShapeStyle;
import com.solmeno.transform.utils.Sanitizer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * svg, shapes, curObj and the text and font state used below are not declared here, so they are
 * inherited from AbstractXMLToSVGHandler and shared by every callback.
 */
public class XMLToSVGHandler extends AbstractXMLToSVGHandler {

    private static final Logger logger = LoggerFactory.getLogger(XMLToSVGHandler.class);

    /**
     * Set once by the constructor and called through getSVGFromFactory to produce each object's
     * shape markup.
     */
    private SVGFactory svgFactory;
    
    public XMLToSVGHandler(SVGFactory svgFactory) {
        this.svgFactory = svgFactory;
    }

    /**
     * Extra pixels reserved below the drawing when hasLogo is true; it is public, static and not
     * final, so changing it affects every instance.
     */
    public static int LOGO_SPACE_HEIGHT = 35;
    private String pageColor = "#FFFFFF";
    /**
     * Drawing height without the logo strip; getImageHeight adds the strip on request.
     */
    private int imageHeight;
	private int imageWidth;
	/**
	 * Incremented once for each object or symbol start element.
	 */
	private int objectCount;
	/**
	 * Index of the latest part of the current object; it is -1 before the first part, which routes
	 * swimlane text into the pool header instead of a part.
	 */
	private int currentPart;
	/**
	 * Running offsets that place each swimlane part's text: with part widths 100 and 150, the text
	 * x offsets are 0 and then 100.
	 */
	private int currentPartX = 0;
	private int currentPartY = 0;
	public int getObjectCount() {
		return objectCount;
	}

	private boolean hasLogo = false;
	
	/**
	 * Set when an object starts and cleared by generateObjectSVG, so the factory runs only once
	 * the style element has been applied or another child element or the end tag arrives.
	 */
	private boolean readyToGeneratObjectSVG = false;
	/**
	 * Copied because a SAX Attributes instance is only valid during its startElement call, and
	 * generation happens in a later callback.
	 */
	private Attributes objectSVGBeanAttrs;
	public void setLogo(boolean b) {
		hasLogo = b;
	}
	public int getImageWidth() {
		return imageWidth;
	}
	/**
	 * For example, a height of 400 with the logo on returns 435; both the root height and the logo
	 * placement rely on this value.
	 */
	public int getImageHeight() {
		int imgheight = imageHeight;
		if(hasLogo) {
			imgheight += LOGO_SPACE_HEIGHT;
		}
		return imgheight;
	}
	
    //  For remmebering doubles in defs
    private List<String> currentlyLoadedSymbolDefinitions = new ArrayList<String>();
    /**
     * Both lists persist across all objects of the document and are handed to the factory on each
     * call.
     */
    private List<String> currentlyLoadedColorFilters = new ArrayList<String>();

    @Override
	public void endDocument() throws org.xml.sax.SAXException {
        // Appends each stored object buffer in the iteration order of the shapes key set, whose
        // keys are the objects' order attributes.
        Collection<Integer> clist = shapes.keySet();
        Iterator keys = clist.iterator();
        while(keys.hasNext()){
            int key = (Integer) keys.next();
            StringBuffer shp = shapes.get(key);
            svg.append(shp);
        }
		// The logo is written after all shapes, so it paints over them, and the closing tag must
		// come last.
		if(hasLogo) {
			addLogo();
		}
        svg.append("</svg>");
    }
	private void addLogo() {
		// The strip starts at getImageHeight() - 35 - 1, which equals imageHeight - 1; with
		// imageHeight 400 its group is translated to y 399.
		svg.append("<g transform='translate(0, ")
	       .append(getImageHeight() - LOGO_SPACE_HEIGHT - 1)
	       .append(")'>");
		//white background
		svg.append("<rect stroke='#000000' stroke-width='2'")
	       .append(" fill='#FFFFFF' x='0' y='0'").append(" width=\"").append(getImageWidth() - 1)
		   .append("\"").append(" height=\"").append(LOGO_SPACE_HEIGHT).append("\"")
	       .append("/>");
		// The tagline is drawn only on images wider than 450 pixels, which leaves room for it left
		// of the logo.
		if(getImageWidth() > 450) {
		   svg.append("<text text-rendering='optimizeLegibility' x='10' y='22' kerning='.1' ")
			  .append("font-size='14' font-family='Arial' font-weight='bold'>")
			  .append("create and share your own diagrams at solmeno.com")
			  .append("</text>");
		}
		InputStream is;
		// Reads the logo SVG resource that sits beside this class and appends it line by line
		// inside a group placed 95 pixels from the right edge.
		try {
			is = this.getClass().getResourceAsStream("BWSolmenoLogo.svg");
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			String inputLine;
			svg.append("<g transform='translate(").append(getImageWidth() - 95).append(", 2)'>");
			while ((inputLine = in.readLine()) != null) {
				svg.append(inputLine);
			}
			svg.append("</g>");
			in.close();
		} catch(IOException e) {
			// addLogo declares no checked exception, so SVGException must be unchecked; it wraps
			// the read failure and ends the conversion.
			throw new SVGException(e);
		}
		svg.append("</g>");
	}
	
    
    
	@Override
	public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws org.xml.sax.SAXException {
        logger.debug("startElement(" + uri + ", " + localName + ", " + qName + ")");
        if(qName.equals("pageObj")) {
            // width and height are required numbers; drawingWidth and drawingHeight override them
            // when present, and every value is rounded, so 399.6 becomes 400.
            double pagewidth = Double.parseDouble(attributes.getValue("width"));
            double pageheight = Double.parseDouble(attributes.getValue("height"));
            String sDrawingWidth = attributes.getValue("drawingWidth");
            String sDrawingHeight = attributes.getValue("drawingHeight");
            imageWidth = (int) Math.round(pagewidth);
            imageHeight = (int) Math.round(pageheight);
            if(sDrawingWidth != null) {
        		   imageWidth = (int) Math.round(Double.parseDouble(sDrawingWidth));
            }
            if(sDrawingHeight != null) {
        		   imageHeight = (int) Math.round(Double.parseDouble(sDrawingHeight));
            }
            // Fill mapping: absent gives white, "NaN" gives black, "0xFF8800" gives "#FF8800",
            // "nofill" gives none, and any other value is parsed as a decimal RGB int masked to 24
            // bits and zero-padded, so "255" becomes "#0000ff".
            String rawFill = attributes.getValue("fill");
            String fillC;
            if (rawFill == null) {
                fillC = "#FFFFFF";
            } else if (rawFill.equals("NaN")) {
                fillC = "#000000";
            } else if (rawFill.startsWith("0x")) {
                fillC = "#" + rawFill.substring(2);
            } else if (rawFill.equals("nofill")) {
                fillC = "none";
            } else {
                String hex = Integer.toHexString(new Color(Integer.parseInt(rawFill)).getRGB() & 0x00FFFFFF);
                while(hex.length()<6) hex = "0" + hex;
                fillC="#" + hex;
            }
            // Kept because appendSVGText reuses it as the backing fill behind line labels.
            pageColor = fillC;
            // The root is opened here, so pageObj has to precede every object; the root height
            // includes the logo strip, but the background rect below uses only imageHeight - 1.
            svg.append("<svg ")
            .append("xmlns:solmeno=\"http://www.solmeno.com\" ")
            .append("xmlns:x=\"http://ns.adobe.com/Extensibility/1.0/\" ")
            .append("xmlns:i=\"http://ns.adobe.com/AdobeIllustrator/10.0/\" ")
            .append("xmlns:graph=\"http://ns.adobe.com/Graphs/1.0/\" ")
            .append("xmlns:a=\"http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/\" ")
            .append("xmlns=\"http://www.w3.org/2000/svg\" ")
            .append("xmlns:xlink=\"http://www.w3.org/1999/xlink\" ")
            .append("width=\"").append(getImageWidth())
            .append("\" height=\"").append(getImageHeight()).append("\"").append(">");
            svg.append("<rect stroke=\"#000000\"");
            String borderSize = attributes.getValue("border");
            // Only the exact value "0" removes the border; any other value, or no attribute at
            // all, gives a stroke width of 2.
            if ("0".equals(borderSize)) {
            	svg.append(" stroke-width=\"0\"");
            } else {
            	svg.append(" stroke-width=\"2\"");
            }
            svg.append(" fill=\"").append(escapeAttribute(fillC)).append("\" x=\"0\" y=\"0\"")
               .append(" width=\"").append(imageWidth - 1).append("\"")
               .append(" height=\"").append(imageHeight - 1).append("\"")
            .append("/>");
        } else if(qName.equals("symbol")) {
            handleObjectElement(attributes);
        } else if(qName.equals("object")){
            handleObjectElement(attributes);
        } else if(qName.equals("part")) {
        	// Pending shape markup is flushed first, so the shape precedes this part's content.
        	if(readyToGeneratObjectSVG) {
                generateObjectSVG();
            }
            PartSVGBean partBean = new PartSVGBean();
            // The casts require curObj to be a SwimlaneSVGBean. A width marks a vertical lane:
            // with height 300 and poolHeight 30, the bean becomes partWidth by 270, its text is
            // offset to (currentPartX, 30), and the running X advances by the part width.
            if(attributes.getValue("width") != null) {
            	partBean.setWidth(Double.parseDouble(attributes.getValue("width")));
            	double poolHeight = Double.parseDouble(((SwimlaneSVGBean)curObj).getAttrs().getValue("poolHeight"));
            	curObj.setWidth(Double.parseDouble(attributes.getValue("width")));
            	curObj.setHeight(Double.parseDouble(((SwimlaneSVGBean)curObj).getAttrs().getValue("height")) - poolHeight);
            	curObj.setTextOffX(currentPartX);
            	curObj.setTextOffY(new Double(poolHeight).intValue());
            	currentPartX += new Double(curObj.getWidth()).intValue();
            }
            // A height marks a horizontal lane: the bean becomes (width - poolWidth) by
            // partHeight, its text is offset to (poolWidth, currentPartY), and the running Y
            // advances by the part height.
            if(attributes.getValue("height") != null) {
            	partBean.setHeight(Double.parseDouble(attributes.getValue("height")));
            	double poolWidth = Double.parseDouble(((SwimlaneSVGBean)curObj).getAttrs().getValue("poolWidth"));
            	curObj.setHeight(Double.parseDouble(attributes.getValue("height")));
            	curObj.setWidth(Double.parseDouble(((SwimlaneSVGBean)curObj).getAttrs().getValue("width")) - poolWidth);
            	curObj.setTextOffY(currentPartY);
            	curObj.setTextOffX(new Double(poolWidth).intValue());
            	currentPartY += new Double(curObj.getHeight()).intValue();
            }
            
            
            // Parts are added and currentPart is incremented together starting from -1, so
            // currentPart stays the index of this part in getParts().
            curObj.getParts().add(partBean);
            curObj.setTextVerticalPos(attributes.getValue("text-vertical-pos"));
            currentPart++;
        }
        else if(qName.equals("text")){
            handleTextElementStart(attributes);
        } else if(qName.equals("P")) {
            // Each paragraph starts with empty run buffers, an empty hyperlink list, zero line
            // width and empty font stacks.
            mappings = new HashMap<String, SVGTextMapping>();
            textLine = new StringBuffer();
            curLineText = new StringBuffer();
            curLineHyperlinks = new Vector<SVGTextHyperlink>();
            currentLineTextWidth = 0;
            curTextStart = 0;
            curObj.setTextAlign(attributes.getValue("ALIGN"));
            fontSizeVector = new Vector<Integer>();
            fontColorVector = new Vector<String>();
            fontFaceVector = new Vector<String>();
        } else if(qName.equals("FONT")) {
            // Attributes left out inherit the current size, face and color, so each pushed entry
            // records the effective font; a face replaces the current one only if isValidFontFace
            // accepts it.
            if(attributes.getValue("SIZE") != null) {
                avgFontSize = Integer.parseInt(attributes.getValue("SIZE"));
            }
            if(attributes.getValue("FACE") != null) {
                if(isValidFontFace(attributes.getValue("FACE"))) {
                    	curFace = (attributes.getValue("FACE"));
                }
            }
            if(attributes.getValue("COLOR") != null) {
                curColor = (attributes.getValue("COLOR"));
            } 
            fontSizeVector.add(avgFontSize);
            fontColorVector.add(curColor);
            fontFaceVector.add(curFace);
            fontCount++;
        } else if(qName.equals("B")) {
            // These flags are plain booleans, not counters, so a nested repeat of the same tag is
            // cleared by its first end tag.
            isBold = true;
        } else if(qName.equals("U")) {
            isUnderline = true;
        } else if(qName.equals("I")) {
            isItalic = true;
        } else if (qName.equals("A")) {
        	// The link target passes through Sanitizer before it is stored and later written into
        	// the runs.
        	curObj.setHasHyperlinks(true);
        	isHyperlink = true;
        	currentTextHyperlinkUrl = Sanitizer.sanitizeUrl(attributes.getValue("HREF"));
        	logger.debug("\nGot an anchor tag, href: " + currentTextHyperlinkUrl);
        } else if(qName.equals("style")) {
        	// The style is attached before generation, so the factory sees it when this element
        	// triggers the deferred call.
        	handleStyleElement(attributes);
        	if(readyToGeneratObjectSVG) {
                generateObjectSVG();
            }
        }
    }
	
	/**
	 * Counts the object, builds its bean, arms deferred generation with a copy of the attributes,
	 * and resets the part index and the running part offsets.
	 */
	private void handleObjectElement(Attributes attributes) {
	    objectCount++;
	    initializeObjectSVGBean(attributes);
	        readyToGeneratObjectSVG = true;
		    objectSVGBeanAttrs = new AttributesImpl(attributes);
		    currentPart = -1;
		    currentPartX = 0;
		    currentPartY = 0;
	}
	
	private void handleStyleElement(Attributes attributes) {
		SolmenoObjectStyle o;
		// Line objects get a line style and every other object a shape style; both are filled from
		// the same attributes.
		if(curObj.isLine()) {
			logger.debug("POPULATING STYLE FOR LINE");
			o = new SolmenoLineStyle();
		} else {
			o = new SolmenoShapeStyle();
		}
    	o.populate(attributes);
    	curObj.setStyle(o);
	}
	
    private void handleTextElementStart(Attributes attributes) {
        	// Flushes pending shape markup so the text group is written after the shape.
        	if(readyToGeneratObjectSVG) {
                generateObjectSVG();
            }
        	
        	// Opens an unfinished "<g " in the current part's text buffer, or in the pool text
        	// before any part; appendSVGText completes it when the text element ends.
        	if(curObj.getType().equals("SolmenoSwimlaneShape")) {
        		tallestFontVector = new Vector<Integer>();
        		if(currentPart > -1) {
        			curObj.getParts().get(currentPart).getTextSVG().append("<g ");
        		} else {
        			((SwimlaneSVGBean)curObj).getPoolTextSVG().append("<g ");
        		}
        	} else if(curObj.isValid()) {
	            tallestFontVector = new Vector<Integer>();
	            curObj.getSVG().append("<g ");
	            // _curPartText counts text blocks from 1, and appendSVGText uses it minus 1 as the
	            // index into the part dimensions.
	            if(curObj.getType().equals("SolmenoMultiPartSVGShape")) {
	            	_curPartText ++;
	            	_curPartTextVertPos = attributes.getValue("tvp");
	            } else if(curObj.isLine()) {
	            	// A missing tw sets the label width to 0, which gives the label's backing rect
	            	// zero width.
	            	String tw = attributes.getValue("tw");
	            	if(tw != null) {
	            		curObj.setTextWidth(SVGUtil.getNormalizedDoubleFromString(tw));
	            	} else {
	            		curObj.setTextWidth(0d);
	            	}
	            	String th = attributes.getValue("th");
	            	if(th != null) {
	            		curObj.setTextHeight(SVGUtil.getNormalizedDoubleFromString(th));
	            	}
	            	if(curObj.getType().equals("TheStraightLine")) {
	            		StraightLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
	            	} else if(curObj.getType().equals("SolmenoQuadraticCurveLine")) {
	            		// pos holds "x,y"; the two halves become the label centre before the curve
	            		// builder sets the group transform.
	            		String pos = attributes.getValue("pos");
	            		if(pos != null) {
	            			String[] posArr = pos.split(",");
	            			curObj.setTextCenterX(SVGUtil.getNormalizedDoubleFromString(posArr[0]));
	            			curObj.setTextCenterY(SVGUtil.getNormalizedDoubleFromString(posArr[1]));
	            		}
	            		QuadraticCurveLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
	            	} else {
	            		// Any other line type, which initializeObjectSVGBean limits to the ortho
	            		// class, uses the ortho builder.
	            		OrthoLineSVGBuilder.getInstance().buildTextGTransform(attributes, curObj);
	            	}
	            }
	        }
    }

    @Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
        if (qName.equals("symbol")) {
            // A symbol closes its group and stores its live buffer, whereas an object stores a
            // copy of its buffer.
            if(readyToGeneratObjectSVG) {
                generateObjectSVG();
            }
            if(curObj.isValid()) {
            curObj.getSVG().append("</g>");
			shapes.put(curObj.getIndex(), curObj.getSVG());
            }
        } else if(qName.equals("object")) {
            if(readyToGeneratObjectSVG) {
                generateObjectSVG();
            }
            if(curObj.isValid()) {
            	// Swimlanes skip the factory in generateObjectSVG and get their markup here, after
            	// all their parts and texts have been collected.
            	if(curObj.getType().equals("SolmenoSwimlaneShape")) {
            		getSVGFromFactory(((SwimlaneSVGBean)curObj).getAttrs());
            	}
	            curObj.getSVG().append("</g>");
	            shapes.put(curObj.getIndex(), new StringBuffer(curObj.getSVG().toString()));
            }
        } else if(qName.equals("part")) {
        } else if(qName.equals("text")){
            // The appended text completes the "<g " opened by handleTextElementStart in the same
            // buffer.
            if(curObj.getType().equals("SolmenoSwimlaneShape")) {
            	if(currentPart > -1) {
            		curObj.getParts().get(currentPart).getTextSVG().append(appendSVGText());
            	} else {
            		((SwimlaneSVGBean)curObj).getPoolTextSVG().append(appendSVGText());
            	}
            } else if(curObj.isValid()) {
                StringBuffer svgtext = appendSVGText();
                	curObj.getSVG().append(svgtext);
            }
        } else if(qName.equals("P")){
            // A line label keeps each paragraph as one unwrapped line together with its hyperlinks
            // and measured width.
            if(curObj.isLine()) {
                curObj.getLines().add(curLineText.toString());
                curObj.addHyperlinksPerLine(curLineHyperlinks);
                curObj.addTextLineWidths(currentLineTextWidth);
            } else {
                SVGTextWrapper tw = new SVGTextWrapper();
                // Shape text is wrapped to the text area minus TEXT_MAX_WIDTH_OFFSET; right,
                // rightflush or below placement removes the limit with 10000, and any narrower
                // limit is raised to the font size, so 8 becomes 12 for 12-pixel text.
                int maxWidth = (int)(curObj.getTextAreaWidth() - TEXT_MAX_WIDTH_OFFSET);
                if(curObj.getTextHorizontalPos().equals("right") || 
                		curObj.getTextHorizontalPos().equals("rightflush") || 
                		curObj.getTextVerticalPos().equals("below")) {
                    maxWidth = 10000;
                } else if(maxWidth < avgFontSize) {
                    maxWidth = avgFontSize;
                }
                tw.wrapText(textLine.toString(), maxWidth, mappings, curObj, tallestFontVector);
            }
            
        } else if(qName.equals("FONT")){
            popFont();
        } else if(qName.equals("B")) {
            isBold = false;
        } else if(qName.equals("U")) {
            isUnderline = false;
        } else if (qName.equals("I")) {
            isItalic = false;
        } else if (qName.equals("A")) {
        	// The URL is reset to an empty string so that later runs carry no link.
        	isHyperlink = false;
        	currentTextHyperlinkUrl = "";
        }
    }
    
    @Override
    protected void createLineText(char[] charArray, int start, int length) throws SAXException {
    	// A null font stack or a negative fontCount drops this text with only a warning.
    	String txt = new String(charArray).substring(start, start+length);
    	if(fontSizeVector == null) {
    		logger.warn("fontSizeVector is null");
    		return;
    	}
    	if(fontCount < 0) {
    		logger.warn("fontCount is={}", fontCount);
    		return;
    	}
    	int fontsize = fontSizeVector.get(fontCount).intValue();
        if(isHyperlink) {
        	curLineText.append("<a ");
        	curLineText.append("xlink:href='");
        	curLineText.append(escapeAttribute(currentTextHyperlinkUrl));
        	curLineText.append("' target='_new' >");
        }
        curLineText.append("<tspan ");
        curLineText.append("font-size='").append(fontsize).append("px' ");
        curLineText.append("font-family='").append(escapeAttribute(fontFaceVector.get(fontCount))).append("' ");
        curLineText.append("fill='").append(escapeAttribute(fontColorVector.get(fontCount))).append("' ");
        // Only one style code reaches the width measurement, and the later flag wins: bold plus
        // italic measures as 3.
        int fontStyle = 0;
    	if(isBold) {
        	curLineText.append("font-weight='bold' ");
        	fontStyle = 1;
        }
        if(isUnderline) {
        	curLineText.append("text-decoration='underline' ");
        	fontStyle = 2;
        }
        if(isItalic) {
        	curLineText.append("font-style='italic' ");
        	fontStyle = 3;
        }
        int linkTextWidth = computeTextWidth(txt, fontFaceVector.get(fontCount), fontStyle, fontsize);
        curLineText.append(">");
        curLineText.append(SVGUtil.escape(txt));
        curLineText.append("</tspan>");
        // The hyperlink box starts at the width of the text before this run; a 14-pixel run after
        // 30 pixels gets x 30, and the line width becomes 44.
        if(isHyperlink) {
        	curLineText.append("</a>");
        	SVGTextHyperlink hl = new SVGTextHyperlink();
        	hl.setX(currentLineTextWidth);
        	hl.setHref(currentTextHyperlinkUrl);
        	hl.setHeight(fontsize);
        	hl.setWidth(linkTextWidth);
        	curLineHyperlinks.add(hl);
        }
        currentLineTextWidth += linkTextWidth;
    }

    @Override
    protected StringBuffer appendSVGText() {
        StringBuffer tempsvg = new StringBuffer();
        if(curObj.isValid()) {
            Iterator it = tallestFontVector.iterator();
            int largestFontSize = 0;
            Object[] linesArr = curObj.getLines().toArray();
            int linecount = curObj.getLines().size();
            int textHeight = linecount * (avgFontSize + 2);
            int aTallestFontVector;
            int totalFontHeight = 0;
            // Each line adds its tallest font plus 5; for [12, 16] the total is 38 and the largest
            // is 16.
            while(it.hasNext()) {
                aTallestFontVector = ((Integer)it.next()).intValue();
                totalFontHeight += (aTallestFontVector + 5);
                if(aTallestFontVector > largestFontSize) {
                    largestFontSize = aTallestFontVector;
                }
            }
            double y = 0;
            if(curObj.isLine()) {
                // Centres a line label vertically; with height 40, one line and 12-pixel text, y =
                // 20 - 7 + 6 = 19 using integer halves.
                y = (curObj.getHeight()/2) - (textHeight/2) + (avgFontSize/2);
            }
            Vector<StringBuffer> textList = new Vector<StringBuffer>();
            int tf;
            // Line labels advance by the average font size, and shape text advances by the tallest
            // font of the next line, with 0 after the last line.
            for(int i = 0; i < linesArr.length; i++){
            	tf = 0;
            	if(curObj.isLine()) {
                    tf = avgFontSize;
                } else {
                	if(i < linesArr.length - 1) {
                		tf = tallestFontVector.get(i + 1).intValue();
                	}
                }
                StringBuffer line = new StringBuffer();
                if(curObj.isLine()) {
                    double tw = curObj.getTextWidth();
                    // This rect is filled with the page colour and centred on the label, so it
                    // hides the line behind the text.
                    line.append("<rect fill='").append(escapeAttribute(pageColor)).append("' x='").append((curObj.getWidth() / 2) - (tw / 2)).append("' y='").append(y - (avgFontSize / 2) - 2).append("' width='").append(tw).append("' height='").append(avgFontSize + 2).append("'/>");
                }
                line.append("<text ");
                // LEFT starts at x 8 when the text sits right or rightFlush and at x 2 otherwise;
                // RIGHT anchors 2 pixels inside the right edge of the part or shape; any other
                // alignment centres the text.
                if("LEFT".equals(curObj.getTextAlign())) {
                	if("right".equalsIgnoreCase(curObj.getTextHorizontalPos()) ||
                	  "rightFlush".equalsIgnoreCase(curObj.getTextHorizontalPos())) {
	                    line.append("x='8' style='text-anchor: start' ");
                	} else {
	                    line.append("x='2' style='text-anchor: start' ");
                	}
                } else if("RIGHT".equals(curObj.getTextAlign())) {
                	int offset = 2;
                	if(curObj.getType().equals("SolmenoMultiPartSVGShape")) {
	                    double partwidth = (Double)((HashMap)curObj.getPartDimensions().get(_curPartText - 1)).get("width");
	                    line.append("x='").append(partwidth - offset).append("' style='text-anchor: end' ");
                	} else {
	                    line.append("x='").append(curObj.getWidth() - offset).append("' style='text-anchor: end' ");
                	}
                } else {
                	if(curObj.getType().equals("SolmenoMultiPartSVGShape")) {
	                    double partwidth = (Double)((HashMap)curObj.getPartDimensions().get(_curPartText - 1)).get("width");
	                    line.append("x='").append(partwidth / 2).append("' style='text-anchor: middle' ");
                	} else {
	                    line.append("x='").append(curObj.getTextAreaWidth() / 2).append("' style='text-anchor: middle' ");
                	}
                }
                // A NaN or infinite y, for example from a NaN height, falls back to 0.
                if(Double.isNaN(y) || Double.isInfinite(y)) {
                	y = 0d;
                }
                if(curObj.isLine()) {
                	line.append("y='").append(y + 3).append("'>");
                } else {
                	// Subtracted from the running y on every line, so with a largest font of 16
                	// each line rises 3 more pixels than the one before it.
                	y -= largestFontSize / 5;
                    line.append("y='").append(y).append("'>");
                }
                line.append((String) linesArr[i]);
                line.append("</text>");
                textList.add(line);
                // With tf 16 the next line starts 16 + 6.4 = 22.4 pixels lower.
                y += tf + tf / 2.5;
            }
            double dx = 0;
            double dy = 0;
            // Multi-part text is placed in its own part: "top" puts it at part y + first tallest +
            // 5; otherwise it is centred, for example 50 + 50 - 19 + 16 + 2 = 99 for y 50, height
            // 100, total 38, first tallest 16 and two lines.
            if(curObj.getType().equals("SolmenoMultiPartSVGShape") && textList.size() > 0) {
                HashMap<String, Double> dims = curObj.getPartDimensions().get(_curPartText - 1);
                double party = dims.get("y");
                dy += party;
                double partheight = dims.get("height");
                if("top".equals(_curPartTextVertPos)) {
                	dy = dy + (tallestFontVector.get(0).intValue()) + 5;
                } else {
	                dy = dy + (partheight / 2) - (totalFontHeight/2) + (tallestFontVector.get(0).intValue()) + textList.size();
                }
                if(Double.isNaN(dx) || Double.isInfinite(dx)) {
                	dx = -10000;
                }
                
                // A NaN or infinite offset moves the text to -10000, outside the visible canvas.
                if(Double.isNaN(dy) || Double.isInfinite(dy)) {
                	dy = -10000;
                }
                dx = dx + curObj.getTextOffX();
                dy = dy + curObj.getTextOffY();
                
                tempsvg.append(" transform='translate(").append(dx).append(",").append(dy).append(")'");
            } else if(!curObj.isLine() && textList.size() > 0) {
            	// right places the text at half the width plus 7 and rightflush at the width minus
            	// 5, each starting 3 pixels down; below, top or centred placement then sets dy.
            	if(curObj.getTextHorizontalPos().equals("right")) {
            		dx = (curObj.getWidth() / 2) + 7;
            		dy = 3;
            	} else if(curObj.getTextHorizontalPos().equals("rightflush")) {
            		dx = (curObj.getWidth()) - 5;
            		dy = 3;
            	}
                if(curObj.getTextVerticalPos().equals("below")) {
                	dy = curObj.getHeight() + (tallestFontVector.get(0).intValue()) + 5;
                } else if(curObj.getTextVerticalPos().equals("top")) {
                	dy = (tallestFontVector.get(0).intValue()) + 5;
                } else {
                	dy = dy + (curObj.getHeight() / 2) - (totalFontHeight/2) + (tallestFontVector.get(0).intValue()) + textList.size();
                }
                
                dx = dx + curObj.getTextOffX();
                dy = dy + curObj.getTextOffY();
                if(Double.isNaN(dx) || Double.isInfinite(dx)) {
                	dx = -10000;
                }
                
                if(Double.isNaN(dy) || Double.isInfinite(dy)) {
                	dy = -10000;
                }
                // Horizontal swimlanes drop the x shift and remove the y text offset that was
                // added just above.
                if(curObj.getType().equals("SolmenoSwimlaneShape") && 
                    ((SwimlaneSVGBean)curObj).getAttrs().getValue("position").equals("horizontal")) {
	                    dx = 0;
	                    dy = dy - curObj.getTextOffY();
                }
                
                tempsvg.append(" transform='translate(").append(dx).append(",").append(dy).append(")'");
            }
            tempsvg.append(">");
            Iterator <StringBuffer> aText = textList.iterator();
            while(aText.hasNext()) {
                tempsvg.append(aText.next());
            }
            tempsvg.append("</g>");
            // Cleared so that the next text element of the same object starts with no lines.
            curObj.getLines().clear();
        }
        return tempsvg;
    }

	/**
	 * Builds curObj from the object's attributes; the parseInt of order and the position check for
	 * swimlanes need those attributes to be present.
	 */
	public void initializeObjectSVGBean(Attributes attributes) {
		logger.debug("initializeObjectSVGBean");
		String type = attributes.getValue("class");
		// A missing class gets a fixed default type name, and any class is trimmed before it is
		// compared.
		if(type == null) {
			type = "GliffyShape2";
		}
		type = type.trim();
		if(type.equals("SolmenoSwimlaneShape")) {
			curObj = new SwimlaneSVGBean();
			// The swimlane bean starts at the size of the pool header: poolWidth by height when
			// horizontal, width by poolHeight otherwise.
			if(attributes.getValue("position").equals("horizontal")) {
				curObj.setWidth(Double.parseDouble(attributes.getValue("poolWidth")));
				curObj.setHeight(Double.parseDouble(attributes.getValue("height")));
			} else {
				curObj.setWidth(Double.parseDouble(attributes.getValue("width")));
				curObj.setHeight(Double.parseDouble(attributes.getValue("poolHeight")));
			}
		} else {
			curObj = new ObjectSVGBean();
		}
		logger.debug("PRE CHECK: curObj valid:" + curObj.isValid());
        _curPartText = 0;
        curObj.setType(type);
        curObj.setIndex(Integer.parseInt(attributes.getValue("order")));
        String textVertPos = attributes.getValue("text-vertical-pos");
        String textHorizPos = attributes.getValue("text-horizontal-pos");
        int textOffX = 0;
        int textOffY = 0;
        if(!SVGUtil.isEmpty(attributes.getValue("text-off-x"))) {
        	// The offsets are truncated toward zero, so "12.9" becomes 12 and "-3.7" becomes -3.
        	textOffX = (int)Double.parseDouble(attributes.getValue("text-off-x"));
        }
        if(!SVGUtil.isEmpty(attributes.getValue("text-off-y"))) {
        	textOffY = (int)Double.parseDouble(attributes.getValue("text-off-y"));
        }
        curObj.setTextVerticalPos(textVertPos);
        curObj.setTextHorizontalPos(textHorizPos);
        curObj.setTextOffX(textOffX);
        curObj.setTextOffY(textOffY);
        if(curObj.getType().equals("SolmenoSwimlaneShape")) {
        	((SwimlaneSVGBean)curObj).setAttrs(attributes);
        } else if(curObj.getType().equals("TheStraightLine")
        		|| curObj.getType().equals("TheOrthoLine")
        		|| curObj.getType().equals("SolmenoQuadraticCurveLine")) {
        	// Only the three line class names mark the object as a line and record its path and
        	// version.
        	curObj.setIsLine(true);
        	curObj.setLinePath(attributes.getValue("path"));
        	curObj.setVersion(attributes.getValue("version"));
        }
	}
    /**
     * Swimlanes are skipped here and generated at their end tag, but the flag is cleared in both
     * cases, so each object start triggers at most one call.
     */
    private void generateObjectSVG() {
    	if(logger.isDebugEnabled()) {
    		logger.debug("generateObjectSVG");
    	}
        if(!curObj.getType().equals("SolmenoSwimlaneShape")) {
        	getSVGFromFactory(objectSVGBeanAttrs);
        }
        readyToGeneratObjectSVG = false;
    }
    
    /**
     * Replaces the five characters that are special in markup, so a'b becomes a&#39;b, which is
     * valid inside both single- and double-quoted attributes; String.valueOf turns a null value
     * into the text "null".
     */
    private static String escapeAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Passes the whole document buffer, the bean, its attributes, its index and the shared
     * definition lists, and appends the result to the object's own buffer.
     */
    private void getSVGFromFactory(Attributes attrs) {
    	if(logger.isDebugEnabled()) {
    		logger.debug("getSVGFromFactory");
    	}
        curObj.getSVG().append(svgFactory.getSVG(svg, curObj, attrs,
        		curObj.getIndex(), currentlyLoadedSymbolDefinitions, currentlyLoadedColorFilters));
    }

}
