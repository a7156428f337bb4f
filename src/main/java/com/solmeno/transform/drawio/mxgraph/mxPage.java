package com.solmeno.transform.drawio.mxgraph;

import com.mxgraph.view.mxGraph;

import org.apache.commons.lang3.StringUtils;

/**
 * One draw.io page: its graph plus the page name and id. A blank id is kept as null, so that the
 * diagram builder gives the page a new id (compressed pages and bare mxGraphModel roots carry no id).
 */
public class mxPage {
    private final mxGraph mxGraph;
    private final String name;
    private final String id;

    public mxPage(mxGraph mxGraph, String name, String id) {
        this.mxGraph = mxGraph;
        this.name = name == null ? "" : name;
        this.id = StringUtils.isBlank(id) ? null : id;
    }

    public mxGraph getMxGraph() {
        return mxGraph;
    }

    /** Never null; "" when the page has no name. */
    public String getName() {
        return name;
    }

    /** Null when the page has no id. */
    public String getId() {
        return id;
    }
}
