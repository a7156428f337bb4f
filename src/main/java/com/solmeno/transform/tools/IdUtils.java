/*
 * Supplies identifiers: either a fresh random UUID string, or the given id unless it is null,
 * empty or whitespace only.
 */
package com.solmeno.transform.tools;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class IdUtils {
	
	public static String getNewUUID() {
		return UUID.randomUUID().toString();
	}
	
	public static String getIdOrNewUUID(String id) {
		return (StringUtils.isBlank(id) ? getNewUUID() : id);
	}
}
