package com.solmeno.transform.diagram;

import java.util.HashMap;
import java.util.Map;

/**
 * Display, print and metadata properties of a diagram.
 */
public class DiagramProperties {

    private final DisplayProperties displayProperties;
    private final PrintProperties printProperties;
    /** XML import/export metadata **/
    private final Map<String, Object> metadata = new HashMap<>();
    private final EmbeddedResources embeddedResources = new EmbeddedResources();

    /**
     * Create and empty diagram property set.
     */
    public DiagramProperties() {
        displayProperties = new DisplayProperties();
        printProperties = new PrintProperties();
    }

    /**
     * Create a diagram property set matching the provided diagram properties.
     *
     * @param properties Properties of an existing diagram.  Its display and
     * print properties will be copied into the new object.
     */
    public DiagramProperties(final DiagramProperties properties) {
        // Only display and print properties are carried over. The copy starts with empty metadata
        // and its own empty EmbeddedResources.
        this.displayProperties = new DisplayProperties(properties.getDisplayProperties());
        this.printProperties = new PrintProperties(properties.getPrintProperties());
    }

    public DisplayProperties getDisplayProperties() {
        return displayProperties;
    }

    public PrintProperties getPrintProperties() {
        return printProperties;
    }

    /**
     * Returns the live map, so callers add and remove metadata through it.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public EmbeddedResources getEmbeddedResources() {
        return embeddedResources;
    }
}
