/*
 * Maps a symbol element to and from XML through JAXB field access, so unmarshalling and
 * marshalling read and write the fields directly, and the accessors shape values only for calling
 * code. Wrapper-typed attributes stay null when absent and are then left out on output. Several
 * getters turn that null into a default: rotation 0.0, allowRotation true, editTextOnInit and lock
 * false. The height and width setters replace unusable input with "100.0", and the group reference
 * stores the string "null" as its no-group marker. Text children, line connections and links start
 * as new instances, so their getters never return null unless a setter passes one in.
 */
package com.solmeno.transform.gxml.document.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "symbol")
@XmlAccessorType(XmlAccessType.FIELD)
public class Symbol implements com.solmeno.transform.gxml.document.v2.Object {

  /**
   * Left null when the attribute is absent; isAllowRotation then reports true rather than false.
   */
  @XmlAttribute(name = "allowrotation")
  protected Boolean allowRotation;
  @XmlAttribute
  // misspelled attribute, mapped separately from 'allowrotation' above
  protected Boolean allowRoatation;
  @XmlAttribute
  protected String showConnectionControls;
  @XmlAttribute
  protected String showLineInputTextOnQuickConnect;
  @XmlAttribute
  protected String connectionPointPattern;
  @XmlAttribute
  protected Boolean editTextOnInit;
  @XmlAttribute
  protected String fillColor;
  @XmlAttribute(name = "groupref")
  protected String groupId;
  @XmlAttribute
  protected String height;
  @XmlAttribute
  protected String width;
  @XmlAttribute
  protected String libraryId;
  @XmlAttribute
  protected String lineColor;
  @XmlAttribute
  protected Boolean lock;
  @XmlAttribute
  protected Boolean lockPosition;
  /**
   * Primitive attributes such as this one, order, x and y are always written on output, with false
   * or 0 when never set.
   */
  @XmlAttribute
  protected boolean lockAspectRatio;
  @XmlAttribute
  protected Integer minimumHeight;
  @XmlAttribute
  protected Integer minimumWidth;
  @XmlAttribute
  protected int order;
  @XmlAttribute
  protected Double rotation;
  /**
   * Exposed through getId and setId but read and written as the shapeId attribute.
   */
  @XmlAttribute(name = "shapeId")
  protected String id;
  @XmlAttribute
  protected String skinId;
  @XmlAttribute
  protected String symbolId;
  @XmlAttribute
  protected Integer thumbnailHeight;
  @XmlAttribute
  protected Integer thumbnailWidth;
  @XmlAttribute
  protected double x;
  @XmlAttribute
  protected double y;
  /**
   * Each text element nested in the symbol becomes one entry here, in document order; addText
   * appends to this same list.
   */
  @XmlElement(name = "text")
  protected List<Text> textChildren = new ArrayList<Text>();
  @XmlElement(name = "connlines")
  protected LineConnections lineConnections = new LineConnections();
  @XmlElement(name = "link")
  protected List<Link> links = new ArrayList<Link>();

  @Override
  public String getHeight() {
    return height;
  }

  @Override
  public void setHeight(String height) {
    // fall back to 100.0 when the value is not a finite number
    try {
      // Parsing only validates the input: a finite value such as "42" is stored as given, not as
      // "42.0", so the saved string keeps the caller's formatting.
      Double h = Double.parseDouble(height);
      // Strings such as "NaN" or "Infinity" parse without error, so they need this separate check
      // to reach the same fallback as unparseable text.
      if (Double.isNaN(h) || Double.isInfinite(h)) height = "100.0";
      this.height = height;
    } catch (NumberFormatException ex) {
      // Reached for text that is not a number, e.g. "abc" stores "100.0".
      this.height = "100.0";
    }

  }

  @Override
  public String getWidth() {
    return width;
  }

