/*
 * Per-call settings passed through each transformer: a warning handler that is never null, an
 * image handler that stays null until set, a free-form property map, allowed URL protocols, a log
 * stream and batch conversion data. The copy constructor gives the copy its own property map but
 * shares the handlers, protocol array, log stream and batch data with the original, so changes to
 * those shared objects show through both.
 */
package com.solmeno.transform;

import com.solmeno.transform.batchConverter.BatchConverterData;
import com.solmeno.transform.batchConverter.BatchConverterLogHandler;
import com.solmeno.transform.image.ImageHandler;
import com.solmeno.transform.warnings.NullWarningHandler;
import com.solmeno.transform.warnings.WarningHandler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * These are global and per-transformer options. Some
 * options are generic and can be used by all
 * transformers.
 *
 */
public class TransformerOptions
{

    private WarningHandler  warningHandler = NullWarningHandler.getInstance();
    /**
     * Null means unset; StandardTransformerService substitutes its default image handler before
     * converting.
     */
    private ImageHandler    imageHandler   = null;
    private Map<String, Object> properties = new HashMap<String, Object>();

    private String[]          allowedUrlProtocols = null;

    private ByteArrayOutputStream logStream = new ByteArrayOutputStream();

    /**
     * StandardTransformerService reads this without a null check during import/export conversions,
     * so it should stay non-null.
     */
    private BatchConverterData batchConverterData = new BatchConverterData();

    private BatchConverterLogHandler batchConverterLogHandler = BatchConverterLogHandler.getInstance();

    public TransformerOptions() {
        // Default protocol allow-list; setAllowedUrlProtocols replaces the whole array, and
        // calling it with no arguments leaves an empty list.
        allowedUrlProtocols = new String [] {
                "http",
                "https",
                "mailto",
                "file",
                "ftp",
                "notes"
        };
    }

    public TransformerOptions(TransformerOptions options) {
        this.warningHandler = options.warningHandler;
        this.imageHandler = options.imageHandler;
        this.properties.putAll(options.properties);
        this.allowedUrlProtocols = options.allowedUrlProtocols;
        this.logStream = options.logStream;
        this.batchConverterData = options.batchConverterData;
    }

    public WarningHandler getWarningHandler() {
        return warningHandler;
    }

    public void setWarningHandler(WarningHandler warningHandler) {
        if(warningHandler != null) {
            this.warningHandler = warningHandler;
        }
        else {
            this.warningHandler = NullWarningHandler.getInstance();
        }
    }

    public ImageHandler getImageHandler() {
        return imageHandler;
    }

    public void setImageHandler(ImageHandler imageHandler) {
        this.imageHandler = imageHandler;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public void setAllowedUrlProtocols(String... allowedUrlProtocols) {
        this.allowedUrlProtocols = allowedUrlProtocols;
    }

    public String[] getAllowedUrlProtocols() {
        return allowedUrlProtocols;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * Returns defaultValue when the key is absent or mapped to null; otherwise casts to
     * defaultValue's runtime class, so a stored Integer with default 0 comes back as that Integer
     * while a stored String throws ClassCastException. defaultValue must be non-null when the key
     * is present.
     */
    @SuppressWarnings("unchecked")
    public <T> T getProperty(String key, T defaultValue) {
        Object property = properties.get(key);
        if (property != null) {
            return (T)defaultValue.getClass().cast(property);
        }
        else {
            return defaultValue;
        }
    }

    public ByteArrayOutputStream getLogStream() {
        return logStream;
    }

    public void setLogStream(ByteArrayOutputStream logStream) {
        this.logStream = logStream;
    }

    public BatchConverterData getBatchConverterData() { return batchConverterData;
    }

    public void setBatchConverterData(BatchConverterData batchConverterData) {
        this.batchConverterData = batchConverterData;
    }

    /**
     * Replaces the current log stream with the handler's collected conversion messages;
     * getAllReportMessages does the same with report messages, so whichever ran last owns the log
     * stream.
     */
    public ByteArrayOutputStream getAllConversionMessages() {
        ByteArrayOutputStream data = batchConverterLogHandler.getAllConversionMessages();
        setLogStream(data);
        return data;
    }

    public ByteArrayOutputStream getAllReportMessages() {
        ByteArrayOutputStream data = batchConverterLogHandler.getAllReportMessages();
        setLogStream(data);
        return data;
    }
}
