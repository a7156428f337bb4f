/*
 * Finds a shortest path, counted in edges, through a directed graph of arbitrary keys. link adds
 * vertices on demand and an edge from the first key to the second only. route runs a breadth-first
 * search from start, recording each vertex's predecessor, then walks those links back from the end
 * to build the path. Visited flags and predecessors are held in ThreadLocal fields, so each
 * thread's search keeps its own marks on the shared vertices.
 */
package com.solmeno.transform.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Router<T>
{
    private static final Logger logger = LoggerFactory.getLogger(Router.class);
    /**
     * Graph node that wraps one key, its outgoing edges and per-thread search state.
     */
    private class Vertex
    {
        T data;
        Set<Vertex> connectedVertices = new HashSet<Vertex>();
        private final ThreadLocal<Boolean> visited = new ThreadLocal<Boolean>()
        {
            @Override
            protected Boolean initialValue()
            {
                return Boolean.FALSE;
            }
        };
        private final ThreadLocal<Vertex> previousVertex = new ThreadLocal<Vertex>();

        private Vertex(T data)
        {
            this.data = data;
        }

        /**
         * Clears this thread's search marks; route calls it on every vertex before each search.
         */
        private void reset()
        {
            visited.set(Boolean.FALSE);
            previousVertex.set(null);
        }
    }

    private Map<T, Vertex> vertexLookup = new HashMap<T, Vertex>();

    public void clear()
    {
        vertexLookup.clear();
    }

    /**
     * Keys are matched through the HashMap, so equals and hashCode of T decide identity. Linking
     * the same pair twice adds one edge, since neighbors are held in a set.
     */
    public void link(T a, T b)
    {
        Vertex vertexA = vertexLookup.get(a);
        if (vertexA == null)
        {
            vertexA = new Vertex(a);
            vertexLookup.put(a, vertexA);
        }

        Vertex vertexB = vertexLookup.get(b);
        if (vertexB == null)
        {
            vertexB = new Vertex(b);
            vertexLookup.put(b, vertexB);
        }

        vertexA.connectedVertices.add(vertexB);
    }

    /**
     * Returns null when either key was never linked or when the end is unreachable. Returns a
     * single-element list when start and end are the same key.
     */
    public List<T> route(T start, T end)
    {
        Vertex startVertex;
        startVertex = vertexLookup.get(start);
        if (startVertex == null) return null;

        Vertex endVertex;
        endVertex = vertexLookup.get(end);
        if (endVertex == null) return null;

        for (Vertex vertex : vertexLookup.values())
        {
            vertex.reset();
        }

        if (startVertex == endVertex)
        {
            List<T> result = new ArrayList<T>();
            result.add(startVertex.data);
            return result;
        }

        Queue<Vertex> vertexQueue = new LinkedList<Vertex>();
        vertexQueue.add(startVertex);
        // Marking start before the loop stops cycles from re-queuing it. Its predecessor stays
        // null, which ends the walk back below.
        startVertex.visited.set(Boolean.TRUE);
        while (!vertexQueue.isEmpty())
        {
            Vertex current = vertexQueue.remove();
            if (current == endVertex)
            {
                List<T> result = new ArrayList<T>();
                Vertex vertex = current;
                // Follows predecessors from end back to start, then reverses the list. Example:
                // links A→B, B→C and A→C make route(A, C) return [A, C], since C is reached from A
                // in one step.
                while (vertex != null)
                {
                    result.add(vertex.data);
                    vertex = vertex.previousVertex.get();
                }
                Collections.reverse(result);
                return result;
            }
            for (Vertex vertex : current.connectedVertices)
            {
                // A vertex is marked when first queued, so its predecessor is fixed by the
                // earliest, and therefore shortest, path. Among paths of equal length, the choice
                // follows the HashSet's iteration order.
                if (!vertex.visited.get())
                {
                    vertex.visited.set(true);
                    vertex.previousVertex.set(current);
                    vertexQueue.offer(vertex);
                }
            }
        }
        return null;
    }
}
