package com.solmeno.transform.exporter;

import com.solmeno.transform.NumericVersion;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses an exporter either by the requested export version or, with none requested, the default
 * exporter.
 */
public class VersionExportManager  {

    public static final String OPTION_EXPORT_VERSION = "export.version";

    private List<ExportTransformer> exporters = new ArrayList<ExportTransformer>();

    private ExportTransformer defaultExporter;

    private Version minVersion = VersionConstants.MIN;
    
    private Version maxVersion = VersionConstants.MAX;
    
    public void setDefaultExporter(ExportTransformer defaultExporter) {
        this.defaultExporter = defaultExporter;
    }

    public ExportTransformer getExporter(Version version) {
        // Exporters are tried in registration order, and the first whose range covers the version
        // is used.
        for(ExportTransformer et : exporters) {
            // Both bounds are inclusive: skip only if the minimum is above the version or the
            // maximum is below it.
            if(et.getMinimumSupportedVersion().compareTo(version) == 1) {
                continue;
            } else if(et.getMaximumSupportedVersion().compareTo(version) == -1) {
                continue;
            }
            else
            {
                return et;
            }
        }        
        // Reached when no registered exporter covers the version. The message reads
        // defaultExporter, so it must be set before any lookup.
        throw new RuntimeException("The version " + version.getStringValue() + " does not have an exporter for the mimetype " + defaultExporter.getMimeType());
    }
    
    public ExportTransformer getExporter(TransformerOptions options) {
        
        // The option may hold a version string or a Version. When it is absent, the default
        // exporter is returned with no range check.
        Object version = options.getProperty(OPTION_EXPORT_VERSION);

        if(version != null) {
            Version requestedVersion;

            if(version instanceof String) {
                //parse the string into a version
               requestedVersion = NumericVersion.create((String)version);
            } else if(version instanceof Version) {
                requestedVersion = ((Version)version);
            } else {
                throw new RuntimeException("The version " + version.toString() + " cannot be parsed.");
            }

            ExportTransformer exporter = getExporter(requestedVersion);
            return exporter;
        }

        return defaultExporter;
    }
    
    /**
     * Register an exporting process to handle a specific version.
     */
    public void register(ExportTransformer verExporterImpl) {
        exporters.add(verExporterImpl);

        // minVersion is taken from the first registered exporter and then only moves down, so it
        // ends as the smallest minimum among registered exporters.
        if(exporters.size() == 1 || minVersion.compareTo(verExporterImpl.getMinimumSupportedVersion()) == 1) {
            minVersion = verExporterImpl.getMinimumSupportedVersion();
        }

        // maxVersion is taken from the first registered exporter and then only moves up, so it
        // ends as the largest maximum among registered exporters.
        if(exporters.size() == 1 || maxVersion.compareTo(verExporterImpl.getMaximumSupportedVersion()) == -1) {
            maxVersion = verExporterImpl.getMaximumSupportedVersion();
        }
    }
    
    public Version getMinimumSupportedVersion() {
        return minVersion;
    }
    
    public Version getMaximumSupportedVersion() {
        return maxVersion;
    }
    
    /**
     * Returns the list itself, so changes to it affect later lookups.
     */
    public List<ExportTransformer> getVersionExporters() {
        return exporters;
    }
}
