package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.google.gson.annotations.SerializedName;

/**
 * Activation box read from its corner coordinates. Every geometry getter unboxes these Doubles, so
 * a missing coordinate throws a NullPointerException.
 */
public class ActivationDTO implements BaseShapeDTO {

    @SerializedName("starty")
    private Double startY;

    @SerializedName("startx")
    private Double startX;

    @SerializedName("stopx")
    private Double stopX;

    @SerializedName("stopy")
    private Double stopY;

    private String actor;

    private AnchoredDTO anchored;

    /**
     * Method to return the width of activation box in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getWidth() {
        return stopX - startX;
    }

    /**
     * Method to return the height of activation box in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getHeight() {
        return stopY - startY;
    }

    /**
     * Method to return x of activation box in sequenceDiagram
     *
     * @return
     */
    @Override
    public Double getX() {
        // Horizontal centre: startx 100 and stopx 110 give width 10 and x 105.
        return startX + ((getWidth()) / 2);
    }

    /**
     * Example: starty 50 and stopy 150 give height 100, so y = 50 + 50 - 16 = 84.
     */
    @Override
    public Double getY() {
        // vertical centre of the box, shifted up by 16
        return startY + (getHeight() / 2) - 16;
    }

    /**
     * Method to return the type of activation box in sequenceDiagram
     *
     * @return null
     */
    @Override
    public String getType() {
        // Activations have no type, label, id or css styles, so these getters return null.
        return null;
    }

    /**
     * Method to return the Shape type of activation box in sequenceDiagram
     *
     * @return
     */
    @Override
    public String getShape() {
        return "activation";
    }

    /**
     * Method to return the label of activation box in sequenceDiagram
     *
     * @return null
     */
    @Override
    public String getLabel() {
        return null;
    }

    /**
     * Method to return the id of activation box in sequenceDiagram
     *
     * @return null
     */
    @Override
    public String getId() {
        return null;
    }

    /**
     * Method to return getCssStyles but as activation does not have any then we will
     * need to return null in its place
     *
     * @return null
     */
    @Override
    public CssStylesUtils getCssStyles() {
        return null;
    }
}