  @Override
  public void setWidth(String width) {
    // fall back to 100.0 when the value is not a finite number
    try {
      Double h = Double.parseDouble(width);
      // Same rule as setHeight: "Infinity" or "NaN" become "100.0", while a value such as "250" is
      // kept as written.
      if (Double.isNaN(h) || Double.isInfinite(h)) width = "100.0";
      this.width = width;
    } catch (NumberFormatException ex) {
      this.width = "100.0";
    }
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

  @Override
  public int getOrder() {
    return order;
  }

  @Override
  public void setOrder(int order) {
    this.order = order;
  }

  @Override
  public double getRotation() {
    // A symbol read without a rotation attribute has a null field here and reports 0.0 instead.
    if (rotation != null) {
      return rotation;
    }
    return 0.0;
  }

  @Override
  public void setRotation(double rotation) {
    this.rotation = rotation;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  /**
   * Defaults to true when unset, unlike isEditTextOnInit and isLock, which default to false.
   */
  public boolean isAllowRotation() {
    if (allowRotation != null) {
      return allowRotation;
    }
    return true;
  }

  public void setAllowRotation(boolean allowRotation) {
    this.allowRotation = allowRotation;
  }

  @Override
  public String getConnectionPointPattern() {
    return connectionPointPattern;
  }

  @Override
  public void setConnectionPointPattern(String connectionPointPattern) {
    this.connectionPointPattern = connectionPointPattern;
  }

  public boolean isEditTextOnInit() {
    if (editTextOnInit != null) {
      return editTextOnInit;
    }
    return false;
  }

  public void setEditTextOnInit(boolean editTextOnInit) {
    this.editTextOnInit = editTextOnInit;
  }

  public String getFillColor() {
    return fillColor;
  }

  public void setFillColor(String fillColor) {
    this.fillColor = fillColor;
  }

  @Override
  public String getGroupId() {
    // Both a missing attribute and the stored "null" marker read back as null, so callers see one
    // no-group value.
    if (groupId != null && !groupId.equals("null")) {
      return groupId;
    }
    return null;
  }

  @Override
  public void setGroupId(String groupId) {
    // Storing the literal "null" keeps the field non-null, so after this call the groupref
    // attribute is written as "null" rather than omitted.
    if (groupId == null) {
      this.groupId = "null";
    } else {
      this.groupId = groupId;
    }
  }

  public String getLibraryId() {
    return libraryId;
  }

  public void setLibraryId(String libraryId) {
    this.libraryId = libraryId;
  }

  public String getLineColor() {
    return lineColor;
  }

  public void setLineColor(String lineColor) {
    this.lineColor = lineColor;
  }

  public boolean isLock() {
    if (lock != null) {
      return lock;
    }
    return false;
  }

  public void setLock(boolean lock) {
    this.lock = lock;
  }

  public boolean isLockAspectRatio() {
    return lockAspectRatio;
  }

  public void setLockAspectRatio(boolean lockAspectRatio) {
    this.lockAspectRatio = lockAspectRatio;
  }

  /**
   * Returns null when the attribute was absent; the int setter can replace a value but cannot
   * clear it back to null.
   */
  public Integer getMinimumHeight() {
    return minimumHeight;
  }

  public void setMinimumHeight(int minimumHeight) {
    this.minimumHeight = minimumHeight;
  }

  public Integer getMinimumWidth() {
    return minimumWidth;
  }

  public void setMinimumWidth(int minimumWidth) {
    this.minimumWidth = minimumWidth;
  }

  public String getSkinId() {
    return skinId;
  }

  public void setSkinId(String skinId) {
    this.skinId = skinId;
  }

  public String getSymbolId() {
    return symbolId;
  }

  public void setSymbolId(String symbolId) {
    this.symbolId = symbolId;
  }

  public Integer getThumbnailHeight() {
    return thumbnailHeight;
  }

  public void setThumbnailHeight(int thumbnailHeight) {
    this.thumbnailHeight = thumbnailHeight;
  }

  public Integer getThumbnailWidth() {
    return thumbnailWidth;
  }

  public void setThumbnailWidth(int thumbnailWidth) {
    this.thumbnailWidth = thumbnailWidth;
  }

  /**
   * Returns the live list, so changes a caller makes to it appear in the marshalled output.
   */
  public List<Text> getTextChildren() {
    return textChildren;
  }

  public void setTextChildren(List<Text> textChildren) {
    this.textChildren = textChildren;
  }

  public void addText(Text text) {
    textChildren.add(text);
  }

  @Override
  public LineConnections getLineConnections() {
    return lineConnections;
  }

  @Override
  public void setLineConnections(LineConnections lineConnections) {
    this.lineConnections = lineConnections;
  }

  public String getShowConnectionControls() {
    return showConnectionControls;
  }

  public void setShowConnectionControls(String showConnectionControls) {
    this.showConnectionControls = showConnectionControls;
  }

  public String getShowLineInputTextOnQuickConnect() {
    return showLineInputTextOnQuickConnect;
  }

  public void setShowLineInputTextOnQuickConnect(String showLineInputTextOnQuickConnect) {
    this.showLineInputTextOnQuickConnect = showLineInputTextOnQuickConnect;
  }

  @Override
  public List<Link> getLinks() {
    return links;
  }

  @Override
  public void setLinks(List<Link> links) {
    this.links = links;
  }

}
