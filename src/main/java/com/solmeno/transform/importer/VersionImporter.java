/*
 * Contract for importers that turn a source of type T into a Diagram, each declaring the version
 * range VersionImporterManager matches against.
 */
package com.solmeno.transform.importer;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.diagram.Diagram;

public interface VersionImporter<T> extends ImportTransformer {
	public Diagram importDiagram(T source, TransformerOptions options) throws ImportException;

	@Override
	public Version getMinimumSupportedVersion();

	@Override
	public Version getMaximumSupportedVersion();
}
