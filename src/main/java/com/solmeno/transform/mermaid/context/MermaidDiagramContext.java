/*
 * Keeps a per-thread node order counter that starts at 0 and only moves up, so conversions on
 * different threads number their nodes independently.
 */
package com.solmeno.transform.mermaid.context;

public class MermaidDiagramContext {

    private static ThreadLocal<Integer> nodeOrder = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };


    public static Integer getNodeOrder() {
        return nodeOrder.get();
    }

    /**
     * Increments before returning, so the first call on a thread gives 1.
     */
    public static Integer getNextNodeOrder() {
        nodeOrder.set(nodeOrder.get() + 1);
        return nodeOrder.get();
    }

}
