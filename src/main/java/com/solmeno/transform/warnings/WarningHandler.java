package com.solmeno.transform.warnings;

import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.warnings.types.Warning;

import java.util.List;
import java.util.Map;

public interface WarningHandler {

    /**
     * Indicates the scene node that is currently
     * being transformed. This need not be set, but
     * allows the output to associate the warnings
     * with the node being processed.
     *
     * @param node The node to send warnings about
     */
    public void pushAffectedNode(Node node);

    /**
     * Must match an earlier push. The handlers here pop a Stack, which throws when it is empty.
     */
    public void popAffectedNode();

    /**
     * Adds the warning to the current node,
     * or as a global warning if there is no set node.
     *
     * @param warning The warning to be issued.
     */
    public void warn(Warning warning);

    /**
     * Issues the warning against the given element instead of the current node.
     */
    public void warn(Warning warning, Node element);

    /**
     * Indicates that the transformer encountered
     * an unexpected exception.
     * <p>
     * The transformer will attempt to continue
     * processing elements after this exception, but
     * the engine will not contain certain data.
     *
     * @param exception The unexpected exception.
     */
    public void handleException(Exception exception);

    /**
     * Returns a map of the warnings issued for each node.
     *
     * @return The node warnings associated with the transformation
     */
    public Map<Node, List<Warning>> getElementWarnings();

    /**
     * Warnings issued while no node was pushed.
     */
    public List<Warning> getGlobalWarnings();

    /**
     * Total number of node and global warnings issued so far.
     */
    public int getWarningCount();
}
