/*
 * Message templates for a batch conversion summary, each formatted with String.format so every %s
 * is filled by the next argument in order.
 */
package com.solmeno.transform.utils;

public enum BatchMessageSummaryFormat {

    SHAPE_FOUND("Exact matching shape \"%s\" found"),
    STENCIL_USED("Shape \"%s\" found: stencil used"),
    SVG_USED("Shape \"%s\" found: SVG used"),
    SVG_NOT_FOUND("Shape \"%s\" not found: SVG not found at \"%s\""),
    IMAGE_USED("Shape \"%s\" found: image used"),
    IMAGE_NOT_FOUND("Shape \"%s\" not found: image not found at \"%s\""),
    FALLBACK_RECT("Shape \"%s\" not found: rectangle as fallback used"),
    LINE_ARROW_TYPE_MAPPED("Arrow type \"%s\" mapped to \"%s\""),
    LINE_HOP_TYPE_MAPPED("Hop type \"%s\" mapped to \"%s\""),
    LINE_TYPE_MAPPED("Line type \"%s\" mapped to \"%s\""),
    LINE_DASH_PATTERN("Line Dash pattern received \"%s\""),
    LINE_WAYPOINT_MAPPED("Line Waypoint \"%s\" mapped to \"%s\""),
    /**
     * The diagram entries take four arguments: the diagram name, an unquoted kind word, the quoted
     * name after it and the space. For example, DIAGRAM_CONVERTED.format("D", "page", "Home",
     * "DOC") gives Diagram "D" of page "Home" in the space "DOC" converted successfully.
     */
    DIAGRAM_CONVERTING("Diagram \"%s\" of %s \"%s\" in the space \"%s\" found, converting."),
    DIAGRAM_CONVERTED("Diagram \"%s\" of %s \"%s\" in the space \"%s\" converted successfully"),
    ALL_DIAGRAM_CONVERTED("All diagrams in %s \"%s\" processed successfully"),
    SKIP_SOLMENO_MACRO_EXISTS("Solmeno Macro for Diagram \"%s\" of %s \"%s\" in the space \"%s\" already exists, hence skipping."),
    SOLMENO_DIAGRAM_EXISTS("Solmeno Diagram for Diagram \"%s\" of %s \"%s\" in the space \"%s\" already exists, hence skipping."),
    DIAGRAM_NOT_FOUND("Diagram \"%s\" is not found in any page or blogpost, hence skipping."),
    /**
     * The two error entries take the error text first, then the same four diagram arguments.
     */
    TRANSFORM_EXCEPTION_CONVERSION_FAILED("Error \"%s\" occurred while converting diagram \"%s\" of %s \"%s\" in the space \"%s\""),
    JOB_EXCEPTION_CONVERSION_FAILED("Error \"%s\" occurred in conversion job for diagram \"%s\" of %s \"%s\" in the space \"%s\""),
    /**
     * Count entries have no placeholder and end in a space, so format returns their text unchanged
     * and ignores any arguments.
     */
    COUNT_SHAPE_FOUND("Number of shapes exactly matched "),
    COUNT_STENCIL_USED("Number of shapes found, stencil used "),
    COUNT_SVG_USED("Number of shapes found, SVG used "),
    COUNT_SVG_NOT_FOUND("Number of shapes not found, SVG not found "),
    COUNT_IMAGE_USED("Number of shapes found, image used "),
    COUNT_IMAGE_NOT_FOUND("Number of shapes not found, image not found "),
    COUNT_FALLBACK_RECT("Number of shapes not found, rectangle as fallback used "),
    TABS_TO_LAYERS("Tab name \"%s\" mapped to Layer \"%s\""),
    MULTIPAGE_DIAGRAM("Multipage Diagram was transformed. Number of pages in the drawio found: %s"),
    SINGLE_PAGE_DIAGRAM("Single page Diagram was transformed."),
    IMAGE_FORMAT_SUPPORTED("Image format is supported: %s"),
    IMAGE_FORMAT_NOT_SUPPORTED("Image format is not supported: %s"),
    IMAGE_FORMAT_NOT_SUPPORTED_EXTERNAL_REFERENCE("Image format is not supported and has external Image reference: %s");

    private String message;

    BatchMessageSummaryFormat(String message) {
        this.message = message;
    }

    /**
     * Fewer arguments than placeholders make String.format throw MissingFormatArgumentException.
     * Extra arguments are ignored, and a null argument prints as null.
     */
    public String format(Object... args){
        return String.format(this.message, args);
    }
}
