/*
 * A rectangular text area tied to a URL. The link owns its bounding box and fills it through
 * setMinMax instead of keeping the box it is given.
 */
package com.solmeno.transform.diagram.scene;

import com.solmeno.transform.diagram.BoundingBox;

public class TextLink {
    /**
     * Final and owned; the constructor and the setter call setMinMax on it instead of replacing
     * it.
     */
    private final BoundingBox boundingBox = new BoundingBox();
    private String url;

    public TextLink(BoundingBox boundingBox, String url) {
        this.boundingBox.setMinMax(boundingBox);
        this.url = url;
    }

    /**
     * The box keeps the default from new BoundingBox().
     */
    public TextLink(String url) {
        this.url = url;
    }

    public TextLink() {}

    public BoundingBox getBoundingBox() { return boundingBox; }
    public void setBoundingBox(BoundingBox boundingBox) { this.boundingBox.setMinMax(boundingBox); }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

}
