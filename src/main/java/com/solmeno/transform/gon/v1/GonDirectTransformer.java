package com.solmeno.transform.gon.v1;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solmeno.transform.DirectTransformer;
import com.solmeno.transform.TransformerOptions;
import com.solmeno.transform.exporter.ExportException;
import com.solmeno.transform.importer.ImportException;
import com.solmeno.transform.jaxb.MarshalUtils;
import com.solmeno.transform.tools.HtmlTextConverter;
import com.solmeno.transform.util.mime.MimeType;
import com.solmeno.transform.utils.Sanitizer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Reads GON and writes it back sanitised: javascript: urls become about:blank and the html of
 * every text is cleaned with the options' allowed url protocols. The document is handled as a
 * plain JSON tree, so everything else, keys the Java model does not know included, is kept.
 * Implements only DirectTransformer, so that StandardTransformerService.register stays unambiguous.
 */
public class GonDirectTransformer implements DirectTransformer {

    public static final MimeType INPUT_MIME_TYPE = MimeType.SOLMENO_JSON;
    public static final MimeType OUTPUT_MIME_TYPE = MimeType.SOLMENO_JSON;

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    @Override
    public MimeType getInputMimeType() {
        return INPUT_MIME_TYPE;
    }

    @Override
    public MimeType getOutputMimeType() {
        return OUTPUT_MIME_TYPE;
    }

    @Override
    public void transform(InputStream in, OutputStream out, TransformerOptions options) throws ImportException, ExportException {
        Map<String, Object> document;
        try {
            document = mapper.readValue(MarshalUtils.toUTF8(in), new TypeReference<Map<String, Object>>() { });
        } catch (Exception e) {
            throw new ImportException("Could not read the gon document", e);
        }

        Sanitizer.sanitizeGonUrls(document);
        sanitizeTexts(document, options);

        try {
            mapper.writeValue(out, document);
            out.flush();
        } catch (Exception e) {
            throw new ExportException("Could not store the gon document", e);
        }
    }

    /**
     * Walks the tree and cleans the html of every "Text" geometry in place, wherever it sits
     * (stage objects, children, the pages of a 2.0 document). A failure on one text is reported,
     * that text's html is emptied, and the rest are still cleaned.
     */
    private void sanitizeTexts(Object object, TransformerOptions options) {
        if (object instanceof Map) {
            for (Map.Entry<?, Object> entry : ((Map<?, Object>) object).entrySet()) {
                Object value = entry.getValue();
                if ("Text".equals(entry.getKey()) && value instanceof Map) {
                    Map<String, Object> text = (Map<String, Object>) value;
                    if (text.get("html") instanceof String) {
                        try {
                            text.put("html", HtmlTextConverter.sanitizeHtmlString((String) text.get("html"),
                                    options.getWarningHandler(), options.getAllowedUrlProtocols()));
                        } catch (RuntimeException e) {
                            text.put("html", "");
                            options.getWarningHandler().handleException(e);
                        }
                    }
                } else {
                    sanitizeTexts(value, options);
                }
            }
        } else if (object instanceof List) {
            for (Object element : (List<?>) object) {
                sanitizeTexts(element, options);
            }
        }
    }
}
