package com.solmeno.transform.mermaid.utils;

import com.solmeno.transform.diagram.scene.Node;

/**
 * Utility class for logging
 *
 */
public class LogUtils {
    /**
     * returns a message related to an element
     * @param msg the actual log message
     * @param node an object related to the message (optional)
     * @return a string with the message and its related element
     */
    public static String createLog(String msg, Node node) {
        String format = "nodeID: %s => %s";
        if (node != null) {
            // For node id n1 and msg "saved" this gives "nodeID: n1 => saved". Without a node the
            // message is returned unchanged.
            return String.format(format, node.getId(), msg);
        }
        return msg;
    }
}
