/*
 * Holds one style run of text: a font family, size and color, a list of style codes, an optional
 * hyperlink, and the start and end positions it covers. SVGTextWrapper looks runs up by a position
 * key and reads these fields to build each tspan's attributes, using the codes "1", "3" and "4"
 * when measuring line widths.
 */
package com.solmeno.transform.svg;

import java.util.ArrayList;
import java.util.List;

public class SVGTextMapping {
	private String family;
	/**
	 * Starts empty rather than null, so addStyle works right after construction.
	 */
	private List<String> styles = new ArrayList<>();
	private int size;
	private String color;
	private int startPos;
	private int endPos;	
	private String hyperlink;
	
	/**
	 * Styles and hyperlink are not set here; add them afterwards.
	 */
	public SVGTextMapping(String family,int size,String color,int startPos,int endPos){
		this.family = family;
		this.size = size;
		this.color = color;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	public String getColor() {
		return color;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}	
	
	/**
	 * Returns the live list, so a caller's changes alter this mapping.
	 */
	public List<String> getStyles() {
		return styles;
	}

	public void setStyles(List<String> styles) {
		this.styles = styles;
	}
	
	public void addStyle(String style) {
		this.styles.add(style);
	}

	public String getHyperlink() {
        return hyperlink;
    }

    public void setHyperlink(String s) {
        this.hyperlink = s;
    }
    
    /**
     * Color and hyperlink are left out of this dump.
     */
    public String prettyPrint(){
		StringBuffer sb = new StringBuffer();
		sb.append("\n\n--------  MAPPING  ---------");
		sb.append("\n       family: " + family);
		sb.append("\n       size: " + size);
		sb.append("\n       startPos: " + startPos);
		sb.append("\n       endPos: " + endPos);
		for(int i=0;i<styles.size();i++){
			sb.append("\n       style: " + styles.get(i));
		}			
		sb.append("\n--------  END MAPPING  ---------\n\n");
		
		return sb.toString();
	}
}
