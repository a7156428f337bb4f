/*
 * Central conversion service between diagram formats identified by mime type. It keeps three
 * registries: direct transformers keyed by an input/output pair, importers that read a format into
 * a Diagram, and exporters that write a Diagram out, plus a router whose edges mirror every direct
 * pair and every importer/exporter combination. transform uses a single direct step, a byte copy
 * or an import-export step where one exists, and otherwise walks a router path hop by hop through
 * in-memory buffers. The constructor registers the built-in formats and then locks the GXML, GON
 * and HTML map mime types against replacement.
 */
package com.solmeno.transform;

import com.solmeno.transform.batchConverter.BatchConverterContext;
import com.solmeno.transform.batchConverter.BatchConverterData;
import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.drawio.importer.DrawIoImporter;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.gon.GonExportTransformer;
import com.solmeno.transform.gon.GonImportTransformer;
import com.solmeno.transform.gon.GonTransformer;
import com.solmeno.transform.gon.v1.GonDirectTransformer;
import com.solmeno.transform.gxml.GxmlExportTransformer;
import com.solmeno.transform.gxml.GxmlImportTransformer;
import com.solmeno.transform.gxml.GxmlTransformer;
import com.solmeno.transform.gxml.v2.GxmlDirectTransformerV2;
import com.solmeno.transform.html.HtmlMapExportTransformer;
import com.solmeno.transform.image.DefaultImageHandler;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.importer.ImportTransformer;
import com.solmeno.transform.importer.ImportVersionException;
import com.solmeno.transform.lucidchart.importer.LucidchartImporter;
import com.solmeno.transform.mermaid.importer.MermaidImportTransformer;
import com.solmeno.transform.svg.GxmlSvgDirectTransformer;
import com.solmeno.transform.svg.SvgImageDirectTransformer;
import com.solmeno.transform.text.TextExportTransformer;
import com.solmeno.transform.tools.Router;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.utils.BatchMessageSummaryFormat;
import com.solmeno.transform.warnings.StandardWarningHandler;
import com.solmeno.transform.warnings.WarningHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardTransformerService implements TransformerService {

    private static final Logger logger = LoggerFactory.getLogger(StandardTransformerService.class);

    /**
     * Receives the progress and report lines written around each batch diagram conversion in
     * transform.
     */
    private BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    /**
     * Map key pairing an input and an output mime type; equals and hashCode compare both fields
     * null-safely, so a key built from two mime types finds the transformer registered for the
     * same pair.
     */
    private static class DirectMimeType {
        MimeType input;
        MimeType output;

        DirectMimeType(DirectTransformer directTransformer) {
            this.input = directTransformer.getInputMimeType();
            this.output = directTransformer.getOutputMimeType();
        }

        DirectMimeType(MimeType input, MimeType output) {
            this.input = input;
            this.output = output;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            }
            if(o == null || getClass() != o.getClass()) {
                return false;
            }

            DirectMimeType that = (DirectMimeType)o;

            if(input != null ? ! input.equals(that.input) : that.input != null) {
                return false;
            }
            if(output != null ? ! output.equals(that.output) : that.output != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = input != null ? input.hashCode() : 0;
            result = 31 * result + (output != null ? output.hashCode() : 0);
            return result;
        }

        public String toString() {
            return input.getContentType() + " -> " + output.getContentType();
        }
    }

    /**
     * Linked maps keep registration order, so linkMimeTypes re-adds router edges in the order they
     * were first added.
     */
    private final Map<DirectMimeType, DirectTransformer> directTransformers = new LinkedHashMap<DirectMimeType, DirectTransformer>();
    private final Map<MimeType, ImportTransformer>       importTransformers = new LinkedHashMap<MimeType, ImportTransformer>();
    private final Map<MimeType, ExportTransformer>       exportTransformers = new LinkedHashMap<MimeType, ExportTransformer>();
    /**
     * Mime types whose importer or exporter cannot be replaced through register(Transformer);
     * filled only after the built-in ones are registered in the constructor.
     */
    private final Set<MimeType>                          reservedMimeTypes = new HashSet<MimeType>();

    /**
     * Its mime type is the target of the three-argument transform; set to the GXML exporter in the
     * constructor.
     */
    private ExportTransformer defaultExportTransformer;
    /**
     * Graph of mime-type edges used to find multi-step paths when no single transformer covers a
     * conversion; each register call adds edges and each unregister rebuilds it.
     */
    private Router<MimeType> mimeTypeRouter = new Router<MimeType>();
    private ImageHandler      defaultImageHandler = DefaultImageHandler.getInstance();

    public StandardTransformerService() {
        defaultExportTransformer = new GxmlExportTransformer();
        register(defaultExportTransformer);

        register(new GonDirectTransformer());

        register(new GxmlImportTransformer());
        register(new GonImportTransformer());
        register(new GonExportTransformer());
        register(new GxmlDirectTransformerV2());
        register(new DrawIoImporter());
        register(new LucidchartImporter());
        register(new MermaidImportTransformer());

        register(new GxmlSvgDirectTransformer());
        register(new SvgImageDirectTransformer(MimeType.IMAGE_PNG));
        register(new SvgImageDirectTransformer(MimeType.IMAGE_JPEG));

        register(new HtmlMapExportTransformer());

        // Reserving only at this point lets the registrations above go through; after this,
        // register(Transformer) refuses any transformer for these three mime types with a warning.
        reservedMimeTypes.add(GxmlTransformer.MIME_TYPE);
        reservedMimeTypes.add(GonTransformer.MIME_TYPE);
        reservedMimeTypes.add(HtmlMapExportTransformer.MIME_TYPE);

        register(new TextExportTransformer());
    }

    public void setDefaultImageHandler(ImageHandler imageHandler) {
        defaultImageHandler = imageHandler;
    }

    /**
     * A later direct transformer for the same input/output pair silently replaces the earlier one;
     * reserved mime types are not checked here.
     */
    public void register(DirectTransformer transformer) {
        DirectMimeType mimeType = new DirectMimeType(transformer);

        logger.info("Registering a direct transformer={} {}", transformer.getClass().getName(), mimeType.toString());

        directTransformers.put(mimeType, transformer);
        mimeTypeRouter.link(transformer.getInputMimeType(), transformer.getOutputMimeType());
    }

    /**
     * Register a new transformer.
     *
     * @param transformer  The new Transformer.
     */
    public void register(Transformer transformer)
    {
        // A reserved mime type makes this a logged no-op rather than an exception.
        if (reservedMimeTypes.contains(transformer.getMimeType())) {
            logger.warn("Cannot override the transformer for the mimetype " + transformer.getMimeType());
            return;
        }
        // An object that is both an importer and an exporter is registered only as an importer.
        if (transformer instanceof ImportTransformer) {
            registerImporter((ImportTransformer) transformer);
        }
        else if(transformer instanceof ExportTransformer) {
            registerExporter((ExportTransformer) transformer);
        }
        else {
            throw new IllegalArgumentException("The transformer is not a recognized class: " + transformer.getClass().getName());
        }
    }

    /**
     * Removes a transformer from the mimetype registration.
     *
     * @param transformer  The transformer to remove.
     */
    @Override
    public void unregister(Transformer transformer)
    {
        // Removal is by identity: if another transformer has since replaced this one for the mime
        // type, the replacement stays registered.
        if (importTransformers.get(transformer.getMimeType()) == transformer) {
            importTransformers.remove(transformer.getMimeType());
        }
        if (exportTransformers.get(transformer.getMimeType()) == transformer) {
            exportTransformers.remove(transformer.getMimeType());
        }
        // The router is rebuilt from scratch so that edges through the removed transformer
        // disappear.
        linkMimeTypes();
    }

    @Override
    public void unregister(MimeType mimeType)
    {
        // Direct transformers are untouched, so a direct conversion from or to this mime type
        // keeps working.
        importTransformers.remove(mimeType);
        exportTransformers.remove(mimeType);
        linkMimeTypes();
    }

    /**
     * This method does the linking of the mimetypes.
     */
    private void linkMimeTypes()
    {
        // Full rebuild: one edge per direct transformer plus one edge for every importer/exporter
        // pair, e.g. 3 importers and 4 exporters give 12 import/export edges.
        mimeTypeRouter.clear();

        for(DirectTransformer directTransformer : directTransformers.values()) {
            mimeTypeRouter.link(directTransformer.getInputMimeType(), directTransformer.getOutputMimeType());
        }

        for (Transformer importTransformer : importTransformers.values()) {
            for (Transformer exportTransformer : exportTransformers.values()) {
                mimeTypeRouter.link(importTransformer.getMimeType(), exportTransformer.getMimeType());
            }
        }
    }

    private void registerImporter(ImportTransformer importTransformer)
    {
        logger.info("Registering an import transformer={} {}", importTransformer.getClass().getName(), importTransformer.getMimeType().getContentType());
        // A duplicate mime type replaces the earlier importer after a warning; router edges stay
        // the same since they depend only on mime types.
        if (importTransformers.containsKey(importTransformer.getMimeType())) {
            ImportTransformer previousImportTransformer = importTransformers.get(importTransformer.getMimeType());
            logger.warn("Replacing previously registered transformer={}", previousImportTransformer.getClass().getName());
        }
        importTransformers.put(importTransformer.getMimeType(), importTransformer);
        // Linking to every existing exporter here, and to every existing importer in
        // registerExporter, keeps the full importer-by-exporter edge set whatever order they
        // register in.
        for (Transformer exportTransformer : exportTransformers.values()) {
            mimeTypeRouter.link(importTransformer.getMimeType(), exportTransformer.getMimeType());
        }
    }

    private void registerExporter(ExportTransformer exportTransformer)
    {
        logger.info("Registering an export transformer={} {}", exportTransformer.getClass().getName(), exportTransformer.getMimeType().getContentType());
        if (exportTransformers.containsKey(exportTransformer.getMimeType())) {
            ExportTransformer previousExportTransformer = exportTransformers.get(exportTransformer.getMimeType());
            logger.warn("Replacing previously registered transformer={}", previousExportTransformer.getClass().getName());
        }
        exportTransformers.put(exportTransformer.getMimeType(), exportTransformer);
        for (Transformer importTransformer : importTransformers.values()) {
            mimeTypeRouter.link(importTransformer.getMimeType(), exportTransformer.getMimeType());
        }
    }

    public void transform(InputStream input, MimeType inputMimeType, OutputStream output)
        throws ImportException, ImportVersionException, ExportException
    {
        // Targets the default export format, which the constructor sets to the GXML exporter's
        // mime type.
        transform(input, inputMimeType, output, defaultExportTransformer.getMimeType());
    }

    public void transform(InputStream input, MimeType inputMimeType, OutputStream output, MimeType outputMimeType)
        throws ImportException, ImportVersionException, ExportException
    {
        // Each call builds fresh options through the overridable factories; by default each call
        // gets a new StandardWarningHandler.
        TransformerOptions options = createOptions();
        options.setWarningHandler(createWarningHandler());
        options.setImageHandler(defaultImageHandler);
        transform(input, inputMimeType, output, outputMimeType, options);
    }

    /**
     * Performs one hop of a route: a direct transformer for the exact pair, otherwise import into
     * a Diagram and export. Unlike the public transform it does no custom routing, no same-type
     * copy and no batch logging, and a missing importer is reported before a missing exporter.
     */
    private void transformInternal(InputStream input, MimeType inputMimeType, OutputStream output, MimeType outputMimeType, TransformerOptions options)
        throws ImportException, ImportVersionException, ExportException
    {
        DirectTransformer directTransformer = directTransformers.get(new DirectMimeType(inputMimeType, outputMimeType));
        if (directTransformer != null)
        {
            directTransformer.transform(input, output, options);
        }
        else
        {
            ImportTransformer importTransformer = importTransformers.get(inputMimeType);
            ExportTransformer exportTransformer = exportTransformers.get(outputMimeType);
            if (importTransformer == null) {
                throw new ImportException("The import transformer for the mimetype " + inputMimeType.getContentType() + " does not exist.");
            }
            if (exportTransformer == null) {
                throw new ExportException("The export transformer for the mimetype " + outputMimeType.getContentType() + " does not exist.");
            }
            Diagram diagram = importTransformer.importDiagram(input, options);
            exportTransformer.exportDiagram(diagram, output, options);
        }
    }

    /**
     * Returns true only when it has fully handled the conversion itself; the only case handled is
     * Visio to Solmeno JSON.
     */
    private boolean customTransform(InputStream input, MimeType inputMimeType, OutputStream output, MimeType outputMimeType, TransformerOptions options) throws ImportException, ImportVersionException, ExportException {
    
        try {
            boolean result = false;
            // The three-entry path runs one buffered hop from Visio to Solmeno XML, then a final
            // hop from XML to JSON into the real output.
            if (inputMimeType.equals(MimeType.get("application/vnd.ms-visio")) &&
                (outputMimeType.equals(MimeType.SOLMENO_JSON)))
            {
                // Visio to Solmeno JSON always goes through Solmeno XML rather than any route the
                // router would choose.
                transformByRoute(Arrays.asList(MimeType.get("application/vnd.ms-visio"), MimeType.SOLMENO_XML, MimeType.SOLMENO_JSON), input, output, options);
                result = true;
            }
            return result;
        } catch (RuntimeException e) {
            throw new ImportException("Custom transform ran into an exception", e);
        }
    }

    public void transform(InputStream input, MimeType inputMimeType, OutputStream output, MimeType outputMimeType, TransformerOptions options)
        throws ImportException, ImportVersionException, ExportException
    {
        // Caller-built options start with no image handler, so the service default is filled in; a
        // handler the caller set is kept.
        if (options.getImageHandler() == null) {
            options.setImageHandler(defaultImageHandler);
        }
        if (customTransform(input, inputMimeType, output, outputMimeType, options)) {
            return;
        }
        // Strategies are tried in a fixed order: custom route, direct transformer, byte copy for
        // identical types, import and export through a Diagram, then a multi-step route. A direct
        // transformer registered for a pair with equal input and output therefore wins over the
        // plain copy.
        DirectTransformer directTransformer = directTransformers.get(new DirectMimeType(inputMimeType, outputMimeType));
        if(directTransformer != null) {
            logger.debug("Transforming by a direct transformer.");
            logger.debug("MimeType 0: " + inputMimeType.getContentType());
            logger.debug("MimeType 1: " + outputMimeType.getContentType());
            directTransformer.transform(input, output, options);
        }
        else if(inputMimeType.equals(outputMimeType)) {
            logger.debug("Transforming by copying input to output (same mime types).");
            logger.debug("MimeType 0: {}", inputMimeType.getContentType());
            try {
                // Bytes are copied unchanged; both streams are left open for the caller.
                IOUtils.copy(input, output);
            } catch (IOException e) {
                throw new ExportException(e);
            }
        }
        else if(importTransformers.containsKey(inputMimeType) && exportTransformers.containsKey(outputMimeType)) {
            logger.debug("Transforming by creating an intermediate Diagram.");
            logger.debug("MimeType 0: {}", inputMimeType.getContentType());
            logger.debug("MimeType 1: {}", outputMimeType.getContentType());
            ImportTransformer importTransformer = importTransformers.get(inputMimeType);
            ExportTransformer exportTransformer = exportTransformers.get(outputMimeType);

            BatchConverterData batchConverterData = options.getBatchConverterData();
            BatchConverterContext.setBatchConverterData(batchConverterData.isBatchConversion());

            // In batch mode the same converting line goes to both the conversion log and the
            // report, and a converted line follows once export finishes.
            if (batchConverterData.isBatchConversion()) {
                batchConverterLogHandler.addConversionMessage(BatchMessageSummaryFormat.DIAGRAM_CONVERTING.format(batchConverterData.getDiagramName(), batchConverterData.getContentType(), batchConverterData.getContentTypeName(), batchConverterData.getSpaceName()));
                batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.DIAGRAM_CONVERTING.format(batchConverterData.getDiagramName(), batchConverterData.getContentType(), batchConverterData.getContentTypeName(), batchConverterData.getSpaceName()));
            }

            Diagram diagram = importTransformer.importDiagram(input, options);
            exportTransformer.exportDiagram(diagram, output, options);

            if (batchConverterData.isBatchConversion()) {
                batchConverterLogHandler.addConversionMessage(BatchMessageSummaryFormat.DIAGRAM_CONVERTED.format(batchConverterData.getDiagramName(), batchConverterData.getContentType(), batchConverterData.getContentTypeName(), batchConverterData.getSpaceName()));
                batchConverterLogHandler.addReportMessage(BatchMessageSummaryFormat.DIAGRAM_CONVERTED.format(batchConverterData.getDiagramName(), batchConverterData.getContentType(), batchConverterData.getContentTypeName(), batchConverterData.getSpaceName()));

                // Stores the collected conversion messages in the options' log stream.
                options.getAllConversionMessages();
                // Each shape-count entry becomes a report line of the form "label : count",
                // followed by a blank line separating this diagram from the next.
                for (Map.Entry<BatchMessageSummaryFormat, Integer> entry : batchConverterLogHandler.getCountOfShapes().entrySet()) {
                    batchConverterLogHandler.addReportMessage(entry.getKey().format() + " : " + entry.getValue());
                }
                batchConverterLogHandler.addReportMessage(System.lineSeparator());

                //To reset the count of shapes for next diagram
                batchConverterLogHandler.resetShapeCount();
            }
        }
        else {
            // The router is asked for a chain of mime types; transformByRoute treats the first
            // entry as the input type and the last as the output type.
            List<MimeType> mimeTypePath = mimeTypeRouter.route(inputMimeType, outputMimeType);
            if (mimeTypePath == null) {
                // With an importer registered for the input, the failure is reported as an export
                // problem, otherwise as an import problem.
                if (importTransformers.containsKey(inputMimeType)) {
                    throw new ExportException(
                        "Unsupported mime type conversion from " + inputMimeType.getContentType() +
                            " to " + outputMimeType.getContentType());
                }
                else {
                    throw new ImportException(
                        "Unsupported mime type conversion from " + inputMimeType.getContentType() +
                            " to " + outputMimeType.getContentType());
                }
            }
            transformByRoute(mimeTypePath, input, output, options);
        }
    }

    /**
     * For a path [A, B, C, D] the loop runs hops A to B and B to C into in-memory buffers, each
     * buffer becoming the next input, and the last hop C to D writes to the caller's stream. The
     * path needs at least two entries; with exactly two the loop is skipped. Every intermediate
     * result is held whole in memory.
     */
    private void transformByRoute(List<MimeType> mimeTypePath, InputStream input, OutputStream output, TransformerOptions options) throws ImportException, ImportVersionException, ExportException {
        logger.debug("Transforming by creating using multiple transformers.");
        for(int i = 0; i < mimeTypePath.size(); i++) {
            logger.debug("MimeType {}: {}", i, mimeTypePath.get(i).getContentType());
        }
        for(int i = 0; i < mimeTypePath.size() - 2; i++) {
            ByteArrayOutputStream tempOutputStream = new ByteArrayOutputStream();
            transformInternal(input, mimeTypePath.get(i), tempOutputStream, mimeTypePath.get(i + 1), options);
            input = new ByteArrayInputStream(tempOutputStream.toByteArray());
        }
        transformInternal(input, mimeTypePath.get(mimeTypePath.size() - 2), output, mimeTypePath.get(mimeTypePath.size() - 1), options);
    }

    public Transformer getImportTransformer(MimeType mimeType) {
        return importTransformers.get(mimeType);
    }

    public Transformer getExportTransformer(MimeType mimeType) {
        return exportTransformers.get(mimeType);
    }

    /**
     * Returns the map's live key set, so it reflects later registrations and removals.
     */
    public Set<MimeType> getRegisteredImportMimeTypes() {
        return importTransformers.keySet();
    }

    public Set<MimeType> getRegisteredExportMimeTypes() {
        return exportTransformers.keySet();
    }
    
    /**
     * Overridable factory for the options built by the four-argument transform.
     */
    protected TransformerOptions createOptions(){
        return new TransformerOptions();
    }

    /**
     * Overridable factory for the warning handler attached to those options.
     */
    protected WarningHandler createWarningHandler() {
        return new StandardWarningHandler();
    }

}
