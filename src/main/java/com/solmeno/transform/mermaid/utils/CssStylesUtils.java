/*
 * Parses Mermaid-style CSS declarations into per-instance style fields and applies them to scene
 * shapes and edges. A caller fills the fields with populateCssStylesFromListOfStrings, then calls
 * applyStyleToShape or applyStyleToEdge; until then the fields hold white fill, black 1px stroke
 * and black text. Colour strings become Color values through convertStringToHexOrRgb, which
 * resolves names via a shared table read once from mermaid/Color.json. Lombok's @Data adds
 * accessors for the instance fields.
 */
package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.diagram.Unit;
import com.solmeno.transform.diagram.UnitValue;
import com.solmeno.transform.diagram.graphic.Graphic;
import com.solmeno.transform.diagram.graphic.LineGraphic;
import com.solmeno.transform.diagram.graphic.LineStyle;
import com.solmeno.transform.diagram.graphic.ShapeGraphic;
import com.solmeno.transform.diagram.graphic.ShapeStyle;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidEdgeDTO;
import com.solmeno.transform.mermaid.dto.graphLib.MermaidNodeDTO;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class CssStylesUtils {

    private static final Logger log = LoggerFactory.getLogger(CssStylesUtils.class);

    private String ShapeColor = "#FFFFFF";

    private String edgeStrokeColor = "#000000";

    private String edgeStrokeWidth = "1px";

    /**
     * Filled from stroke-dasharray and passed unchanged to LineStyle.CustomPattern.
     */
    private int[] edgeStrokeDashArray = new int[]{0,0};

    private String textColor = "#000000";

    private String textSize = "11";

    /**
     * Keyed by lowercase colour name; it stays empty if the resource cannot be read, and names
     * other than transparent then convert to white.
     */
    private static HashMap<String, String> colorMap = new HashMap<>();

    private static final String COLOR_RESOURCEPATH = "mermaid/Color.json";

    static {
        try(InputStream is = CssStylesUtils.class.getClassLoader().getResourceAsStream(COLOR_RESOURCEPATH)){
            InputStreamReader reader = new InputStreamReader(is);
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(reader);
            JsonObject jsonObject = element.getAsJsonObject();
            jsonObject.entrySet().forEach(entry -> colorMap.put(entry.getKey(), entry.getValue().getAsString()));
        }catch (Exception e){
            log.error("failure while creating color map" + e.getMessage(), e);
        }
    }

    public void populateCssStylesFromListOfStrings(List<String>properties, Object objectType){
        HashMap<String,String>styles = new HashMap<>();
        for(String property : properties){
            // Splitting on every colon keeps only simple name:value pairs, so a declaration such
            // as "a:b:c" or one with no colon is dropped.
            String [] objectConstituents = property.split(":");
            if(objectConstituents.length == 2) {
                String stylePropertyName = objectConstituents[0].trim();
                String stylePropertyValue = objectConstituents[1].trim();
                styles.put(stylePropertyName, stylePropertyValue);
            }
        }
        // With no usable pair every field keeps its current value.
        if(styles.isEmpty()){
            return;
        }
        if(objectType instanceof MermaidNodeDTO){
            // fill is stored as written and is converted only when a style is applied.
            this.ShapeColor = styles.getOrDefault("fill", this.ShapeColor);
            this.textColor = "#"+TransformUtils.colorToString(this.convertStringToHexOrRgb(styles.getOrDefault("color", this.textColor)));
        }if(objectType instanceof MermaidEdgeDTO){
            // Edge label text colour comes from color when both keys are present, otherwise from
            // fill unless fill is "none", otherwise from color or the current text colour.
            if(styles.containsKey("fill") && styles.containsKey("color")){
                this.textColor ="#"+TransformUtils.colorToString(this.convertStringToHexOrRgb(styles.getOrDefault("color", this.textColor)));
            }else if(styles.containsKey("fill") && !styles.get("fill").equals("none")){
                this.textColor = "#"+TransformUtils.colorToString(this.convertStringToHexOrRgb(styles.getOrDefault("fill", this.textColor)));
            }else{
                this.textColor = "#"+TransformUtils.colorToString(this.convertStringToHexOrRgb(styles.getOrDefault("color", this.textColor)));
            }
        }
        // Stroke settings are taken for any object type, node or edge.
        this.edgeStrokeColor = styles.getOrDefault("stroke",this.edgeStrokeColor);
        this.edgeStrokeWidth = styles.getOrDefault("stroke-width",this.edgeStrokeWidth);
        if(styles.containsKey("stroke-dasharray")){
            // Values are separated by single spaces, so "5 3" gives {5, 3}; a comma or a decimal
            // makes parseInt throw, and that exception leaves this method.
            this.edgeStrokeDashArray = Arrays.stream(styles.get("stroke-dasharray").split(" ")).mapToInt(Integer::parseInt).toArray();
        }
    }

    public void applyStyleToShape(GraphicNode graphicNode, String diagramType){
        if(!(graphicNode.getGraphic() instanceof ShapeGraphic)){
            return;
        }
        ShapeStyle shapeStyle = new ShapeStyle();
        // A failure in any step is logged, and the style is still assigned with whatever was set
        // before it.
        try{
            shapeStyle.setGradient(false);
            shapeStyle.setDropShadow(false);
            shapeStyle.setForegroundColor(this.convertStringToHexOrRgb(this.ShapeColor));
            shapeStyle.getLineStyle().setColor(this.convertStringToHexOrRgb(this.edgeStrokeColor));
            // The leading number is read as the pixel width, e.g. "2px" gives 2.0.
            shapeStyle.getLineStyle().setWidth(new UnitValue(Double.parseDouble(this.edgeStrokeWidth.replaceAll("^\\s*(\\d*\\.?\\d+).*$", "$1")), Unit.pixel));
            // Dash patterns reach shapes only for flowchart diagram types.
            if(diagramType.toLowerCase().contains("flowchart")){
                shapeStyle.getLineStyle().setPattern(new LineStyle.CustomPattern(this.edgeStrokeDashArray));
            }
        }catch (Exception e){
            log.error("Failed to apply style to shape", e);
        }
        ((ShapeGraphic)graphicNode.getGraphic()).setStyle(shapeStyle);
    }

    public void applyStyleToEdge(Graphic lineGraphic){
        if(!(lineGraphic instanceof LineGraphic)){
            return;
        }
        LineStyle lineStyle = new LineStyle();
        lineStyle.setColor(this.convertStringToHexOrRgb(this.edgeStrokeColor));
        // There is no try block here, so an unparsable width reaches the caller.
        lineStyle.setWidth(new UnitValue(Double.parseDouble(this.edgeStrokeWidth.replaceAll("^\\s*(\\d*\\.?\\d+).*$", "$1")), Unit.pixel));
        lineStyle.setPattern(new LineStyle.CustomPattern(this.edgeStrokeDashArray));
        ((LineGraphic)lineGraphic).getStyle().copy(lineStyle);
    }



    public Color convertStringToHexOrRgb(String color) {
        // White is returned whenever a step below throws.
        Color hexOrRgbColor = new Color(255,255,255);
        String ThreeDigitRegex = "#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])";
        String NameRegex = "[A-Za-z]+";
        try {
            // Short hex is doubled per digit, so "#f0a" becomes "#ff00aa".
            if (color.matches(ThreeDigitRegex)){
                color = color.replaceAll(ThreeDigitRegex,"#$1$1$2$2$3$3");
            }
            // Only all-letter strings count as names; "transparent" yields null, and an unknown
            // name falls back to the current ShapeColor string, which is then parsed in its place.
            if (color.matches(NameRegex)) {
                if(color.equalsIgnoreCase("transparent"))
                    return null;
                if(colorMap.isEmpty()){
                    // Raised so that an unreadable colour table ends in the white fallback below.
                    throw new NoSuchFileException(COLOR_RESOURCEPATH);
                }
                color = colorMap.getOrDefault(color.toLowerCase(), this.ShapeColor);
            }
            hexOrRgbColor = TransformUtils.stringToColor(color);
        } catch (Exception e) {
            log.error("Failed to convert color: " + color + " to hex format;falling back to default white color.");
        }
        return hexOrRgbColor;
    }

}
