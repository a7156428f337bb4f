/*
 * Discards every warning, node push and pop, and exception it receives, so a transform can run
 * through the WarningHandler contract without collecting or reporting anything. One instance is
 * shared through a lazily created singleton.
 */
package com.solmeno.transform.warnings;

import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.warnings.types.Warning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NullWarningHandler implements WarningHandler {

    /**
     * Set by the first getInstance call and reused after that. The implicit public constructor
     * still allows other instances.
     */
    private static NullWarningHandler instance;

    public static NullWarningHandler getInstance() {
        if (instance == null) {
            instance = new NullWarningHandler();
        }
        return instance;
    }

    @Override
    public void pushAffectedNode(Node element) {
        // Do nothing
    }

    @Override
    public void popAffectedNode() {
        // Do nothing
    }

    @Override
    public void warn(Warning warning) {
        // Do nothing
    }

    @Override
    public void warn(Warning warning, Node affectedElement) {
        // Do nothing
    }

    @Override
    public void handleException(Exception exception) {
        // Do nothing
    }

    @Override
    public Map<Node, List<Warning>> getElementWarnings() {
        // Returns a new empty map on each call, so a caller that adds to it does not change later
        // results.
        return new HashMap<>();
    }

    @Override
    public List<Warning> getGlobalWarnings() {
        // Like getElementWarnings, returns a new empty list each time.
        return new ArrayList<>();
    }

    @Override
    public int getWarningCount() {
        return 0;
    }
}
