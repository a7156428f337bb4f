/*
 * Checked exception for a failed connection; it can carry the scene node involved, and getNode
 * returns null when it was built without one.
 */
package com.solmeno.transform.tools;

import com.solmeno.transform.diagram.scene.Node;

public class InvalidConnectionException extends Exception {

    private final Node node;

    public InvalidConnectionException(String message, Node node) {
        super(message);
        this.node = node;
    }

    public InvalidConnectionException(String message) {
        super(message);
        this.node = null;
    }

    public Node getNode() {
        return this.node;
    }
}
