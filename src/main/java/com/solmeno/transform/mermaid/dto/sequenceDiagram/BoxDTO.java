/*
 * Models a sequence-diagram box read through Gson, whose startx, starty, stopx and stopy keys fill
 * the corner fields, and exposes it as a shape with text. Width, height and centre coordinates
 * come from those corners, not from the stored x, y, width and height fields, and the box name is
 * the label. Styles combine the fill as shape colour, the stroke as edge colour and a text size
 * shared among the label's lines.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.TextNodeUtil;
import com.google.gson.annotations.SerializedName;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class BoxDTO implements BaseShapeDTO, BaseTextDTO {

    private String name;
    private boolean wrap;
    private String fill;
    /**
     * Initialized to an empty list rather than null.
     */
    private List<String> actorKeys = new ArrayList<>();
    private Double margin;
    private Double textMaxHeight;
    private Double x;
    private Double y;
    private Double width;
    private Double height;
    @SerializedName("startx")
    private Double startX;
    @SerializedName("starty")
    private Double startY;
    @SerializedName("stopx")
    private Double stopX;
    @SerializedName("stopy")
    private Double stopY;
    private String stroke;

    @Override
    public Double getWidth() {
        return stopX - startX;
    }
    @Override
    public Double getHeight() {
        return stopY - startY;
    }
    @Override
    public Double getX() {
        // The centre point: with startX 10 and stopX 50 the width is 40, so x is 30.
        return startX + (getWidth() / 2);
    }
    @Override
    public Double getY() {
        return startY + (getHeight() / 2);
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getShape() {
        return "box";
    }

    @Override
    public String getId() {
        return null;
    }


    @Override
    public CssStylesUtils getCssStyles() {
        CssStylesUtils cssStylesUtils = new CssStylesUtils();

        cssStylesUtils.setShapeColor(fill);

        cssStylesUtils.setEdgeStrokeColor(stroke);

        // The maximum text height is divided by the number of label lines using integer division,
        // so 30.0 over three lines gives a size of 10. A missing or non-positive maximum sets no
        // text size.
        if (textMaxHeight != null && textMaxHeight > 0) {
            int length = TextNodeUtil.splitText(getLabel()).length;
            cssStylesUtils.setTextSize(String.valueOf((length > 0) ? textMaxHeight.intValue() / length : textMaxHeight.intValue()));
        }

        return cssStylesUtils;
    }

    @Override
    public String getLabel() {
        return name;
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
