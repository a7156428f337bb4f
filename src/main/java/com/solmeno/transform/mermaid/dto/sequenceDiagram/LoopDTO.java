/*
 * Models a sequence-diagram fragment with corner coordinates, a title, its sections and section
 * titles, and an order. Width, height and centre are computed from the start and stop corners. The
 * shape name comes from looking up the type in MermaidConstants.FragmentType, and styles are
 * produced only for the highlight fragment shape.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.MermaidConstants;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
public class LoopDTO implements BaseShapeDTO, BaseTextDTO {
    private Double startx;
    private Double starty;
    private Double stopx;
    private Double stopy;
    private String title;
    private Boolean wrap = false;
    private Double width;
    private List<SectionDTO> sections = new ArrayList<>();
    private List<SectionTitleDTO> sectionTitles = new ArrayList<>();
    private String type;
    private Double height;
    private String fill;
    private int order;

    @Override
    public Double getHeight() {
        return stopy - starty;
    }

    @Override
    public Double getX() {
        return startx + (getWidth() / 2);
    }

    /**
     * The centre: starty 0 and stopy 80 give a height of 80, so y is 40.
     */
    @Override
    public Double getY() {
        return starty + (getHeight() / 2);
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Double getWidth() {
        return stopx - startx;
    }

    @Override
    public String getShape() {
        // A type with no matching FragmentType gives a null shape.
        MermaidConstants.FragmentType fragmentType = MermaidConstants.FragmentType.getFragemtTypeByMermaidType(type);
        return (fragmentType != null) ? fragmentType.getShapeName() : null;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public CssStylesUtils getCssStyles() {
        // Every fragment other than a highlight returns null styles. A highlight takes its fill as
        // the shape colour, with a fill of exactly "rgb" replaced by black, and an edge stroke
        // width of 0.
        if (MermaidConstants.FragmentType.HIGHLIGHT.getShapeName().equals(getShape())) {
            CssStylesUtils cssStyles = new CssStylesUtils();
            cssStyles.setShapeColor(fill.equals("rgb") ? "#000000" : fill);
            cssStyles.setEdgeStrokeWidth("0");
            return cssStyles;
        }
        return null;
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
