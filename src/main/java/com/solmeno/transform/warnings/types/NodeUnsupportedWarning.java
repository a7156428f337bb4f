/*
 * Reports a node of an unrecognized type. The cause is a ClassCastException naming the node's
 * class. The shorter constructors pass null detail and action.
 */
package com.solmeno.transform.warnings.types;

public class NodeUnsupportedWarning extends Warning {
    public NodeUnsupportedWarning(Object node, String detail, String action) {
        // An action of "exporting to X" gives "This node is not fully supported for exporting to X
        // so some data may be missing." A null action drops the "for" clause. The node must be
        // non-null, since its class is read here.
        super(
            "This node is not fully supported" + ((action != null) ? " for " + action : "") + " so some data may be missing.",
            detail,
            new ClassCastException("Object of type " + node.getClass().getCanonicalName() + " is not recognized.")
        );
    }

    public NodeUnsupportedWarning(Object node, String detail) {
        this(node, detail, null);
    }

    public NodeUnsupportedWarning(Object node) {
        this(node, null, null);
    }
}
