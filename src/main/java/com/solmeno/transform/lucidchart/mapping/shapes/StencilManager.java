package com.solmeno.transform.lucidchart.mapping.shapes;

import java.util.HashMap;

public class StencilManager {
    private static final HashMap<String, String> stencilMap = new HashMap<>();
    private static final int STENCIL_COUNT = 6120;

    /**
     * Get the ids of all the stencils contained in the stencil library
     * 
     * @return an array of all the stencil ids
     */
    public static String[] getStencilIds() {
        // The array is a fresh snapshot; its order follows HashMap iteration and is not stable
        // between runs.
        return stencilMap.keySet().toArray(new String[0]);
    }

    /**
     * Check if the the stencil library has a stencil for this id
     * 
     * @param id Id of the stencil being checked
     * @return True if the stencil library has a stencil for this id, otherwise false
     */
    public static boolean hasStencilTemplate(String id) {
        return stencilMap.containsKey(id);
    }

    /**
     * Get the svg stencil for this id
     * 
     * @param id Id of the svg stencil being fetched
     * @return The svg stencil for this id, null if no stencil exists with this id
     */
    public static String getStencilTemplate(String id) {
        // An unknown id returns null. HashMap accepts a null key, so a null id also returns null.
        return stencilMap.get(id);
    }

}
