package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.google.gson.annotations.SerializedName;
import lombok.Data;

/**
 * this class represents an actor shape in sequence mermaid syntax
 */
@Data
public class ActorDTO implements BaseShapeDTO, BaseTextDTO {

    private String name;
    private String description;
    private Boolean wrap = false;
    private LinkDTO links;
    private PropertyDTO properties;
    @SerializedName("actorCnt")
    private Integer actorCount;

    private RectangleDataDTO rectData;
    private String type;
    private String nextActor;
    private String prevActor;
    private Double margin;
    private Double width;
    private Double x;
    @SerializedName("starty")
    private Double startY;

    @SerializedName("stopy")
    private Double stopY;

    @SerializedName("height")
    private Double heightOfShape;

    private BoxDTO box;
    /**
     * Fixed width used for the "actor" type in place of the width read from the JSON.
     */
    private static final double DEFAULT_ACTOR_WIDTH = 36;

    /**
     * Method to return the width of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getWidth() {
        // Throws a NullPointerException when type is null.
        return getType().equals("actor") ? DEFAULT_ACTOR_WIDTH : this.width;
    }

    /**
     * Method to return the height of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getHeight() {
        // Participants add the height of their rectangle. Other types add the JSON "height"
        // instead. Example: starty 0, stopy 400 and a rectangle height 65 give 465.
        return "participant".equals(getType()) ?
                this.stopY - this.startY + this.rectData.getHeight()
                : this.stopY - this.startY + getHeightOfShape();
    }

    /**
     * Method to return x of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getX() {
        // Uses the width field rather than getWidth(), so an "actor" is centred on its JSON width,
        // not on 36. Example: x 50 and width 150 give 125.
        return x + (this.width / 2);
    }

    /**
     * Method to return y of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getY() {
        // Vertical centre: starty 0 and height 465 give 232.5.
        return this.startY + (getHeight() / 2);
    }

    /**
     * Method to return the type of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getType() {
        return type;
    }

    /**
     * Method to return the Shape type of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getShape() {
        return type;
    }

    /**
     * Method to return the label of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getLabel() {
        return description;
    }

    /**
     * Method to return the id of shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getId() {
        return name;
    }

    /**
     * Method to return the css styles of the shape, taken from its rectangle data;
     * the actor type has none, so null is returned for it
     *
     * @return
     */
    @Override
    public CssStylesUtils getCssStyles() {
        // A null type throws here. Every type other than "actor" needs rectData to be set.
        if(getType().equals("actor")) {
            return null;
        }
        CssStylesUtils cssStylesUtils = new CssStylesUtils();
        cssStylesUtils.setShapeColor(rectData.getFill());
        cssStylesUtils.setEdgeStrokeColor(rectData.getStroke());
        return cssStylesUtils;
    }

    /**
     * Method to return the label type oj shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getLabelType() {
        return null;
    }

    /**
     * Method to return the labelStyle oj shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Object getLabelStyle() {
        return null;
    }

    /**
     * Method to return the style oj shape in sequenceDiagram
     *
     * @return
     */
    @Override
    public Object getStyle() {
        return null;
    }
}
