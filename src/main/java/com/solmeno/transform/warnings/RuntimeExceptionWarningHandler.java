/*
 * Turns every warning or exception into a RuntimeException that stops the transform. The message
 * names the innermost pushed node when there is one. Nothing is stored, so the query methods
 * report no collected warnings.
 */
package com.solmeno.transform.warnings;

import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.warnings.types.Warning;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public class RuntimeExceptionWarningHandler implements WarningHandler {

    /**
     * The innermost node is on top; only its id is read, to build the error message.
     */
    private Stack<Node> currentNodes = new Stack<>();

    @Override
    public void pushAffectedNode(Node element) {
        currentNodes.push(element);
    }

    @Override
    public void popAffectedNode() {
        currentNodes.pop();
    }

    private String getErrorMessage() {
        if (currentNodes.empty()) {
            // With no node pushed the text is generic. With a node whose id is n1 on top, it reads
            // "Transform failed for the node n1."
            return "Transform failed.";
        }
        return "Transform failed for the node " + currentNodes.peek().getId() + ".";
    }

    @Override
    public void warn(Warning warning) {
        throw new RuntimeException(getErrorMessage(), warning);
    }

    @Override
    public void warn(Warning warning, Node affectedElement) {
        // Pushed so the error message names this node. warn throws, so this method never returns
        // normally.
        currentNodes.push(affectedElement);
        warn(warning);
    }

    @Override
    public void handleException(Exception exception) {
        throw new RuntimeException(getErrorMessage(), exception);
    }

    @Override
    public Map<Node, List<Warning>> getElementWarnings() {
        // Returns null rather than an empty map, so callers must check for null before iterating.
        return null;
    }

    @Override
    public List<Warning> getGlobalWarnings() {
        return null;
    }

    @Override
    public int getWarningCount() {
        return 0;
    }
}
