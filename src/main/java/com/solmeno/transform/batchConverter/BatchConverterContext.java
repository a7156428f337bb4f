package com.solmeno.transform.batchConverter;

/**
 * Holds a per-thread batch flag. A thread that never set it reads false.
 */
public class BatchConverterContext {

    // Per-thread flag marking whether a batch conversion is running
    private static final ThreadLocal<Boolean> batchDataThreadLocal
            = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    // Set the data in the context
    public static void setBatchConverterData(final boolean data) {
        batchDataThreadLocal.set(data);
    }

    // Get the data from the context
    public static boolean getBatchConverterData() {
        return batchDataThreadLocal.get();
    }

    // Clear the context after processing
    public static void clear() {
        // remove() resets this thread to the initial false. Otherwise pooled threads keep the last
        // value for their next task.
        batchDataThreadLocal.remove();
    }
}
