package com.solmeno.transform.warnings;

import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.warnings.types.ExceptionRecoveryWarning;
import com.solmeno.transform.warnings.types.Warning;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records warnings like its parent and also logs each one as it arrives: error level for
 * ExceptionRecoveryWarning, warn level for the rest.
 */
public class WarningLogger extends StandardWarningHandler {

    private final Logger logger;

    /**
     * Constructs a new element that implements WarningHandler,
     * and will write warnings to the given logger as they occur.
     * <p>
     * {@link ExceptionRecoveryWarning}s will be written using error
     * instead of warn log.
     *
     * @param logger The logger that will out warnings.
     */
    public WarningLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Constructs a new element that implements WarningHandler,
     * and will write warnings to the logger that corresponds
     * to this class as they occur.
     * <p>
     * {@link ExceptionRecoveryWarning}s will be written using error
     * instead of warn log.
     */
    public WarningLogger() {
        logger = LoggerFactory.getLogger(getClass());
    }

    public String nodeToString(Node element) {
        // Example: "a.b.Shape@1f" with a null id gives "Shape - Unique Id: 1f - User Id: N/A".
        // Without a dot, the toString text is kept whole.
        String str = element.toString();
        int i = str.lastIndexOf(".");
        String id = (element.getId() != null) ? element.getId() : "N/A";
        if (i != -1) str = str.substring(i + 1).replace("@", " - Unique Id: ");
        return str + " - User Id: " + id;
    }

    @Override
    public void warn(Warning warning) {
        // Stored first. The log line then starts with the current node when one is set.
        super.warn(warning);
        Node currentNode = getCurrentNode();
        if (currentNode == null) {
            if (warning instanceof ExceptionRecoveryWarning) {
                logger.error(warning.getMessage(), warning.getCause());
            } else {
                logger.warn(warning.getMessage(), warning.getCause());
            }
        } else if (warning instanceof ExceptionRecoveryWarning) {
            logger.error(nodeToString(currentNode) + " - " + warning.getMessage(), warning.getCause());
        } else {
            logger.warn(nodeToString(currentNode) + " - " + warning.getMessage(), warning.getCause());
        }
    }
}
