/*
 * Mutable per-object record that the SAX handlers fill and read: type, position, size, text lines
 * with their widths and link rectangles, multi-part dimensions, line path and style. Position and
 * size getters replace NaN or infinite values with 0 when read. Some collections are created
 * lazily: the hyperlink list and the parts list on get, and the part dimensions and line widths
 * only on add, so those two getters return null until the first add. Implementing SVGConstants
 * lets the default text positions be used unqualified.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.svg.styles.SolmenoObjectStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class ObjectSVGBean implements SVGConstants {
    /**
     * Live buffer returned by getSVG; callers append to it directly.
     */
    private StringBuffer _svg = new StringBuffer();
    private int _index = 0;
    /**
     * Text lines of the current text element, indexed the same way as the per-line widths and
     * hyperlink lists.
     */
    private Vector<String> _lines = new Vector<String>();
    private double _width = 0;
    private double _height = 0;
    private double _x = 0;
    private double _y = 0;
    private double _textCenterX = 0;
    private double _textCenterY = 0;
    private String _textAlign;
    private String _type;
    private boolean _isLine;
    private String _linePath;
    private double _totalLength = 0;
    private double _textWidth = 0;
    private double _textHeight = 0;
    private String _version;
    private Vector<Integer> textLineWidths;
    private String textVerticalPos;
    private String textHorizontalPos;
    private int textOffX;
    private int textOffY;
    /**
     * Objects start valid; ImageMapGenerator skips the text of an object marked invalid.
     */
    private boolean _isValid = true;
    private int lineCount = 0;
    /**
     * One map per part. ImageMapGenerator reads the keys width, y and height, indexing by part
     * number minus one.
     */
    private Vector<HashMap<String, Double>> _partsDimensions;
    /**
     * The outer index is the line number, and the inner vector holds that line's links.
     */
    private Vector<Vector<SVGTextHyperlink>> _hyperlinksPerLineList;
    private boolean hasHyperlinks;
    private String imageURI;
    private List<PartSVGBean> parts;

    private SolmenoObjectStyle style;

    public StringBuffer getSVG() {
        return _svg;
    }

    public String getType() {
        return _type;
    }

    public void setType(final String type) {
        this._type = type;
    }

    public String getVersion() {
        return _version;
    }

    public void setVersion(final String version) {
        this._version = version;
    }

    public String getTextAlign() {
        return _textAlign;
    }

    public void setTextAlign(final String textAlign) {
        this._textAlign = textAlign;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(final int index) {
        this._index = index;
    }

    public boolean isLine() {
        return _isLine;
    }

    public void setIsLine(final boolean isLine) {
        this._isLine = isLine;
    }

    public Vector<String> getLines() {
        return _lines;
    }

    public double getHeight() {
        // Resets the stored field, so a bad height is replaced with 0 from now on, not only in
        // this return.
        if (Double.isNaN(_height) || Double.isInfinite(_height)) {
            _height = 0;
        }
        return _height;
    }

    public void setHeight(double height) {
        // NaN is stored as 0, but infinity is kept until getHeight reads it.
        if (("" + height).equals("NaN")) {
            height = 0;
        }
        _height = height;
    }

    public double getWidth() {
        if (Double.isNaN(_width) || Double.isInfinite(_width)) {
            _width = 0;
        }
        return _width;
    }

    public void setWidth(final double width) {
        this._width = width;
    }

    public double getX() {
        if (Double.isNaN(_x) || Double.isInfinite(_x)) {
            _x = 0;
        }
        return _x;
    }

    public void setX(final double x) {
        this._x = x;
    }

    public double getY() {
        if (Double.isNaN(_y) || Double.isInfinite(_y)) {
            _y = 0;
        }
        return _y;
    }

    public void setY(final double y) {
        this._y = y;
    }

    public String getLinePath() {
        return _linePath;
    }

    public void setLinePath(final String linePath) {
        this._linePath = linePath;
    }

    public double getTotalLength() {
        return _totalLength;
    }

    public void setTotalLength(final double totalLength) {
        this._totalLength = totalLength;
    }

    public double getTextWidth() {
        return _textWidth;
    }

    public void setTextWidth(final double textWidth) {
        this._textWidth = textWidth;
    }

    public double getTextHeight() {
        return _textHeight;
    }

    public void setTextHeight(final double textHeight) {
        this._textHeight = textHeight;
    }

    public int getLineCount() {
        return lineCount;
    }

    public void setLineCount(final int lineCount) {
        this.lineCount = lineCount;
    }

    public String getTextVerticalPos() {
        if (textVerticalPos == null) {
            // A null position falls back to middle, which ImageMapGenerator treats as centered
            // text.
            return DEFAULT_TEXT_VERTICAL_POS;
        }
        return textVerticalPos;
    }

    public void setTextVerticalPos(final String textVerticalPos) {
        this.textVerticalPos = textVerticalPos;
    }

    public String getTextHorizontalPos() {
        if (textHorizontalPos == null) {
            // A null position falls back to center.
            return DEFAULT_TEXT_HORIZONTAL_POS;
        } else {
            return textHorizontalPos;
        }
    }

    public void setTextHorizontalPos(final String textHorizontalPos) {
        this.textHorizontalPos = textHorizontalPos;
    }

    public int getTextOffX() {
        return textOffX;
    }

    public void setTextOffX(final int textOffX) {
        this.textOffX = textOffX;
    }

    public int getTextOffY() {
        return textOffY;
    }

    public void setTextOffY(final int textOffY) {
        this.textOffY = textOffY;
    }

    public boolean isValid() {
        return _isValid;
    }

    public void setIsValid(final boolean isValid) {
        this._isValid = isValid;
    }

    /**
     * Null until addPartDimension runs, so callers may index it only for objects whose parts were
     * added.
     */
    public Vector<HashMap<String, Double>> getPartDimensions() {
        return _partsDimensions;
    }

    public void addPartDimension(final HashMap<String, Double> map) {
        if (_partsDimensions == null) {
            _partsDimensions = new Vector<HashMap<String, Double>>();
        }
        _partsDimensions.add(map);
    }

    /**
     * Created on first get as well as on add, so this never returns null.
     */
    public Vector<Vector<SVGTextHyperlink>> getHyperlinksPerLineList() {
        if (_hyperlinksPerLineList == null) {
            _hyperlinksPerLineList = new Vector<Vector<SVGTextHyperlink>>();
        }
        return _hyperlinksPerLineList;
    }

    public void addHyperlinksPerLine(final Vector<SVGTextHyperlink> hyperlinks) {
        if (_hyperlinksPerLineList == null) {
            _hyperlinksPerLineList = new Vector<Vector<SVGTextHyperlink>>();
        }
        _hyperlinksPerLineList.add(hyperlinks);
    }

    /**
     * Set by the handler at the first anchor in the object's text; it is only a flag, and the link
     * lists hold the data.
     */
    public boolean hasHyperlinks() {
        return hasHyperlinks;
    }

    public void setHasHyperlinks(boolean b) {
        hasHyperlinks = b;
    }

    /**
     * Null until the first addTextLineWidths.
     */
    public Vector<Integer> getTextLineWidths() {
        return textLineWidths;
    }

    public void addTextLineWidths(final Integer i) {
        if (textLineWidths == null) {
            textLineWidths = new Vector<Integer>();
        }
        textLineWidths.add(i);
    }

    public double getTextCenterX() {
        return _textCenterX;
    }

    public void setTextCenterX(double textCenterX) {
        this._textCenterX = textCenterX;
    }

    public double getTextCenterY() {
        return _textCenterY;
    }

    public void setTextCenterY(double textCenterY) {
        this._textCenterY = textCenterY;
    }

    public String getImageURI() {
        return imageURI;
    }

    public void setImageURI(final String _imageURI) {
        imageURI = _imageURI;
    }

    /**
     * Created on first get; setParts may still store null, which the next get replaces with an
     * empty list.
     */
    public List<PartSVGBean> getParts() {
        if (parts == null) {
            parts = new ArrayList<PartSVGBean>();
        }
        return parts;
    }

    public void setParts(final List<PartSVGBean> parts) {
        this.parts = parts;
    }

    /**
     * The text area is the full object width.
     */
    public double getTextAreaWidth() {
        return getWidth();
    }

    public void setStyle(final SolmenoObjectStyle style) {
        this.style = style;
    }

    public SolmenoObjectStyle getStyle() {
        return style;
    }
}
