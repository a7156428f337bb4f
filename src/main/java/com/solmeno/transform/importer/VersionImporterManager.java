/*
 * Keeps the registered importers for one source type and picks the first whose declared version
 * range contains a requested version. It also tracks the overall range that all registered
 * importers cover.
 */
package com.solmeno.transform.importer;

import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;

import java.util.ArrayList;
import java.util.List;

public class VersionImporterManager<T> {

	private List<VersionImporter<T>> versionImporters = new ArrayList<>();

	private Version minVersion = VersionConstants.MIN;
	private Version maxVersion = VersionConstants.MAX;

	/**
	 * Both bounds are inclusive: an importer matches when its minimum is not above the version and
	 * its maximum is not below it. Registration order decides between overlapping ranges, and no
	 * match throws ImportVersionException.
	 */
	public VersionImporter<T> getVersionImporter(Version diagramSchemaVersion) throws ImportVersionException {

		for (VersionImporter<T> versionImporter : versionImporters) {
			if (
				versionImporter.getMinimumSupportedVersion().compareTo(diagramSchemaVersion) != 1 &&
				versionImporter.getMaximumSupportedVersion().compareTo(diagramSchemaVersion) != -1
			) {
				return versionImporter;
			}
		}
		throw new ImportVersionException(diagramSchemaVersion);
	}

	public void register(VersionImporter<T> versionImporter) {
		versionImporters.add(versionImporter);
		// The first registration replaces the MIN and MAX starting values outright, and later ones
		// only widen the range. For example, registering ranges 2–4 and then 1–3 gives 1–4.
		if (versionImporters.size() == 1 || minVersion.compareTo(versionImporter.getMinimumSupportedVersion()) == 1) {// first importer, or minVersion > importer.getVersion
			minVersion = versionImporter.getMinimumSupportedVersion();
		}
		if (versionImporters.size() == 1 || maxVersion.compareTo(versionImporter.getMaximumSupportedVersion()) == -1) {// first importer, or maxVersion < importer.getVersion
			maxVersion = versionImporter.getMaximumSupportedVersion();
		}
	}

	public Version getMinimumSupportedVersion() {
		return minVersion;
	}

	public Version getMaximumSupportedVersion() {
		return maxVersion;
	}

	public List<VersionImporter<T>> getVersionImporters() {
		return versionImporters;
	}
}
