/*
 * Exports a diagram as plain text by walking its nodes recursively and writing the string form of
 * each TextGraphic found on a graphic node, followed by a newline. A text stored as raw HTML is
 * first converted into a TextGraphic, and warnings from that step go to the options' warning
 * handler. Any IOException surfaces as ExportException.
 */
package com.solmeno.transform.text;

import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.diagram.Diagram;
import com.solmeno.transform.diagram.graphic.TextGraphic;
import com.solmeno.transform.diagram.scene.GraphicNode;
import com.solmeno.transform.diagram.scene.Node;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.exporter.ExportTransformer;
import com.solmeno.transform.tools.HtmlTextConverter;
import com.solmeno.transform.util.mime.MimeType;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the text of the diagram's text graphics as UTF-8 plain text, one line per graphic (its
 * paragraphs on lines of their own), in node order, depth first. Empty texts are skipped.
 */
public class TextExportTransformer implements ExportTransformer
{
    public static final MimeType MIME_TYPE = MimeType.TEXT_PLAIN;

    @Override
    public void exportDiagram(Diagram diagram, OutputStream output, TransformerOptions options) throws ExportException {
        try {
            // The writer is flushed but not closed, so the caller's stream stays open; without the
            // flush, buffered characters would be lost.
            Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
            writeText(writer, diagram.getNodes(), options);
            writer.flush();
        }
        catch (IOException e) {
            throw new ExportException(e);
        }
    }

    private void writeText(Writer writer, List<Node> nodes, TransformerOptions options) throws IOException {
        for(Node node : nodes) {
            // Other node and graphic types write nothing themselves but are still descended into
            // below.
            if(node instanceof GraphicNode && ((GraphicNode) node).getGraphic() instanceof TextGraphic) {
                TextGraphic textGraphic = (TextGraphic) ((GraphicNode) node).getGraphic();
                // A text kept as raw HTML (TextGraphic.fromHtml) has no paragraphs until the HTML is read.
                String text = (textGraphic.hasRawHtml() ? HtmlTextConverter.createTextGraphic(textGraphic.getRawHtml(), options.getWarningHandler()) : textGraphic).toString();
                if(!text.isEmpty()) {
                    writer.write(text);
                    writer.write("\n");
                }
            }
            // Every node's children follow the node's own text, which gives a depth-first,
            // parent-first order.
            writeText(writer, node.getChildren(), options);
        }
    }

    @Override
    public Version getMinimumSupportedVersion() {
        // Accepts every version between the shared minimum and maximum constants.
        return VersionConstants.MIN;
    }

    @Override
    public Version getMaximumSupportedVersion() {
        return VersionConstants.MAX;
    }

    @Override
    public MimeType getMimeType() {
        return MIME_TYPE;
    }
}
