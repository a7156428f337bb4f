/*
 * Describes the numbered badge drawn at the start of a message as a shape with a text label. It
 * has a fixed size, and it reads its position and label from the wrapped message on each call, so
 * later changes to the message show up. Members it has no value for return null.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseShapeDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;

/**
 * Pojo which represents the sequence number shown at the start of a message.
 */
public class SequenceNumberDTO implements BaseShapeDTO, BaseTextDTO {
    /**
     * Every badge is the same 20 by 20 size, whatever the message.
     */
    private static final Double WIDTH = 20d;
    private static final Double HEIGHT = 20d;

    private final MessageDTO messageDTO;

    public SequenceNumberDTO(MessageDTO messageDTO) {
        this.messageDTO = messageDTO;
    }

    @Override
    public Double getWidth() {
        return WIDTH;
    }

    @Override
    public Double getHeight() {
        return HEIGHT;
    }

    /**
     * X is aligned to the start of the message
     *
     * @return X
     */
    @Override
    public Double getX() {
        // The badge's corner sits on the message's start point, so its coordinates follow whatever
        // start the message holds when this is called.
        return messageDTO.getStartX();
    }

    @Override
    public Double getY() {
        return messageDTO.getStartY();
    }

    @Override
    public String getType() {
        return null;
    }

    @Override
    public String getShape() {
        return "jump_Node";
    }

    @Override
    public String getLabel() {
       // The label is the message's sequence index as text, so index 3 gives "3"; a null index
       // throws NullPointerException here.
       return messageDTO.getSequenceIndex().toString();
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

    @Override
    public String getId() {
        return null;
    }

    @Override
    public CssStylesUtils getCssStyles() {
        // A new style object is built on each call: a black shape with white text so the number
        // stays readable.
        CssStylesUtils cssStylesUtils = new CssStylesUtils();
        cssStylesUtils.setShapeColor("#000000");
        cssStylesUtils.setTextColor("#FFFFFF");
        return cssStylesUtils;
    }
}
