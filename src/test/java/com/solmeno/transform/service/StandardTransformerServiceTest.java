/*
 * Exercises StandardTransformerService and FileTransformerService end to end, mostly on the GON
 * resource /gon/basic-v1.gon. The tests check default GXML output, routing to PNG, copying between
 * identical types and the exceptions raised for pairs with no exporter or importer. They also
 * cover registration changes, plain-text export, batch logging and detection of types from file
 * names. Each test builds its own service, since register and unregister change the routes of that
 * instance only. convert runs one transform into memory and returns the output as a UTF-8 string.
 */
package com.solmeno.transform.service;

import com.solmeno.transform.FileTransformerService;
import com.solmeno.transform.StandardTransformerService;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.gon.GonExportTransformer;
import com.solmeno.transform.image.DefaultImageHandler;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.warnings.StandardWarningHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

class StandardTransformerServiceTest {

    /**
     * A GON document with an empty stage, enough for the batch test, where only the log output
     * matters.
     */
    private static final String EMPTY_GON = "{\"version\":\"1.3\",\"stage\":{\"objects\":[]}}";

    private static InputStream gon() {
        // Returns a fresh stream on each call, because a transform reads its input through to the
        // end.
        return StandardTransformerServiceTest.class.getResourceAsStream("/gon/basic-v1.gon");
    }

    private static String convert(StandardTransformerService service, InputStream in, MimeType from, MimeType to) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.transform(in, from, out, to);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void writesGxmlByDefault() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The three-argument transform names no target type; the output is recognised as GXML by
        // its <stage element.
        new StandardTransformerService().transform(gon(), MimeType.SOLMENO_JSON, out);
        String gxml = out.toString(StandardCharsets.UTF_8);
        assertTrue(gxml.contains("<stage"), gxml);
        assertTrue(gxml.contains("Hello GON"), gxml);
    }

    @Test
    void routesGonToPngThroughGxmlAndSvg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandardTransformerService().transform(gon(), MimeType.SOLMENO_JSON, out, MimeType.IMAGE_PNG);
        // ImageIO.read returns null for bytes it cannot decode, so the assertNotNull that follows
        // checks that real PNG data came out.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertNotNull(image);
        assertTrue(image.getWidth() > 0 && image.getHeight() > 0);
    }

    @Test
    void copiesSameTypeAndRejectsUnsupportedPairs() throws Exception {
        StandardTransformerService service = new StandardTransformerService();
        String text = "hello, plain bytes\n";
        // With the same source and target type, the bytes must come back unchanged.
        assertEquals(text, convert(service, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), MimeType.TEXT_PLAIN, MimeType.TEXT_PLAIN));

        ExportException noExporter = assertThrows(ExportException.class,
            () -> convert(service, gon(), MimeType.SOLMENO_JSON, MimeType.IMAGE_GIF));
        // The message names both MIME types of the missing route.
        assertEquals("Unsupported mime type conversion from application/solmeno+json to image/gif", noExporter.getMessage());
        // GIF has no importer as a source, so this failure is an ImportException rather than an
        // ExportException.
        assertThrows(ImportException.class, () -> convert(service, gon(), MimeType.IMAGE_GIF, MimeType.SOLMENO_JSON));
    }

    @Test
    void registerAndUnregisterChangeTypesAndRoutes() throws Exception {
        StandardTransformerService service = new StandardTransformerService();
        assertTrue(service.getRegisteredExportMimeTypes().contains(MimeType.TEXT_PLAIN));
        // Removes every export transformer for plain text from this service instance.
        service.unregister(MimeType.TEXT_PLAIN);
        assertFalse(service.getRegisteredExportMimeTypes().contains(MimeType.TEXT_PLAIN));
        // Once plain text is unregistered, GXML to plain text no longer has a route.
        assertThrows(ExportException.class, () -> convert(service, gon(), MimeType.SOLMENO_XML, MimeType.TEXT_PLAIN));

        // The cast holds only when the exporter registered for SOLMENO_JSON is a
        // GonExportTransformer.
        GonExportTransformer gonExporter = (GonExportTransformer) service.getExportTransformer(MimeType.SOLMENO_JSON);
        service.unregister(gonExporter);
        assertFalse(service.getRegisteredExportMimeTypes().contains(MimeType.SOLMENO_JSON));
        // the reserved GON type cannot be registered again
        service.register(gonExporter);
        assertFalse(service.getRegisteredExportMimeTypes().contains(MimeType.SOLMENO_JSON));
    }

    @Test
    void exportsPlainText() throws Exception {
        StandardTransformerService service = new StandardTransformerService();
        String text = convert(service, gon(), MimeType.SOLMENO_JSON, MimeType.TEXT_PLAIN);
        assertTrue(text.contains("Hello GON"), text);
        // the draw.io importer keeps labels as raw HTML
        String labels = convert(service, getClass().getResourceAsStream("/drawio/two-shapes-uncompressed.drawio"),
            MimeType.APPLICATION_DRAWIO, MimeType.TEXT_PLAIN);
        // Each label must be followed by a newline in the text export.
        assertTrue(labels.contains("Start\n") && labels.contains("End\n"), labels);
    }

    @Test
    void batchConversionFillsTheLogStream() throws Exception {
        // The batch log is written to the options' log stream and read back after transform
        // returns. The expected sentence is built from the diagram name, content type, content
        // type name and space name set below.
        TransformerOptions options = new TransformerOptions();
        options.setWarningHandler(new StandardWarningHandler());
        options.setImageHandler(DefaultImageHandler.getInstance());
        options.getBatchConverterData().setBatchConversion(true);
        options.getBatchConverterData().setDiagramName("D");
        options.getBatchConverterData().setContentType("page");
        options.getBatchConverterData().setContentTypeName("P");
        options.getBatchConverterData().setSpaceName("S");
        new StandardTransformerService().transform(new ByteArrayInputStream(EMPTY_GON.getBytes(StandardCharsets.UTF_8)),
            MimeType.SOLMENO_JSON, new ByteArrayOutputStream(), MimeType.SOLMENO_XML, options);
        String log = options.getLogStream().toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("Diagram \"D\" of page \"P\" in the space \"S\" converted successfully"), log);
    }

    @Test
    void fileServiceTakesTypesFromFileNames(@TempDir File dir) throws Exception {
        File gonFile = new File(dir, "in.gon");
        try (InputStream in = gon()) {
            Files.copy(in, gonFile.toPath());
        }
        FileTransformerService service = new FileTransformerService();
        File gxmlFile = new File(dir, "out.gxml");
        // The file extensions alone choose the types: .gon is read as GON and .gxml written as
        // GXML.
        service.transform(gonFile, gxmlFile);
        assertTrue(Files.readString(gxmlFile.toPath()).contains("Hello GON"));

        File svgFile = new File(dir, "out.svg");
        // The GXML just written then becomes the input, converted to SVG by its .svg extension.
        service.transform(gxmlFile, svgFile);
        assertTrue(Files.readString(svgFile.toPath()).contains("<svg"));

        // A missing input file surfaces as an ExportException, not as an ImportException.
        assertThrows(ExportException.class, () -> service.transform(new File(dir, "missing.gon"), new File(dir, "x.gxml")));
    }
}
