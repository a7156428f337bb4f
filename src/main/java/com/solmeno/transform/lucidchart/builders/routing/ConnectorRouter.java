package com.solmeno.transform.lucidchart.builders.routing;

import com.solmeno.transform.diagram.Point;
import com.google.gson.JsonObject;

import java.util.Deque;

/**
 * Build routing points on a line graphic.
 */
public interface ConnectorRouter {

    /**
     * Configure the router for the given start and end blocks
     *
     * @param startBlock
     * @param endBlock
     */
    void configure(JsonObject startBlock, JsonObject endBlock);

    /**
     * Add all routing points to the queue
     *
     * @param points
     */
    void addRoutingPoints(Deque<Point> points);

}
