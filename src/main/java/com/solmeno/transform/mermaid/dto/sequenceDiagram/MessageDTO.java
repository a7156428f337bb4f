/*
 * Holds one sequence-diagram message as Gson reads it from JSON, where the coordinates arrive
 * under the lowercase keys startx, starty, stopx and stopy, and presents it as a line with a text
 * label. getPoints turns the coordinates into a polyline, with the Y values shifted down by 32. It
 * gives two points for an ordinary message and four for a self-message, which loops out to the
 * right. Arrow ends, dash pattern and line shape are not read from JSON. They are filled lazily
 * from the numeric type by setMessageData, so type must be set before any of those getters is
 * called.
 */
package com.solmeno.transform.mermaid.dto.sequenceDiagram;

import com.solmeno.transform.mermaid.dto.BaseLineDTO;
import com.solmeno.transform.mermaid.dto.BaseTextDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidPointDTO;
import com.solmeno.transform.mermaid.utils.CssStylesUtils;
import com.google.gson.annotations.SerializedName;
import lombok.Data;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Data
public class MessageDTO implements BaseLineDTO, BaseTextDTO {
    private Integer sequenceIndex;
    private Integer fromBounds;
    /**
     * Gson uses the implicit no-arg constructor, so this default and wrap's stay false when the
     * JSON omits the key.
     */
    private Boolean sequenceVisible = false;
    private String message;
    private Double type;
    private Double width;

    @SerializedName("starty")
    private Double startY;
    @SerializedName("startx")
    private Double startX;

    @SerializedName("stopx")
    private Double stopX;
    @SerializedName("stopy")
    private Double stopY;

    private Boolean wrap = false;
    private Integer toBounds;
    private Double height;
    private int order;
    private ActivationDTO activation;

    private String arrowTypeStart;
    private String arrowTypeEnd;
    private String pattern;
    private String lineType;

    @Override
    public String getStart() {
        // Throws NullPointerException if startX was never set; getEnd has the same requirement for
        // stopX.
        return startX.toString();
    }

    @Override
    public String getEnd() {
        return stopX.toString();
    }

    public Double getStartY() {
        // Adds the offset on every read without changing the stored value, so the raw starty is
        // only reachable through the field itself.
        return this.startY + 32.0;
    }

    public Double getStopY() {
        return this.stopY + 32.0;
    }

    @Override
    public List<MermaidPointDTO> getPoints() {

        // Example: startX 50, width 200, startY 80 gives (50,112), (100,112), (100,stopY),
        // (50,stopY) for a self-message.
        boolean isSameX = this.isSelfMessage();

        // For a self-message this undoes the 32 offset, giving the raw stopy. Otherwise with stopy
        // 100 and height 20 it gives 100 + 32 - 20 = 112.
        double stopPointY = isSameX ? this.getStopY() - 32.0 : this.getStopY() - this.getHeight();

          // The two middle points are null for ordinary messages and are filtered out, leaving
          // just start and end.
          return Stream.of(
                  new MermaidPointDTO(this.getStartX(), this.getStartY()),

                  isSameX ? new MermaidPointDTO(this.getStartX() + this.getWidth() / 4, this.getStartY()) : null,

                  isSameX ? new MermaidPointDTO(this.getStartX() + this.getWidth() / 4, stopPointY) : null,

                  new MermaidPointDTO(this.getStopX(), stopPointY)
        ).filter(Objects::nonNull)
          .collect(Collectors.toList());
    }

    public boolean isSelfMessage(){
        // The tolerance lets tiny floating-point differences still count as the same lifeline.
        final double TOLERANCE = 1e-6;
        return Math.abs(this.getStartX() - this.getStopX()) < TOLERANCE;
    }

    @Override
    public String getStartLabel() {
        return null;
    }

    @Override
    public String getEndLabel() {
        return null;
    }

    @Override
    public CssStylesUtils getCssStyles() {
        // Returns a fresh default style object on each call; a message carries no styling of its
        // own.
        return new CssStylesUtils();
    }

    @Override
    public String getType(){
        return this.type.toString();
    }

    @Override
    public String getLabel(){
        return this.message;
    }

    @Override
    public String getPattern(){
        // Types 0, 33 and 24 and the default case never set a pattern, so for them it stays null
        // and the mapping reruns on each call.
        if (this.pattern == null){
            setMessageData();
        }
        return this.pattern;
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

    public int getArrowTypeStart(){
        if(this.arrowTypeStart == null){
            setMessageData();
        }
        // Parses the digit string that setMessageData stores; a non-numeric value set directly
        // through the setter throws NumberFormatException.
        return Integer.parseInt(this.arrowTypeStart);
    }

    public int getArrowTypeEnd(){
        if(this.arrowTypeEnd == null){
            setMessageData();
        }
        return Integer.parseInt(this.arrowTypeEnd);
    }

    public String getLineType(){
        if(this.lineType == null){
            setMessageData();
        }
        return this.lineType;
    }

    // Maps the Mermaid message type to arrow ends, line pattern and Solmeno line shape.
    private void setMessageData(){
        // The Double type is printed, for example as "24.0", then parsed and truncated toward
        // zero, so 24.7 also maps to case 24. A null type throws NullPointerException.
        switch((int)Double.parseDouble(this.getType())) {
            case 0:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("2");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
            // Types 4 and 6 share a dashed line with no arrowheads.
            case 4:
            case 6:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("0");
                this.setPattern("dashed");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
            case 1:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("2");
                this.setPattern("dashed");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
            case 33:
                this.setArrowTypeStart("2");
                this.setArrowTypeEnd("2");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
            case 34:
                this.setArrowTypeStart("2");
                this.setArrowTypeEnd("2");
                this.setPattern("dashed");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
            // Types 24 and 25 use the async message shape and end marker 6, solid and dashed
            // respectively.
            case 24:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("6");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.async_message");
                break;
            case 25:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("6");
                this.setPattern("dashed");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.async_message");
                break;
            // Any other value, including negatives, gets a solid line with no arrowheads.
            default:
                this.setArrowTypeStart("0");
                this.setArrowTypeEnd("0");
                this.setLineType("com.solmeno.shape.uml.uml_v2.sequence.message");
                break;
        }
    }
}
