package com.solmeno.transform.batchConverter;

import com.solmeno.transform.utils.BatchMessageSummaryFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single shared instance, created lazily by getInstance.
 */
public class BatchConverterLogHandler {
    private static BatchConverterLogHandler instance;
    /**
     * Static, so all threads add to the same lists. BatchConverterContext only decides whether a
     * thread's messages are kept.
     */
    private static Map<SummaryType, List<String>> messages = new ConcurrentHashMap<>();
    private Map<BatchMessageSummaryFormat, Integer> countOfShapes = new ConcurrentHashMap<>();
    public enum SummaryType {
        REPORTSUMMARY("reportSummary"),
        CONVERSIONSUMMARY("conversionSummary");

        private final String summaryType;

        SummaryType(final String summaryType) {
            this.summaryType = summaryType;
        }
    }
    private BatchConverterLogHandler() {
    }

    public static synchronized BatchConverterLogHandler getInstance() {
        if (instance == null) {
            // if instance is null, initialize
            instance = new BatchConverterLogHandler();
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    // This method should be used to get all the conversionReport messages as a BAOS.
    public ByteArrayOutputStream getAllConversionMessages() {
        // Null rather than an empty stream when no conversion message was added since the last
        // clearMessages.
        final List<String> messages = instance.getMessages(BatchConverterLogHandler.SummaryType.CONVERSIONSUMMARY);
        final ByteArrayOutputStream baos = messages != null ? getByteArrayOutputStream(messages) : null;
        return baos;
    }

    // This method should be used to get all the SummaryReport messages as a BAOS.
    public ByteArrayOutputStream getAllReportMessages() {
        // Null when no report message was added since the last clearMessages.
        final List<String> messages = instance.getMessages(BatchConverterLogHandler.SummaryType.REPORTSUMMARY);
        final ByteArrayOutputStream  baos = messages != null ? getByteArrayOutputStream(messages) : null;
        return baos;
    }

    private ByteArrayOutputStream getByteArrayOutputStream(final List<String> messages) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (final String message : messages) {
            try {
                baos.write(message.getBytes(StandardCharsets.UTF_8)); // Write the message as bytes (UTF-8 encoding) to the stream
                // Every message, the last one included, is followed by the platform line
                // separator.
                baos.write(System.lineSeparator().getBytes(StandardCharsets.UTF_8)); // Write a newline to separate each message
            } catch (IOException e) {
                // write(byte[]) declares IOException through OutputStream, but
                // ByteArrayOutputStream does not raise it.
                throw new RuntimeException(e);
            }
        }
        return baos;
    }

    // This method should be used to get specific type of bulk conversion messages
    public List<String> getMessages(SummaryType summaryType) {
        // Returns the stored list itself, so changes made by the caller change the summary.
        return messages.containsKey(summaryType) ? messages.get(summaryType) : null;
    }

    // This method should be used to add new message for conversionReport
    public void addConversionMessage(String message) {
        final Boolean isBatchConverterData = BatchConverterContext.getBatchConverterData();
        // Messages from threads whose batch flag is false are dropped.
        if(isBatchConverterData) {
            messages.computeIfAbsent(BatchConverterLogHandler.SummaryType.CONVERSIONSUMMARY, value -> new CopyOnWriteArrayList<>()).add(message);
        }
    }

    // This method should be used to add new message for reportSummary
    public void addReportMessage(String message) {
        final Boolean isBatchConverterData = BatchConverterContext.getBatchConverterData();
        if(isBatchConverterData) {
            final LocalDateTime currentDateTime = LocalDateTime.now();
            // Month/day/year and 12-hour time with an AM/PM marker, taken from the local clock.
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a");
            final String formattedDateTime = currentDateTime.format(formatter);

            final String messageWithTimestamp = "[" + formattedDateTime + "] " + message;
            messages.computeIfAbsent(BatchConverterLogHandler.SummaryType.REPORTSUMMARY, value -> new CopyOnWriteArrayList<>()).add(messageWithTimestamp);
        }
    }

    // This method resets the map
    public void clearMessages() {
        // Drops both summary types. Shape counts are reset separately by resetShapeCount.
        messages.clear();
    }

    // This method resets the shapeCount
    public void resetShapeCount() {
        countOfShapes.clear();
    }

    // This method should be used to get the count of the shapes
    public Map<BatchMessageSummaryFormat, Integer> getCountOfShapes() {
        // Returns the live map, not a copy.
        return countOfShapes;
    }

    // This method should be used to increment the count of the shapes
    public void updateCountOfShapes(final BatchMessageSummaryFormat key) {
        final Boolean isBatchConverterData = BatchConverterContext.getBatchConverterData();
        if(isBatchConverterData) {
            // merge stores 1 for a missing key and adds 1 otherwise, so the first call stores 1
            // and the second stores 2.
            countOfShapes.merge(key, 1, Integer::sum);
        }
    }
}
