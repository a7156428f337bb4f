/*
 * Collects warnings in memory. Each one is filed under the node on top of a stack of nodes being
 * transformed, or in a global list when the stack is empty. Callers bracket work on a node with
 * pushAffectedNode and popAffectedNode, and warn(Warning, Node) does that bracketing for a single
 * warning. handleException logs the exception and records it as an ExceptionRecoveryWarning
 * through the same warn path, and warningCount totals both stores.
 */
package com.solmeno.transform.warnings;

import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.warnings.types.ExceptionRecoveryWarning;
import com.solmeno.transform.warnings.types.Warning;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardWarningHandler implements WarningHandler {

    private static final Logger logger = LoggerFactory.getLogger(StandardWarningHandler.class);

    /**
     * The top of the stack is the innermost node being transformed; getCurrentNode reads it
     * without removing it.
     */
    private final Stack<Node> nodes = new Stack<>();
    /**
     * A LinkedHashMap keeps nodes in the order they first received a warning. Lookup relies on
     * Node's equals and hashCode.
     */
    private final Map<Node, List<Warning>> nodeWarnings = new LinkedHashMap<>();
    private final List<Warning> globalWarnings = new ArrayList<>();
    /**
     * Counts node and global warnings together: two warnings on one node plus one global warning
     * give 3.
     */
    private int warningCount = 0;

    @Override
    public void pushAffectedNode(Node element) {
        nodes.push(element);
    }

    @Override
    public void popAffectedNode() {
        nodes.pop();
    }

    /**
     * Returns the node that is currently being transformed.
     * If multiple levels of transforms are ongoing, then the one
     * currently being processed floats to the top of the stack.
     *
     * @return Returns the node being transformed.
     *
     */
    protected Node getCurrentNode() {
        if (nodes.empty()) {
            return null;
        }
        return nodes.peek();
    }

    @Override
    public void warn(Warning warning, Node affectedElement) {
        // Pushing and then popping leaves the stack as it was before the call, so the node only
        // scopes this one warning.
        pushAffectedNode(affectedElement);
        warn(warning);
        popAffectedNode();
    }

    @Override
    public void handleException(Exception exception) {
        logger.error(exception.getMessage(), exception);
        // The message differs only by whether a node is in progress, which is when the current
        // shape gets skipped.
        if (nodes.empty()) {
            warn(new ExceptionRecoveryWarning("Uh oh... you discovered a bug that we did not catch!", exception));
        } else {
            warn(new ExceptionRecoveryWarning("Uh oh... you discovered a bug that we did not catch! The current diagram shape is being skipped.", exception));
        }
    }

    @Override
    public int getWarningCount() {
        return warningCount;
    }

    @Override
    public void warn(Warning warning) {
        Node current = getCurrentNode();
        List<Warning> nodeWarnings;
        // With no current node, the warning goes to the global list.
        if (current == null) {
            nodeWarnings = globalWarnings;
        } else {
            nodeWarnings = this.nodeWarnings.get(current);
            // The first warning for a node creates its list and stores it, so later warnings for
            // that node append to the same list.
            if (nodeWarnings == null) {
                nodeWarnings = new ArrayList<>();
                this.nodeWarnings.put(current, nodeWarnings);
            }
        }
        nodeWarnings.add(warning);
        warningCount++;
    }

    @Override
    public Map<Node, List<Warning>> getElementWarnings() {
        // Returns the live internal map, not a copy, so warnings added later appear in it.
        return nodeWarnings;
    }

    @Override
    public List<Warning> getGlobalWarnings() {
        return globalWarnings;
    }
}
