/*
 * Adapts a layout node, whose data sits in a nested NodeValueDTO, to the shape and text interfaces
 * by forwarding each getter to that value. value starts as an empty NodeValueDTO, so the getters
 * have an object to delegate to even when none has been set. Style strings from three lists are
 * merged into one CssStylesUtils, or null when all three lists are empty.
 */
package com.solmeno.transform.mermaid.dto.graphLib;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
public class MermaidNodeDTO implements BaseShapeDTO, BaseTextDTO {
    private String v;
    private NodeValueDTO value = new NodeValueDTO();

    @Override
    public Double getWidth() {
        return value.getWidth();
    }

    @Override
    public Double getHeight() {
        return value.getHeight();
    }

    @Override
    public Double getX() {
        return value.getX();
    }

    @Override
    public Double getY() {
        return value.getY();
    }

    @Override
    public String getType() {
        return value.getType();
    }

    @Override
    public String getShape() {
        return value.getShape();
    }

    @Override
    public String getId() {
        return value.getId();
    }

    @Override
    public CssStylesUtils getCssStyles() {
        // Returns null instead of an empty styles object when there are no style strings. For
        // styles ["fill:red"] and two empty lists, one string is passed to the utility along with
        // this node.
        List<String> combinedStyles = getCssData(value);
        if (combinedStyles.isEmpty()) {
            return null;
        }
        CssStylesUtils cssStylesUtils = new CssStylesUtils();
        cssStylesUtils.populateCssStylesFromListOfStrings(combinedStyles, this);
        return cssStylesUtils;
    }

    private List<String> getCssData(NodeValueDTO value) {
        List<String> result = new ArrayList<>();
        // Merges in a fixed order: styles, then compiled styles, then CSS styles. Each list must
        // be non-null, because addAll rejects a null argument.
        result.addAll(value.getStyles());
        result.addAll(value.getCssCompiledStyles());
        result.addAll(value.getCssStyles());
        return result;
    }

    @Override
    public String getLabel() {
        // Use the 'label' field if present, otherwise fall back to 'labelText'
        return value.getLabel() != null ? value.getLabel() : value.getLabelText();
    }

    @Override
    public String getLabelType() {
        // No label type is available for this node
        return null;
    }

    @Override
    public Object getLabelStyle() {
        return value.getLabelStyle();
    }

    @Override
    public Object getStyle() {
        return value.getStyle();
    }
}
