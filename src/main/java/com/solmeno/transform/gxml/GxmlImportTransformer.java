/*
 * Imports a gxml document into a Diagram. The input goes through a UTF-8 conversion and is parsed
 * to a DOM, and the root "version" attribute becomes a Version. The DOM is then handed to the
 * importer registered for that version. Only the V2 importer is registered, so the supported range
 * reported here comes from the manager and overrides the wide MIN/MAX range of the base class.
 */
package com.solmeno.transform.gxml;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.gxml.v2.GxmlImportTransformerV2;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.importer.VersionImporterManager;
import com.solmeno.transform.jaxb.MarshalUtils;
import com.solmeno.transform.util.xml.DOMUtil;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GxmlImportTransformer extends GxmlTransformer implements ImportTransformer {

    /**
     * Holds the version-specific importers, which take a DOM Node. It is filled once, in the
     * constructor.
     */
    private VersionImporterManager<Node> versionImporterManager = new VersionImporterManager<Node>();

    private static final Logger logger = LoggerFactory.getLogger(GxmlImportTransformer.class);

    public GxmlImportTransformer() {
        super();
        versionImporterManager.register(new GxmlImportTransformerV2());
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
    public Diagram importDiagram(InputStream inputStream, TransformerOptions options) throws ImportException, ImportVersionException {

        try {

            inputStream = MarshalUtils.toUTF8(inputStream);

            DocumentBuilder documentBuilder = DOMUtil.getDocumentBuilder();

            Document doc = documentBuilder.parse(inputStream);

            // A DOM Element returns an empty string for an absent attribute, so a missing or empty
            // version is read as "1.0".
            String gxmlVerionAttribute = doc.getDocumentElement().getAttribute("version");
            if (gxmlVerionAttribute == null || gxmlVerionAttribute.equals("")) {
                gxmlVerionAttribute = "1.0";
            }

            return versionImporterManager.getVersionImporter(createVersion(gxmlVerionAttribute))
                    .importDiagram(doc, options);

        }
        catch (ImportVersionException ex) {
            // A version failure is rethrown unchanged so callers can tell it apart from parse and
            // other failures, which are wrapped in ImportException. This catch has to stay ahead
            // of the general Exception catch.
            throw ex;
        }
        catch (Exception ex) {
            throw new ImportException(ex);
        }
    }

    /**
     * Any RuntimeException from parsing the attribute text becomes an ImportVersionException
     * carrying VersionConstants.UNKNOWN. That way a malformed version reaches the caller as a
     * version problem and not as a general import failure.
     */
    private Version createVersion(String gxmlVerionAttribute) throws ImportVersionException {
        try {
            return NumericVersion.create(gxmlVerionAttribute);
        }
        catch (RuntimeException ex) {
            throw new ImportVersionException(VersionConstants.UNKNOWN);
        }
    }

}
