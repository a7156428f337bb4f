/*
 * Attaches a PathNotFoundException as the cause of a warning carrying the caller's message.
 */
package com.solmeno.transform.warnings.types;

import com.solmeno.transform.diagram.library.PathNotFoundException;

public class PathNotFoundWarning extends Warning {
    public PathNotFoundWarning(String message, PathNotFoundException e) {
        super(message, e);
    }
}
