/*
 * Imports a JSON diagram by reading the whole input once and pulling out its top-level version
 * field. It then hands a fresh stream over the same bytes to the importer that the
 * VersionImporterManager returns for that version. The supported range it reports is the
 * manager's, built from the single v1 importer registered in the constructor.
 */
package com.solmeno.transform.gon;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporterManager;
import com.solmeno.transform.jaxb.MarshalUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class GonImportTransformer extends GonTransformer implements ImportTransformer {

    private final VersionImporterManager<Object> versionImporterManager;

    public GonImportTransformer() {
        versionImporterManager = new VersionImporterManager<Object>();

        // register the v1 importer
        versionImporterManager.register(new com.solmeno.transform.gon.v1.GonImportTransformer());
    }

    @Override
    public Version getMinimumSupportedVersion() {
        return versionImporterManager.getMinimumSupportedVersion();
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return versionImporterManager.getMaximumSupportedVersion();
    }

    @Override
    public Diagram importDiagram(InputStream in, TransformerOptions options) throws ImportException, ImportVersionException {
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            in = MarshalUtils.toUTF8(in);

            // The input is buffered into bytes because it is read twice: once here to find the
            // version, and again by the chosen importer.
            byte[] importedBytes = IOUtils.toByteArray(in);
            Map<String, Object> jsonObjects = objectMapper.readValue(importedBytes, new TypeReference<Map<String, Object>>() { });

            // A version value that is not a string throws ClassCastException, which the generic
            // catch below wraps in ImportException.
            String versionString = (String) jsonObjects.get("version");
            NumericVersion version = NumericVersion.create(versionString);

            return versionImporterManager.getVersionImporter(version).importDiagram(new ByteArrayInputStream(importedBytes), options);
        } catch(ImportVersionException e) {
            throw e;
        } catch(Exception e) {
            throw new ImportException(e);
        }
    }

}
