/*
 * Shared constants for the SVG transform: coordinate offsets, base size, the type names compared
 * with an object's class attribute, font style codes, font faces and default text positions.
 * Classes implement this interface to use the names unqualified, as ObjectSVGBean does. Type
 * strings must match the input's class values exactly, because handlers compare them with equals.
 */
package com.solmeno.transform.svg;

public interface SVGConstants {
    /**
     * ImageMapGenerator subtracts these from object elements only; symbol coordinates are used as
     * given.
     */
    public static final int XOFF = 39; //offset for an object's x and y positions
    public static final int YOFF = 40; //offset for an object's x and y positions

    public static final double SVG_BASE_WIDTH = 50;
    public static final double SVG_BASE_HEIGHT = 50;

    /**
     * ImageMapGenerator treats these three types as lines: they keep their path, get no width,
     * height or centering shift, and place their text through the matching line builder.
     */
    public static final String STRAIGHT_LINE = "TheStraightLine";
    public static final String ORTHO_LINE = "TheOrthoLine";
    public static final String QUADRATIC_CURVE_LINE = "SolmenoQuadraticCurveLine";
    public static final String TEXT_SHAPE = "text_shape";
    public static final String IMAGE_SHAPE = "SolmenoImageShape";

    public static final String TRIANGLE = "triangle";
    public static final String ELLIPSE = "ellipse";
    public static final String RECTANGLE = "rectangle";
    public static final String CIRCLE = "circle";
    public static final String SQUARE = "square";
    public static final String PENTAGON = "pentagon";
    public static final String HEXAGON = "hexagon";
    public static final String OCTAGON = "octagon";
    public static final String RT_TRIANGLE = "rt_triangle";
    public static final String STAR5 = "star5";
    public static final String ROUNDED_RECT = "round_rect";
    public static final String CROSS = "cross";
    public static final String RIGHT_ARROW = "BasicRightArrowShape";
    public static final String ARROW45SINGLE = "arrow_45s";
    public static final String ARROW45DOUBLE = "arrow_45d";
    public static final String CYLINDER = "cylinder";
    public static final String PROCESS = "process";
    public static final String DECISION = "decision";
    public static final String DOCUMENT = "document";
    public static final String PREDEFINED_PROCESS = "subroutine";
    public static final String INPUT_OUTPUT = "fc_data";
    public static final String PAPER_TAPE = "paper_tape";
    public static final String DIRECT_DATA = "direct_data";
    public static final String STORED_DATA = "stored_data";
    public static final String MANUAL_INPUT = "manual_input";
    public static final String MANUAL_OPERATION = "manual_operation";
    public static final String INT_STORAGE = "int_storage";
    public static final String TAPE_DATA = "tape_data";
    public static final String LOOP_LIMIT = "loop_limit";
    public static final String PREPARATION = "preparation";
    public static final String FC_CARD = "fc_card";
    public static final String FC_DISPLAY = "fc_display";
    public static final String DELAY = "delay";
    public static final String TERMINATOR = "terminator";
    public static final String CONNECTOR = "connector";
    public static final String OFFPAGE_CONNECTOR = "offpage_connector";

    public static final String SVG_SHAPE = "SolmenoSVGShape";
    /**
     * Multi-part shapes take their text placement from per-part dimensions, with one text element
     * per part.
     */
    public static final String SVG_MULTIPART_SHAPE = "SolmenoMultiPartSVGShape";
    public static final String FLASH_SHAPE = "SolmenoFlashShape";
    public static final String SWIMLANE_SHAPE = "SolmenoSwimlaneShape";
    /**
     * Type given to every symbol element, whatever its attributes.
     */
    public static final String SVG_SHAPE2 = "GliffyShape2";

    /**
     * One code per style, so a run that is both bold and italic has no single code here.
     */
    public static final int FONT_PLAIN = 0;
    public static final int FONT_BOLD = 1;
    public static final int FONT_ITALIC = 2;
    public static final int FONT_UNDERLINE = 3;

    /**
     * Same value as FACE_VERDANA.
     */
    public static final String DEFAULT_FACE = "Verdana";
    public static final String FACE_COURIER = "Courier";
    public static final String FACE_HELVETICA = "Helvetica";
    public static final String FACE_TIMES_NEW_ROMAN = "Times New Roman";
    public static final String FACE_TIMES = "Times";
    public static final String FACE_VERDANA = "Verdana";
    public static final String FACE_ARIAL = "Arial";

    /**
     * Returned by ObjectSVGBean when no position was set.
     */
    public static final String DEFAULT_TEXT_VERTICAL_POS = "middle";
    public static final String DEFAULT_TEXT_HORIZONTAL_POS = "center";
}
