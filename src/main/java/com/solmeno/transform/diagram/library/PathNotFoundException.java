/*
 * Signals that a lookup path such as library name then type could not be resolved. It keeps the
 * path segments and the index of the segment that was missing. Each constructor builds a readable
 * message from those values.
 */
package com.solmeno.transform.diagram.library;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PathNotFoundException extends Exception {
    private final List<String> searchPath;
    private final int missingIndex;

    /**
     * For example, ["a","b"] with index 1 gives "Could not find the mapping for the index 1 in the
     * path [a] > [b]".
     */
    public PathNotFoundException(List<String> searchPath, int missingIndex) {
        super("Could not find the mapping for the index " + missingIndex + " in the path [" + StringUtils.join(searchPath.toArray(), "] > [") + "]");
        this.searchPath = searchPath;
        this.missingIndex = missingIndex;
    }

    /**
     * A null path appears as empty text in the message but is still stored as a null segment.
     */
    public PathNotFoundException(String path) {
        super("Could not find the mapping for [" + ((path != null) ? path : "") + "] in the path [" + ((path != null) ? path : "") + "]");
        this.searchPath = new ArrayList<String>();
        this.missingIndex = 0;

        searchPath.add(path);
    }


    /**
     * The message names path1 when missingIndex is 0 and path2 otherwise. For example, ("basic",
     * "box", 1) gives "Could not find the mapping for [box] in the path [basic] > [box]".
     */
    public PathNotFoundException(String path1, String path2, int missingIndex) {
        super("Could not find the mapping for [" + ((missingIndex == 0) ? path1 : path2) + "] in the path [" + path1 + "] > [" + path2 + "]");
        this.searchPath = new ArrayList<String>();
        this.missingIndex = missingIndex;

        searchPath.add(path1);
        searchPath.add(path2);
    }

    public List<String> getSearchPath() {
        return searchPath;
    }

    public int getMissingIndex() {
        return missingIndex;
    }
}
