/*
 * A node in a drawing's tree. It carries position, size, rotation and flags as XML attributes,
 * with optional constraints, a graphic, link regions and nested child nodes, and it is mapped by
 * JAXB field access and by Jackson. The graphic is stored inside a GeometryType holder built from
 * the geometry and its class's simple name, and getGraphic unwraps it again. The order field holds
 * either an Integer or the string "auto": setOrder writes "auto" for null, and getOrder turns
 * "auto" back into null.
 */
package com.solmeno.transform.gon.document.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Node")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Node {

    @XmlAttribute
    private double x;

    @XmlAttribute
    private double y;

    @XmlAttribute
    private double rotation;

    @XmlAttribute
    private String id;

    @XmlAttribute
    private double width;

    @XmlAttribute
    private double height;

    @XmlAttribute
    private String uid;

    /**
     * Typed as Object because it holds either an Integer or the string "auto"; read it only
     * through getOrder, which rejects any other value.
     */
    @XmlAttribute
    private Object order;

    @XmlAttribute
    private boolean lockAspectRatio;

    @XmlAttribute
    private boolean lockShape;

    @XmlElement(nillable = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Constraints constraints;

    @XmlElement(nillable = true)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private GeometryType graphic;

    /**
     * Has no default list, so getLinkMap returns null until a list is set; Jackson leaves it out
     * of the output while it is null.
     */
    @XmlElement
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<LinkRegion> linkMap;

    /**
     * Starts as an empty list and has no setter, so callers add child nodes to the list that
     * getChildren returns.
     */
    @XmlElement
    private List<Node> children = new ArrayList<>();

    @XmlAttribute
    private boolean hidden;

    @XmlAttribute
    private String layerId;

    @XmlAttribute
    private boolean flipHorizontal;

    @XmlAttribute
    private boolean flipVertical;

    public String getLayerId() {
        return layerId;
    }

    public void setLayerId(String layerId) {
        this.layerId = layerId;
    }

    public boolean getFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public boolean getFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Stores the decimal text of the number, so 42 becomes "42"; a null Integer throws
     * NullPointerException from toString.
     */
    public void setId(Integer id) {
        this.id = id.toString();
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Returns the wrapped geometry, or null when no graphic has been set.
     */
    public Geometry getGraphic() {
        return graphic != null ? graphic.getGeometry() : null;
    }

    /**
     * Wraps the geometry with its concrete class's simple name, so a PopupNote is stored with
     * "PopupNote"; passing null clears the graphic.
     */
    public void setGraphic(Geometry graphic) {
        this.graphic = graphic == null ? null : new GeometryType(graphic.getClass().getSimpleName(), graphic);
    }

    public List<Node> getChildren() {
        return children;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * A null field or "auto" gives null, and an Integer is returned as it is; any other string,
     * even "3", throws rather than being parsed, as does any other type such as a Double.
     */
    public Integer getOrder() {
        if (this.order != null) {
            if (this.order instanceof String) {
                if (this.order.equals("auto")) {
                    return null;
                } else {
                    throw new RuntimeException("Unknown order value. Must be an integer, null, or 'auto'. Got the string value of '" + this.order + "'.");
                }
            } else if (this.order instanceof Integer) {
                return (Integer) this.order;
            } else {
                throw new RuntimeException("Unknown type for order. Got " + this.order.getClass().getSimpleName());
            }
        } else {
            return null;
        }
    }

    /**
     * Null is stored as "auto" rather than null, so the attribute carries an explicit value;
     * getOrder still reads it back as null.
     */
    public void setOrder(Integer order) {
        if (order == null) {
            this.order = "auto";
        } else {
            this.order = order;
        }
    }

    public boolean isLockAspectRatio() {
        return lockAspectRatio;
    }

    public void setLockAspectRatio(boolean lockAspectRatio) {
        this.lockAspectRatio = lockAspectRatio;
    }

    public boolean isLockShape() {
        return lockShape;
    }

    public void setLockShape(boolean lockShape) {
        this.lockShape = lockShape;
    }

    public Constraints getConstraints() {
        return constraints;
    }

    public void setConstraints(Constraints constraints) {
        this.constraints = constraints;
    }

    public List<LinkRegion> getLinkMap() {
        return linkMap;
    }

    public void setLinkMap(List<LinkRegion> linkRegionMap) {
        this.linkMap = linkRegionMap;
    }
}
