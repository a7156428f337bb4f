/*
 * Declares a named set of graphic types that can be listed by index, mapped from a shape name,
 * instantiated by type, and attached to a LibraryManager that indexes it by name.
 */
package com.solmeno.transform.diagram.library;

import com.solmeno.transform.diagram.graphic.Graphic;

public interface Library {
    public int getGraphicCount();

    public String getTypeAt(int index);

    public String getType(String shape);

    public Graphic createGraphic(String type);

    public boolean hasGraphic(String type);

    public String getName();

    public void reload();

    public void setManager(LibraryManager manager);
}
