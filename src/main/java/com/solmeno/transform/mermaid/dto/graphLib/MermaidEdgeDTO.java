/*
 * Lets line and text renderers read a graphlib edge record: each interface getter forwards to the
 * EdgeValueDTO in value, which starts as a fresh object. Start and end labels each pick one side's
 * text, and the styles view merges style, labelStyle and compiled CSS into one list. Width and
 * height come from the layout's label box when present, or else an estimate from the label text.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.solmeno.transform.mermaid.dto.BaseLineDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.solmeno.transform.mermaid.utils.MermaidConstants;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * A graphlib edge {v, w, name, value}; the line and text views delegate to value.
 */
@Data
public class MermaidEdgeDTO implements BaseLineDTO, BaseTextDTO {
    private String v;
    private String w;
    private String name;
    private EdgeValueDTO value = new EdgeValueDTO();

    @Override
    public String getType() {
        return value.getType();
    }

    @Override
    public String getStart() {
        return value.getStart();
    }

    @Override
    public String getEnd() {
        return value.getEnd();
    }

    @Override
    public String getLabel() {
        return value.getLabel();
    }

    @Override
    public String getPattern() {
        return value.getPattern();
    }

    /**
     * The value's own list, so callers edit the edge's points in place.
     */
    @Override
    public List<MermaidPointDTO> getPoints() {
        return value.getPoints();
    }

    @Override
    public String getStartLabel() {
        // The right-hand start label wins, and the left one is used only when the right is null.
        return value.getStartLabelRight() != null ? value.getStartLabelRight() : value.getStartLabelLeft();
    }

    @Override
    public String getEndLabel() {
        // The end label prefers the left side, the reverse of the start label.
        return value.getEndLabelLeft() != null ? value.getEndLabelLeft() : value.getEndLabelRight();
    }

    /**
     * Returns null, not an empty styles object, when no style strings are present.
     */
    @Override
    public CssStylesUtils getCssStyles() {
        // Order is style, then labelStyle, then compiled styles. Example: style
        // "fill:red;stroke:blue" and compiled ["color:x"] give ["fill:red", "stroke:blue",
        // "color:x"].
        List<String> combinedStyles = new ArrayList<>();
        addStyles(combinedStyles, value.getStyle());
        addStyles(combinedStyles, value.getLabelStyle());
        if (value.getCssCompiledStyles() != null) {
            combinedStyles.addAll(value.getCssCompiledStyles());
        }
        if (combinedStyles.isEmpty()) {
            return null;
        }
        CssStylesUtils cssStylesUtils = new CssStylesUtils();
        cssStylesUtils.populateCssStylesFromListOfStrings(combinedStyles, this);
        return cssStylesUtils;
    }

    private static void addStyles(List<String> result, Object styles) {
        // A list adds each non-null element's toString unsplit, a string is split on semicolons,
        // and any other type, including null, adds nothing.
        if (styles instanceof List) {
            for (Object style : (List<?>) styles) {
                if (style != null) {
                    result.add(style.toString());
                }
            }
        } else if (styles instanceof String) {
            // Only blank pieces are dropped, and kept pieces keep their spaces. Example: " a:b;
            // ;c:d" gives [" a:b", "c:d"].
            for (String style : ((String) styles).split(";")) {
                if (!style.trim().isEmpty()) {
                    result.add(style);
                }
            }
        }
    }

    @Override
    public String getLabelType() {
        return value.getLabelType();
    }

    @Override
    public Object getLabelStyle() {
        return value.getLabelStyle();
    }

    @Override
    public Object getStyle() {
        return value.getStyle();
    }

    /**
     * Falls back to an estimate from the label when dagre gave no label box.
     */
    @Override
    public Double getWidth() {
        if (value.getWidth() != null) {
            return value.getWidth();
        }
        // A null label gives a null width rather than 0. Example: label "abc" gives 3 times
        // CHARACTER_LENGTH_IN_PIXEL.
        return getLabel() == null ? null : getLabel().length() * MermaidConstants.CHARACTER_LENGTH_IN_PIXEL;
    }

    @Override
    public Double getHeight() {
        if (value.getHeight() != null) {
            return value.getHeight();
        }
        // Without a label box, any label counts as one text line high.
        return getLabel() == null ? null : MermaidConstants.TEXT_LINE_HEIGHT;
    }
}
