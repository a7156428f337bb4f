/*
 * Holds a sequence-diagram note read from JSON as two corners. Width and height are derived from
 * the corners, and getX/getY return the centre, so with startX 10 and stopX 110 the width is 100
 * and x is 60. It is drawn as the "note" shape with a fixed yellow fill.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.google.gson.annotations.SerializedName;
import lombok.Data;

@Data
public class NoteDTO implements BaseShapeDTO, BaseTextDTO {
    /**
     * The getters for width and height compute from the corners, so values stored here are never
     * returned.
     */
    private Double width;
    private Double height;
    @SerializedName("startx")
    private Double startX;
    @SerializedName("stopx")
    private Double stopX;
    @SerializedName("starty")
    private Double startY;
    @SerializedName("stopy")
    private Double stopY;
    private String message;
    private String type;
    private String placement;

    @Override
    public Double getX() {
        return this.startX + this.getWidth() / 2;
    }

    @Override
    public Double getY() {
        return this.startY + this.getHeight() / 2;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public Double getWidth() {
        return this.stopX - this.startX;
    }

    @Override
    public Double getHeight() {
        return this.stopY - this.startY;
    }

    @Override
    public String getShape() {
        // Only type "2" yields "note"; any other string, or null, gives no shape.
        return this.getType() != null ? this.getType().equals("2") ? "note" : null : null;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public CssStylesUtils getCssStyles() {
        CssStylesUtils cssStyles = new CssStylesUtils();
        cssStyles.setShapeColor("#FFF5AD");
        return cssStyles;
    }

    @Override
    public String getLabel() {
        return this.message;
    }

    @Override
    public String getLabelType() {
        return null;
    }

    @Override
    public Object getLabelStyle() {
        return null;
    }

    @Override
    public Object getStyle() {
        return null;
    }
}
