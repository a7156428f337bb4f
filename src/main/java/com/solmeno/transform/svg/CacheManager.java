package com.solmeno.transform.svg;

/**
 * A cache that can be handed to FlashShapeSVGBuilder.setCacheManager.
 */
public interface CacheManager {
}
