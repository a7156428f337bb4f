/*
 * Binds one XML object element to a Java object through JAXB field access. It holds a flat set of
 * attributes named for shape, line, image and pool properties, plus nested text, link,
 * connection-line, style and part children. Because the annotations sit on fields, unmarshalling
 * and marshalling read and write the fields directly, so the checks in setters and getters only
 * run when other code calls them. Many numeric-looking values are kept as strings. Several getters
 * turn missing, literal "null" or malformed text into defaults such as 0, 1, "nofill" or "0x0",
 * and the id and library id getters fall back between related attributes.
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
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="object")
@XmlAccessorType(XmlAccessType.FIELD)
public class Shape implements com.solmeno.transform.gxml.document.v2.Object {

    /**
     * The XML attribute "class" is mapped to className because class is a reserved word in Java.
     */
    @XmlAttribute(name = "class")
    protected String className;

    @XmlAttribute
    protected Boolean allowQuickConnect;

    /**
     * Height and width are kept as raw strings. setHeight and setWidth check them, but values that
     * arrive through unmarshalling skip that check.
     */
    @XmlAttribute(name = "height")
    protected String height;

    @XmlAttribute(name = "width")
    protected String width;

    /**
     * x, y and order are primitives, so an element without these attributes yields 0 for them.
     */
    @XmlAttribute
    protected double x;

    @XmlAttribute
    protected double y;

    @XmlAttribute
    protected Boolean disableText;

    /**
     * "libraryid" here and "libraryId" below are separate attributes because XML names are
     * case-sensitive. getLibraryId prefers this one and falls back to lineLibraryId.
     */
    @XmlAttribute(name = "libraryid")
    protected String libraryId;

    @XmlAttribute(name = "linec")
    protected String lineColor;

    @XmlAttribute(name = "linew")
    protected String lineWidth;

    @XmlAttribute
    protected int order;

    @XmlAttribute(name = "parts")
    protected String partsAttribute;

    @XmlAttribute(name = "sublibraryid")
    protected String subLibraryId;

    @XmlAttribute
    protected String data;

    @XmlAttribute(name = "connPtPattern")
    protected String connectionPointPattern;

    @XmlAttribute(name = "dshad")
    protected Boolean dropShadow;

    @XmlAttribute(name = "dsx")
    protected Double dropShadowOffsetX;

    @XmlAttribute(name = "ds2x")
    protected Integer dropShadowOffsetX2;

    @XmlAttribute(name = "dsy")
    protected Double dropShadowOffsetY;

    @XmlAttribute(name = "ds2y")
    protected Integer dropShadowOffsetY2;

    @XmlAttribute
    protected String filename;

    @XmlAttribute(name = "fill")
    protected String fillColor;

    /**
     * Stored as text rather than Boolean, so any attribute value is accepted on input, and
     * isLockAspectRatio decides how to read it.
     */
    @XmlAttribute(name = "fixed-aspect")
    protected String lockAspectRatio;

    @XmlAttribute(name = "gradon")
    protected Boolean gradient;

    @XmlAttribute
    protected Boolean lock;

    /**
     * Kept as text that may hold the literal word "null", which getRotation treats as no rotation.
     */
    @XmlAttribute(name = "rot")
    protected String rotation;

    /**
     * shapeId and lineId both feed getId, with shapeId taking priority.
     */
    @XmlAttribute(name = "shp_id")
    protected String shapeId;

    @XmlAttribute(name = "svg_id")
    protected String svgId;

    @XmlAttribute
    protected String embeddedResourceId;

    @XmlAttribute(name = "symbol_id")
    protected String symbolId;

    /**
     * The text offsets are strings so that input such as "null" survives binding; their getters
     * convert to Double.
     */
    @XmlAttribute(name = "text-off-x")
    protected String textOffsetX;

    @XmlAttribute(name = "text-off-y")
    protected String textOffsetY;

    @XmlAttribute(name = "text-horizontal-pos")
    protected String textHorizontalPosition;

    @XmlAttribute(name = "text-vertical-pos")
    protected String textVerticalPosition;

    @XmlAttribute(name = "margin-left")
    protected Double marginLeft;

    @XmlAttribute(name = "margin-right")
    protected Double marginRight;

    @XmlAttribute(name = "margin-top")
    protected Double marginTop;

    @XmlAttribute(name = "margin-bottom")
    protected Double marginBottom;

    @XmlAttribute(name = "groupref")
    protected String groupId;

    @XmlAttribute(name = "libraryId")
    protected String lineLibraryId;

    @XmlAttribute(name = "ln_id")
    protected String lineId;

    @XmlAttribute(name = "alg")
    protected String algorithm;

    @XmlAttribute
    protected Integer beginStyle;

    @XmlAttribute(name = "buff")
    protected String buffer;

    @XmlAttribute
    protected Integer cornerRadius;

    @XmlAttribute
    protected Integer endStyle;

    @XmlAttribute(name = "linep")
    protected Integer linePattern;

    @XmlAttribute(name = "numSegs")
    protected Integer numberOfSegments;

    @XmlAttribute
    protected String path;

    @XmlAttribute
    protected Boolean roundedCorners;

    /**
     * Held as text; getVersion turns it into an int and falls back to 1.
     */
    @XmlAttribute
    protected String version;

    @XmlAttribute(name = "arrowEndRot")
    protected Double endArrowRotation;

    @XmlAttribute(name = "arrowStartRot")
    protected Double beginArrowRotation;

    @XmlAttribute(name = "lineEP")
    protected String lineEndPoint;

    @XmlAttribute(name = "lineSP")
    protected String lineStartPoint;

    @XmlAttribute(name = "imgid")
    protected String imageId;

    @XmlAttribute(name = "src")
    protected String imageUrl;

    @XmlAttribute(name = "ceoid")
    protected String ceoId;

    /**
     * laneCount is a string here but is exposed as an Integer by its getter.
     */
    @XmlAttribute
    protected String laneCount;

    @XmlAttribute
    protected Double poolWidth;

    @XmlAttribute
    protected Double poolHeight;

    @XmlAttribute
    protected Integer state;

    @XmlAttribute(name = "position")
    protected String orientation;

    /**
     * Bound to a child element named "style" (the field name), mapped by the Style class.
     */
    @XmlElement
    protected Style style;

    /**
     * Each repeated text child is appended to this list directly, with no wrapper element.
     */
    @XmlElement(name="text")
    protected List<Text> textChildren;

    @XmlElement(name="link")
    protected List<Link> links;

    @XmlElement(name="connlines")
    protected LineConnections lineConnections;

    /**
     * Part children sit inside a wrapper element named after the field, "parts", which is distinct
     * from the "parts" attribute held in partsAttribute. The element-ref binding matches each
     * child through Part's own element mapping.
     */
    @XmlElementWrapper
    @XmlAnyElement
    @XmlElementRef(type = Part.class)
    protected List<Part> parts;

    /**
     * The text and link lists start empty, so callers can add to them on a new shape without a
     * null check. parts starts null and lineConnections is set to null explicitly, so callers must
     * check both.
     */
    public Shape() {
        textChildren = new ArrayList<Text>();
        links = new ArrayList<Link>();
        lineConnections = null;
    }

    @Override
    public String getHeight() {
        return height;
    }

    /**
     * Stores the text only if it parses to a finite number, and keeps it as given, so "42.5" and
     * "1e2" are stored unchanged. "NaN", "Infinity" and "abc" all store "100.0".
     */
    @Override
    public void setHeight(String height) {
        try {
            Double d = Double.parseDouble(height);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                height = "100.0";
            }
            this.height = height;

        } catch (NumberFormatException ex) {
            this.height = "100.0";
        }
    }

    @Override
    public String getWidth() {
        return width;
    }

    /**
     * Same check as setHeight, but the fallback is "100" with no decimal part, so "NaN" or "abc"
     * stores "100".
     */
    @Override
    public void setWidth(String width) {
        try {
            Double d = Double.parseDouble(width);
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                width = "100";
            }
            this.width = width;

        } catch (NumberFormatException ex) {
            this.width = "100";
        }
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * A null field or the literal text "null" counts as no rotation and yields 0. Any other text
     * is parsed, so "90" returns 90.0.
     */
    @Override
    public double getRotation() {
        if (rotation == null || rotation.equals("null")) {
            return 0;
        }
        return Double.parseDouble(rotation);
    }

    /**
     * Stores the text unchecked. The double overload below goes through Double.toString, so 45
     * becomes "45.0".
     */
    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    @Override
    public void setRotation(double rotation) {
        this.rotation = Double.toString(rotation);
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public void setX(double x) {
        this.x = x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public void setY(double y) {
        this.y = y;
    }

    /**
     * Returns the shape id if present, otherwise the line id, otherwise "0". setId writes only
     * shapeId, so on an element that had only ln_id="L1", calling setId("S1") changes getId from
     * "L1" to "S1" while lineId still holds "L1".
     */
    @Override
    public String getId() {
        if(shapeId != null) {
            return shapeId;
        } else if(lineId != null) {
            return lineId;
        } else {
            return "0";
        }
    }

    @Override
    public void setId(String id) {
        this.shapeId = id;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String getConnectionPointPattern() {
        return connectionPointPattern;
    }

    @Override
    public void setConnectionPointPattern(String connectionPointPattern) {
        this.connectionPointPattern = connectionPointPattern;
    }

    /**
     * Returns null when the attribute was absent. The setter takes a primitive, so once it is set
     * through the setter it can no longer go back to null.
     */
    public Boolean isDropShadow() {
        return dropShadow;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    public Double getDropShadowOffsetX() {
        return dropShadowOffsetX;
    }

    public void setDropShadowOffsetX(Double dropShadowOffsetX) {
        this.dropShadowOffsetX = dropShadowOffsetX;
    }

    public Double getDropShadowOffsetY() {
        return dropShadowOffsetY;
    }

    public void setDropShadowOffsetY(Double dropShadowOffsetY) {
        this.dropShadowOffsetY = dropShadowOffsetY;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * Both null and "NaN" are reported as "nofill". The setter converts "NaN" on the way in but
     * keeps null, so the field can still be null while this getter says "nofill".
     */
    public String getFillColor() {
        if (this.fillColor == null || this.fillColor.equals("NaN")) {
            return "nofill";
        }

        return this.fillColor;
    }

    public void setFillColor(String fillColor) {
        if(fillColor != null && fillColor.equals("NaN")){
            fillColor = "nofill";
        }

        this.fillColor = fillColor;
    }

    /**
     * Compares the stored text case-insensitively, so "TRUE" or "True" read as true. A null value
     * or any other text, such as "yes" or "1", reads as false.
     */
    public boolean isLockAspectRatio() {
        if(lockAspectRatio != null) {
            return lockAspectRatio.toLowerCase().equals("true");
        }
        return false;
    }

    /**
     * Writes "true" or "false" from the Boolean, or clears the attribute when it is given null.
     */
    public void setLockAspectRatio(Boolean lockAspectRatio) {
        if(lockAspectRatio != null) {
            this.lockAspectRatio = String.valueOf(lockAspectRatio);
        } else {
            this.lockAspectRatio = null;
        }
    }

    public Boolean isGradient() {
        return gradient;
    }

    public void setGradient(boolean gradient) {
        this.gradient = gradient;
    }

    /**
     * An element carrying only libraryId="L" (capital I) still reports "L" here, because the
     * lower-case attribute is null.
     */
    public String getLibraryId() {
        if (this.libraryId != null) {
            return libraryId;
        }
        return lineLibraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    /**
     * "NaN" and "null" both read as "0x0". A missing attribute still returns null.
     */
    public String getLineColor() {
        if(lineColor != null && (lineColor.equals("NaN") || lineColor.equals("null"))) {
            return "0x0";
        }
        return lineColor;
    }

    public void setLineColor(String lineColor) {
        this.lineColor = lineColor;
    }

    /**
     * Parsed through tryParseInt on each call: "2" gives 2, while "1.5", "abc" or a missing value
     * give 0. The setter stores the decimal text, so setLineWidth(3) stores "3".
     */
    public int getLineWidth() {
        return tryParseInt(lineWidth);
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = String.valueOf(lineWidth);
    }

    /**
     * A missing attribute reads as false, so the returned Boolean is never null even though the
     * field can be.
     */
    public Boolean isLock() {
        if(lock != null) {
            return lock;
        }
        return false;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public String getPartsAttribute() {
        return partsAttribute;
    }

    public void setPartsAttribute(String partsAttribute) {
        this.partsAttribute = partsAttribute;
    }

    public String getSvgId() {
        return svgId;
    }

    public void setSvgId(String svgId) {
        this.svgId = svgId;
    }

    public String getSubLibraryId() {
        return subLibraryId;
    }

    public void setSubLibraryId(String subLibraryId) {
        this.subLibraryId = subLibraryId;
    }

    public String getSymbolId() {
        return symbolId;
    }

    public void setSymbolId(String symbolId) {
        this.symbolId = symbolId;
    }

    /**
     * A null field or the literal "null" yields 0.0, and other text is parsed. Two setter
     * overloads follow: the double one stores Double.toString output, and the String one stores
     * the text as given.
     */
    public Double getTextOffsetX() {
        return textOffsetX != null && !textOffsetX.equals("null")? Double.parseDouble(textOffsetX) : 0;
    }

    public void setTextOffsetX(double textOffsetX) {
        this.textOffsetX = Double.toString(textOffsetX);
    }

    public void setTextOffsetX(String setTextOffsetX) {
        this.textOffsetX = setTextOffsetX;
    }

    /**
     * Same rules as getTextOffsetX: a null field or "null" yields 0.0, and "-3" yields -3.0.
     */
    public Double getTextOffsetY() {
        return textOffsetY != null && !textOffsetY.equals("null")? Double.parseDouble(textOffsetY) : 0;
    }

    public void setTextOffsetY(double textOffsetY) {
        this.textOffsetY = Double.toString(textOffsetY);
    }

    public void setTextOffsetY(String textOffsetY) {
        this.textOffsetY = textOffsetY;
    }

    public String getTextHorizontalPosition() {
        return textHorizontalPosition;
    }

    public void setTextHorizontalPosition(String textHorizontalPosition) {
        this.textHorizontalPosition = textHorizontalPosition;
    }


    public String getTextVerticalPosition() {
        return textVerticalPosition;
    }

    public void setTextVerticalPosition(String textVerticalPosition) {
        this.textVerticalPosition = textVerticalPosition;
    }

    public Double getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(Double marginLeft) {
        this.marginLeft = marginLeft;
    }

    public Double getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(Double marginRight) {
        this.marginRight = marginRight;
    }

    public Double getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(Double marginTop) {
        this.marginTop = marginTop;
    }

    public Double getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(Double marginBottom) {
        this.marginBottom = marginBottom;
    }

    public List<Text> getTextChildren() {
        return textChildren;
    }

    public void setTextChildren(List<Text> textChildren) {
        this.textChildren = textChildren;
    }

    @Override
    public List<Link> getLinks() {
        return links;
    }

    @Override
    public void setLinks(List<Link> links) {
        this.links = links;
    }

    @Override
    public LineConnections getLineConnections() {
        return lineConnections;
    }

    @Override
    public void setLineConnections(LineConnections lineConnections) {
        this.lineConnections = lineConnections;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public Integer getBeginStyle() {
        return beginStyle;
    }

    public void setBeginStyle(int beginStyle) {
        this.beginStyle = beginStyle;
    }

    /**
     * The buffer is returned exactly as stored. The setter below maps the literal "null" to "0".
     */
    public String getBuffer() {
        return buffer;
    }

    public void setBuffer(String buffer) {
        // Turns the literal text "null" into "0" before storing; any other text is kept unchanged.
        if (buffer.equals("null")) {
            buffer = "0";
        }
        this.buffer = buffer;
    }

    public Integer getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(Integer cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public Integer getEndStyle() {
        return endStyle;
    }

    public void setEndStyle(int endStyle) {
        this.endStyle = endStyle;
    }

    public Integer getLinePattern() {
        return linePattern;
    }

    public void setLinePattern(int linePattern) {
        this.linePattern = linePattern;
    }

    public Integer getNumberOfSegments() {
        return numberOfSegments;
    }

    public void setNumberOfSegments(int numberOfSegments) {
        this.numberOfSegments = numberOfSegments;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Boolean isRoundedCorners() {
        return roundedCorners;
    }

    public void setRoundedCorners(Boolean roundedCorners) {
        this.roundedCorners = roundedCorners;
    }

    /**
     * A missing or non-integer version reads as 1, so "2" gives 2 while "2.0" or "v2" give 1.
     */
    public int getVersion() {
        if (version == null) {
            return 1;
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException n) {
            return 1;
        }
    }

    public void setVersion(int version) {
        this.version = String.valueOf(version);
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * A missing value or the literal "null" returns null rather than a number, and "17" returns
     * 17.
     */
    public Integer getImageId() {
        if(imageId != null && !imageId.equals("null")){
            return Integer.parseInt(imageId);
        }
        return null;
    }

    public void setImageId(int imageId) {
        this.imageId = String.valueOf(imageId);
    }

    public String getCeoId() {
        return ceoId;
    }

    public void setCeoId(String ceoId) {
        this.ceoId = ceoId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Parses the stored text on each call, so a value written by setLaneCount(3) comes back as 3.
     */
    public Integer getLaneCount() {
        return Integer.parseInt(laneCount);
    }

    public void setLaneCount(int laneCount) {
        this.laneCount = String.valueOf(laneCount);
    }

    public Double getPoolWidth() {
        return poolWidth;
    }

    public void setPoolWidth(double poolWidth) {
        this.poolWidth = poolWidth;
    }

    public Double getPoolHeight() {
        return poolHeight;
    }

    public void setPoolHeight(double poolHeight) {
        this.poolHeight = poolHeight;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    /**
     * Returns the live list, not a copy, and it is null on a newly constructed shape until binding
     * or setParts fills it.
     */
    public List<Part> getParts() {
        return parts;
    }

    public void setParts(List<Part> parts) {
        this.parts = parts;
    }

    public Integer getState() {
        return state;
    }



    public void setState(Integer state) {
        this.state = state;
    }

    public Double getEndArrowRotation() {
        return endArrowRotation;
    }

    public void setEndArrowRotation(Double endArrowRotation) {
        this.endArrowRotation = endArrowRotation;
    }

    public Double getBeginArrowRotation() {
        return beginArrowRotation;
    }

    public void setBeginArrowRotation(Double beginArrowRotation) {
        this.beginArrowRotation = beginArrowRotation;
    }

    public String getLineEndPoint() {
        return lineEndPoint;
    }

    public void setLineEndPoint(String lineEndPoint) {
        this.lineEndPoint = lineEndPoint;
    }

    public String getLineStartPoint() {
        return lineStartPoint;
    }

    public void setLineStartPoint(String lineStartPoint) {
        this.lineStartPoint = lineStartPoint;
    }

    @Override
    public String getGroupId() {
        return this.groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Boolean getAllowQuickConnect() {
        return allowQuickConnect;
    }

    public void setAllowQuickConnect(Boolean allowQuickConnect) {
        this.allowQuickConnect = allowQuickConnect;
    }

    public String getEmbeddedResourceId() {
        return embeddedResourceId;
    }

    public void setEmbeddedResourceId(String embeddedResourceId) {
        this.embeddedResourceId = embeddedResourceId;
    }

    /**
     * A missing attribute reads as false.
     */
    public boolean getDisableText() {
        return disableText != null ? disableText : false;
    }

    public void setDisableText(boolean disableText) {
        this.disableText = disableText;
    }

    public Integer getDropShadowOffsetX2() {
        return dropShadowOffsetX2;
    }

    public void setDropShadowOffsetX2(Integer dropShadowOffsetX2) {
        this.dropShadowOffsetX2 = dropShadowOffsetX2;
    }

    public Integer getDropShadowOffsetY2() {
        return dropShadowOffsetY2;
    }

    public void setDropShadowOffsetY2(Integer dropShadowOffsetY2) {
        this.dropShadowOffsetY2 = dropShadowOffsetY2;
    }

    /**
     * Returns 0 instead of throwing for text that is not an int, including null, because
     * Integer.parseInt reports null as a NumberFormatException. For example, "12" gives 12 and
     * "12.0" gives 0.
     */
    public static int tryParseInt(String numString){
        try {
            return Integer.parseInt(numString);
        } catch (NumberFormatException e){
            return 0;
        }
    }
    /**
     * Returns 0.0 for text that Double.parseDouble rejects with a NumberFormatException, so "2.5"
     * gives 2.5 and "abc" gives 0.0.
     */
    public static Double tryParseDouble(String numString){
        try {
            return Double.parseDouble(numString);
        } catch (NumberFormatException e){
            return 0.0;
        }
    }
}
