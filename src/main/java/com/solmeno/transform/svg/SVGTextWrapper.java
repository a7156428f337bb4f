package com.solmeno.transform.svg;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps styled text into SVG tspan lines that fit within a maximum width.
 */
public class SVGTextWrapper {

	static Logger logger = LoggerFactory.getLogger(SVGTextWrapper.class);

	private static String escapeAttribute(String value) {
		return StringUtils.replaceEach(value,
				new String[] {"&", "<", ">", "'", "\""},
				new String[] {"&#038;", "&lt;", "&gt;", "&#039;", "&quot;"});
	}
	
	public void wrapText(String text, int maxWidth, Map<String,SVGTextMapping> styleMappings, ObjectSVGBean curObj, Vector<Integer> tallestFontVector) {
		int origTextLength = text.length();
		Vector<String> flines = curObj.getLines();
		StringBuffer tsvg = new StringBuffer();
		int curTextWidth = 0;
		int appliedTextWidth = 0;
		int tallestFont = 0;
		SVGTextMapping curMap = null;
		int curFontStyles = 0;
		JLabel jLabel = new JLabel();
		int lastSpaceIndex = -1;
		StringBuffer lastSpan = null;
		int l = text.length();
		int i = 0;
		int mapIndex = 0;
		boolean complete = false;
		boolean applyLastSpan = false;
		int cntr = 0;
		int loopCounter = 0;
		int openTSpanCount = 0;
		int closedTSpanCount = 0;
		int tspanSI = -1;
		int lastFont = 11; // Default to make sure we have font if empty text.
		boolean hasHyperlink = false; // temp to check if there is hyperlink
		SVGTextHyperlink curHLink = null;
		int addHyperlinkIndex = 0;
		Vector<SVGTextHyperlink> hyperlinks = new Vector<SVGTextHyperlink>();
		boolean hasNoSpaceOnCut = false;

		while (!complete) {
			int advanceIndex = 0;
			
			if(loopCounter == 1 && text.length() == origTextLength && hasNoSpaceOnCut){
				StringBuffer newLine = new StringBuffer();
				tsvg.append(lastSpan);
				tsvg.append(text).append("</tspan>");
				newLine.append(tsvg);
				curObj.addTextLineWidths(curTextWidth);
				flines.add(newLine.toString());
				tallestFontVector.add(tallestFont);
				break;
			}
			hasNoSpaceOnCut = false;
			loopCounter++;
			String unmangled = null;
			int c_width_buff = 0;
			if(text.length() > 0){
				char c;
				if (text.charAt(i) == '&'){
					int index = text.indexOf(';', i);
					String stuffToParse = text.substring(i + 3, index);
					int decCode = Integer.parseInt(stuffToParse, 16);
					char[] charsArray = Character.toChars(decCode);
					if (stuffToParse.length() > 2) unmangled = stuffToParse;
					if (stuffToParse.length() > 3) c_width_buff = 4;
					c = charsArray[0];
					advanceIndex = 3 + stuffToParse.length();
				}else c = text.charAt(i);
	
				
				// First store these in case they are the last in the line
				if(c == ' '){
					lastSpaceIndex = i;
					tspanSI = tsvg.length();
				}
	
				// Start a new tspan if it's a newly mapped value
				if(styleMappings.get(String.valueOf(mapIndex)) != null){
					curMap = styleMappings.get(String.valueOf(mapIndex));
	
					if(tsvg.length() > 0 && openTSpanCount > closedTSpanCount) {
						tsvg.append("</tspan>");
						if(hasHyperlink) {
							hyperlinks.add(curHLink);
							tsvg.append("</a>");
							hasHyperlink = false;
						}
						closedTSpanCount++;
					}
					
					// Create the new span.
					lastSpan = new StringBuffer();
					applyLastSpan = true;
					lastSpan.append("<tspan xml:space='preserve' ");
					lastSpan.append("font-size='").append(curMap.getSize()).append("' ");
					lastSpan.append("font-family='").append(escapeAttribute(curMap.getFamily())).append("' ");
					lastSpan.append("fill='").append(escapeAttribute(curMap.getColor())).append("' ");
					lastFont = curMap.getSize();
					if(curMap.getSize() > tallestFont) tallestFont = curMap.getSize();
					curFontStyles = 0;
					for(int j=0;j<curMap.getStyles().size();j++){
						String style = curMap.getStyles().get(j);
						if(style.equals("1")) {
							lastSpan.append("font-weight='bold' ");
							curFontStyles += Integer.parseInt(style);
						}
						if(style.equals("2")) lastSpan.append("text-decoration='underline' ");
						if(style.equals("3")) {
							lastSpan.append("font-style='italic' ");
							curFontStyles += Integer.parseInt(style);
						}
						if(style.equals("4")) {
							hasHyperlink = true;
							curFontStyles += Integer.parseInt(style);
						}
					}
					lastSpan.append(">");
					
					if(hasHyperlink){
						curHLink = new SVGTextHyperlink();
						curHLink.setHref(curMap.getHyperlink());
						curHLink.setStartPos(mapIndex);
						curHLink.setX(curTextWidth);
						curHLink.setHeight(curMap.getSize());
						addHyperlinkIndex = mapIndex;
						
						StringBuffer anchorHead = new StringBuffer();
						anchorHead.append("<a xlink:href='");
						anchorHead.append(escapeAttribute(curMap.getHyperlink()));
						anchorHead.append("' target='_new'>");
						
						lastSpan = anchorHead.append(lastSpan);
					}
				}
				
				FontMetrics fm = jLabel.getFontMetrics(new Font(curMap.getFamily(),curFontStyles,curMap.getSize())); 
				// Increase the current size by the width of the added character
				int charWidth = fm.charWidth(c);
				curTextWidth += (charWidth + c_width_buff);
				if(hasHyperlink) curHLink.setWidth(curHLink.getWidth() + charWidth);
				// if the character is space then note the current position of that space
				if(c == ' ') appliedTextWidth = curTextWidth - (charWidth*2);
	
				// Are we over limit?
				int cdiff = 0;
				if(curTextWidth > maxWidth){
					
					// Back up the last space (if we have one somewhere in the text before the cut point)
					if (lastSpaceIndex > 0 && lastSpaceIndex < i){
						// The mapIndex counts characters while the text positions count
						// six-character entities, so the shift is adjusted accordingly.
						cdiff = (i/6) - (lastSpaceIndex/6);
						i = lastSpaceIndex;
						cntr -= cdiff;
						lastSpaceIndex = -1; // Need to reset this so that we dont have a loop problem.
					}else{
						// There isnt a space in line so we have to break the word
						appliedTextWidth = curTextWidth - charWidth;
						hasNoSpaceOnCut = true;
					}
					
					// If we are in the middle of a space then strip it (now break out)
					text = text.substring(i+6);
					
					// We have mapped characters that come across with the word
					if(cdiff > 0 && openTSpanCount > closedTSpanCount) {
						logger.debug("About to call delete (" + openTSpanCount + ">" + closedTSpanCount + ") for '" + tspanSI + "' with '" + tsvg + "'");
						tsvg = tsvg.delete(tspanSI, tsvg.length());
					}
					
					// Close svg text line
					if(openTSpanCount > closedTSpanCount) {
						tsvg.append("</tspan>");
						// Test if there is hyperlink in loop.
						if(hasHyperlink){
							// Keeps a hyperlink that is split between lines.
							hyperlinks.add(curHLink);
							// If hyperlink starts in a mapIndex that has been used to break line, no need to close hyperlink.
							if( (mapIndex - cdiff) < addHyperlinkIndex) {
								addHyperlinkIndex = 0;
							} else {
								tsvg.append("</a>");
							}
							// This line has been closed so set hyperlink to false.
							hasHyperlink = false;
						}
						if(tsvg.lastIndexOf("<a xlink:href") > tsvg.lastIndexOf("</a>")) tsvg.append("</a>");
						closedTSpanCount++;
					}
					StringBuffer newLine = new StringBuffer();
					newLine.append(tsvg);
					if (openTSpanCount > closedTSpanCount) {
						// Test if there is hyperlink in loop.
						if(hasHyperlink){
							hyperlinks.add(curHLink);
							hasHyperlink = false;
						}
						newLine.append("</tspan>");
						if(newLine.lastIndexOf("<a xlink:href") > newLine.lastIndexOf("</a>")) newLine.append("</a>");
						closedTSpanCount++;
					}
					flines.add(newLine.toString());
					
					curObj.addTextLineWidths(appliedTextWidth);
					tallestFontVector.add(tallestFont);
					tallestFont = 0;
	
					// Setup the next bucket
					tsvg = new StringBuffer();
					curTextWidth = 0;
					i = 0;
					mapIndex -= cdiff;
					// Remove hyperlinks which are added to a line but new lines has started.
					for (int hi=hyperlinks.size()-1; hi>=0; hi--) {
						SVGTextHyperlink check = hyperlinks.get(hi);
						if(check.getStartPos() >= mapIndex){
							hyperlinks.remove(hi);
						}
					}
					curObj.addHyperlinksPerLine(hyperlinks);
					hyperlinks = new Vector<SVGTextHyperlink>();
	
					// If there is no mapping for the new pos, then set the current map for new pos.
					if(styleMappings.get(String.valueOf(mapIndex)) == null){
						styleMappings.put(String.valueOf(mapIndex), curMap);
					}
				} else {
					// if we were flagged to apply the last span
					if (applyLastSpan) {
						tsvg.append(lastSpan);
						openTSpanCount++;
						applyLastSpan = false;
					}
					
					if(unmangled != null) tsvg.append("&#x").append(unmangled).append(";");
					else tsvg.append(SVGUtil.escape(Character.toString(c)));

					if(c == ' ') tspanSI = tsvg.length() - 1;
					cntr++;
					i = i + 1 + advanceIndex;
					mapIndex++;
					if(i >= text.length()) cntr = l;
				}
				if (cntr == l) { // end reached
				    complete = true;
				    StringBuffer newLine = new StringBuffer();
					newLine.append(tsvg.toString());
					openTSpanCount++;
					if(openTSpanCount > closedTSpanCount) {
						newLine.append("</tspan>");
						// Test if there is hyperlink in loop.
						if(hasHyperlink){
							hyperlinks.add(curHLink);
							newLine.append("</a>");
							hasHyperlink = false;
						}
						closedTSpanCount++;
					}
										
					if(openTSpanCount > closedTSpanCount) closedTSpanCount++;
					curObj.addHyperlinksPerLine(hyperlinks);
					
					hyperlinks = new Vector<SVGTextHyperlink>();
					curObj.addTextLineWidths(curTextWidth);
					flines.add(newLine.toString());
					tallestFontVector.add(tallestFont);
					tallestFont = 0;
				}else if(cntr == 5000){
					logger.error("ERROR: We are most likely in an endless loop.");
				}
			} else {
				// it is an empty line so we take the last font and use that.
				tallestFont = lastFont; 
				curObj.addHyperlinksPerLine(hyperlinks);
				flines.add("<tspan/>");
				if(tallestFontVector != null) tallestFontVector.add(tallestFont);
				curObj.addTextLineWidths(0);
				break;
			}
		}
	}

}
