/*
 * JAXB mapping of a pageObj element. Attributes hold page and drawing size, fill, grid, guides,
 * page breaks, print settings and a high-resolution image value. A styles element and an objects
 * wrapper hold shapes and symbols. Most optional integers are boxed so an unset value stays null
 * and is left out of the XML. Their getters then report 0 instead.
 */
package com.solmeno.transform.gxml.document.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="pageObj")
@XmlAccessorType(XmlAccessType.FIELD)
public class Page {

    @XmlAttribute
    protected Integer border;

    /**
     * Stored in XML as stg, with 1 meaning on. setSnapToGrid(false) sets null so the attribute is
     * dropped. Any other value read from XML counts as off: stg="2" makes getSnapToGrid return
     * false.
     */
    @XmlAttribute(name="stg")
    protected Integer snapToGrid;

    @XmlAttribute
    protected Integer drawingHeight;

    @XmlAttribute
    protected Integer drawingWidth;

    @XmlAttribute(name="fill")
    protected String fillColor;

    @XmlAttribute(name="gr")
    protected Integer grid;

    @XmlAttribute
    protected Integer guides;

    /**
     * Height and width are primitives, so they are always written and read as 0 when absent.
     */
    @XmlAttribute
    protected int height;

    @XmlAttribute
    protected Boolean istt;

    @XmlAttribute(name="pb")
    protected Integer pageBreaks;

    @XmlAttribute(name="print_grid")
    protected Integer printGrid;

    @XmlAttribute(name="print_layout")
    protected Integer printLayout;

    @XmlAttribute(name="print_paper")
    protected String printPaper;

    @XmlAttribute(name="print_scale")
    protected Integer printScale;

    @XmlAttribute
    protected int width;

    @XmlAttribute
    protected Integer highResImage;

    @XmlElement
    protected Styles styles;

    @XmlElementWrapper(name="objects")
    @XmlAnyElement
    @XmlElementRefs({
    	@XmlElementRef( type=Shape.class),
    	@XmlElementRef( type=Symbol.class)    	
    })
    protected List<Object> objects = new ArrayList<Object>();
	
    /**
     * Null becomes 0 here, so callers cannot tell an absent border from border="0".
     */
    public int getBorder() {
        return (border != null ? border : 0);
    }

    public void setBorder(int border) {
        this.border = border;
    }

    /**
     * Unlike border, this returns null when the attribute is absent, although the setter only
     * takes an int.
     */
    public Integer getDrawingHeight() {
        return drawingHeight;
    }

    public void setDrawingHeight(int drawingHeight) {
        this.drawingHeight = drawingHeight;
    }

    public Integer getDrawingWidth() {
        return drawingWidth;
    }

    public void setDrawingWidth(int drawingWidth) {
        this.drawingWidth = drawingWidth;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public int getGrid() {
        return (grid != null ? grid : 0);
    }

    public void setGrid(int grid) {
        this.grid = grid;
    }

    public int getGuides() {
        return (guides != null ? guides : 0);
    }

    public void setGuides(int guides) {
        this.guides = guides;
    }

    public boolean getSnapToGrid() {
        return (snapToGrid != null && snapToGrid == 1);
    }

    public void setSnapToGrid(boolean snapToGrid) {
        if (snapToGrid) this.snapToGrid = 1;
        else this.snapToGrid = null;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * An unset istt reads as false. Once the setter is called, the value is never null, so it is
     * always written.
     */
    public boolean isIstt() {
        return (istt != null ? istt : false);
    }

    public void setIstt(boolean istt) {
        this.istt = istt;
    }

    public int getPageBreaks() {
        return (pageBreaks != null ? pageBreaks : 0);
    }

    public void setPageBreaks(int pageBreaks) {
        this.pageBreaks = pageBreaks;
    }

    public int getPrintGrid() {
        return (printGrid != null ? printGrid : 0);
    }

    public void setPrintGrid(int printGrid) {
        this.printGrid = printGrid;
    }

    public int getPrintLayout() {
        return (printLayout != null ? printLayout : 0);
    }

    public void setPrintLayout(int printLayout) {
        this.printLayout = printLayout;
    }

    public String getPrintPaper() {
        return printPaper;
    }

    public void setPrintPaper(String printPaper) {
        this.printPaper = printPaper;
    }

    public int getPrintScale() {
        return (printScale != null ? printScale : 0);
    }

    public void setPrintScale(int printScale) {
        this.printScale = printScale;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * The first read stores a new empty Styles. After any getStyles call, the page marshals a
     * styles element even if none was read.
     */
    public Styles getStyles() {

        if (styles == null) styles = new Styles();

        return styles;
    }

    public void setStyles(Styles styles) {
        this.styles = styles;
    }

    public List<Object> getObjects() {
        return objects;
    }

    public void setObjects(List<Object> objects) {
        this.objects = objects;
    }

    /**
     * highResImage is the one optional attribute whose getter and setter both keep null, so
     * passing null clears it.
     */
    public Integer getHighResImage() {
        return highResImage;
    }

    public void setHighResImage(Integer highResImage) {
        this.highResImage = highResImage;
    }
}
