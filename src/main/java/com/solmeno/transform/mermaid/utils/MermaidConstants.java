/*
 * Holds shared constants for the Mermaid conversion: scale and text-size numbers, string
 * identifiers for line, arrow, stencil, diagram and shape types, and an enum that turns a fragment
 * code into a fragment shape name. Interface fields are implicitly public static final, so each
 * value is a compile-time constant, and the nested interfaces only group them by topic.
 * FragmentType is the one member with logic; its shape names repeat the sequence entries in
 * ShapeTypes, plus "Highlight" as its fallback.
 */
package com.solmeno.transform.mermaid.utils;

/**
 * Collection of constants which we use through out the mermaid conversion
 *
 */
public interface MermaidConstants {
    double GRAPH_SCALE = 1;

    String DEFAULT_MAPPING_FIELD = "defaults";
    /**
     * TextProperties declares a second DEFAULT_COLOR; code inside that nested interface sees its
     * own value, so other callers must qualify the name to pick the right one.
     */
    String DEFAULT_COLOR = "none";
    double CHARACTER_LENGTH_IN_PIXEL = 8;
    double TEXT_LINE_HEIGHT = 12;
    /**
     * The three T values rise from start to end and all lie between 0 and 1.
     */
    double START_T_VALUE = 0.2;
    double MIDDLE_T_VALUE = 0.5;
    double END_T_VALUE = 0.8;
    double START_PREP_VALUE = 15;
    double END_PREP_VALUE = -15;
    double END_MAX_PREP_VALUE = -20;
    double SEQUENCE_HEIGHT_ADD = 32;

    String HEIGHT_CONSTRAINT = "HeightConstraint";
    String POSITION_CONSTRAINT = "PositionConstraint";

    interface TextProperties {
        String JUSTIFY_TEXT = "justify";
        String CENTER_TEXT = "center";
        /**
         * Kept as a String, so it is passed on as text rather than used in arithmetic.
         */
        String FONT_SIZE = "11";
        /**
         * CHAR_WIDTH is 4 while CHARACTER_LENGTH_IN_PIXEL is 8, so a 10-character label measures
         * 40 with one and 80 with the other; callers must use one consistently.
         */
        Integer CHAR_WIDTH = 4;
        String DEFAULT_COLOR = "#000000";
        String LEFT_TEXT = "left";
    }

    interface LineTypes {
        String NORMAL = "normal";
        String DOTTED = "dotted";
        String DASHED = "dashed";
        String THICK = "thick";
        String INVISIBLE = "invisible";
    }

    interface LineArrowTypes {
        String ARROW_POINT = "arrow_point";
        String ARROW_CIRCLE = "arrow_circle";
        String ARROW_CROSS = "arrow_cross";
        String ARROW_EXTENSION = "extension";
        String ARROW_DEPENDENCY = "dependency";
        String ARROW_COMPOSITION = "composition";
        String ARROW_AGGREGATION = "aggregation";
    }

    interface SHAPE_STENCILS {
        String DIMOND = "com.solmeno.stencil.diamond.basic_v1";
        String ELLIPSE = "com.solmeno.stencil.ellipse.basic_v1";
        String TRIANGLE = "com.solmeno.stencil.triangle.basic_v1";
    }
    interface LineProperties {
        String TYPE = "com.solmeno.shape.basic.basic_v1.default.line";
        String LIBRARY = "com.solmeno.shape.basic.basic_v1.default";
        String SHAPE = "com.solmeno.shape.line";
        String ARROW_LIBRARY = "com.solmeno.shape.arrow_styles";
        String SEQUENCE_MESSAGE = "com.solmeno.shape.uml.uml_v2.sequence.message";
        String ASYNC_MESSAGE = "com.solmeno.shape.uml.uml_v2.sequence.async_message";
        String CLASS_LINE_TYPE = "com.solmeno.shape.uml.uml_v2.class.association";
        String CLASS_LINE_LIBRARY = "com.solmeno.shape.uml.uml_v2.class";
        String SEQUENCE_LINE_LIBRARY = "com.solmeno.libraries.uml.uml_v2.sequence";
    }
    interface DiagramTypes {
        String CLASS_DIAGRAM = "classDiagram";
        String CLASS_DIAGRAM_V3 = "class";
        String FLOWCHART = "flowchart";
        String FLOWCHART_V2 = "flowchart-v2";
        String FLOWCHART_ELK = "flowchart-elk";
        String SEQUENCE = "sequence";
    }
    interface ShapeTypes {
        String CLASS_BOX = "class_box";
        String CLASSBOX = "classBox";
        String TEXT = "text";
        String SQUARE_RECT = "squareRect";
        String SEQUENCE_PARTICIPANT = "participant";
        String SEQUENCE_ACTOR = "actor";
        String SEQUENCE_LOOP = "Loop";
        String SEQUENCE_ALT = "Alt";
        String SEQUENCE_OPT = "Opt";
        String SEQUENCE_PAR = "Par";
        String SEQUENCE_CRITICAL_REGION = "Critical Region";
        String SEQUENCE_BREAK = "Break";
        String SHAPE_BOX = "box";
        String SHAPE_NOTE = "note";
        String SHAPE_JUMP_NODE = "jump_Node";
        String SHAPE_ACTIVATION = "activation";
    }
    interface NodeGraphicTypes {
        String CLASS_TYPE = "com.solmeno.shape.uml.uml_v2.class.class";
    }

    /**
     * Each constant carries the shape name used for its fragment; HIGHLIGHT is the catch-all
     * result of the lookup below.
     */
    enum FragmentType {
        LOOP("Loop"),
        ALT("Alt"),
        OPT("Opt"),
        PAR("Par"),
        HIGHLIGHT("Highlight"),
        CRITICAL_REGION("Critical Region"),
        BREAK("Break");

        private final String shapeName;

        FragmentType(String shapeName) {
            this.shapeName = shapeName;
        }

        public String getShapeName() {
            return shapeName;
        }

        /**
         * A null value returns HIGHLIGHT without parsing; any other value must be a decimal
         * integer, so text such as "loop" or " 15" throws NumberFormatException from
         * Integer.parseInt instead of falling back.
         */
        public static FragmentType getFragemtTypeByMermaidType(String value) {
            if (value == null) {
                return FragmentType.HIGHLIGHT;
            }
            // Only the six listed codes map to a specific type; for example "15" gives OPT, while
            // "16" reaches the default and gives HIGHLIGHT.
            switch (Integer.parseInt(value)) {
                case 10:
                    return FragmentType.LOOP;
                case 12:
                    return FragmentType.ALT;
                case 15:
                    return FragmentType.OPT;
                case 19:
                    return FragmentType.PAR;
                case 27:
                    return FragmentType.CRITICAL_REGION;
                case 30:
                    return FragmentType.BREAK;
                default:
                    return FragmentType.HIGHLIGHT;
            }
        }
    }
}
