/*
 * Declares lookups for a skin's symbol definition document, a named asset of a skin, and the
 * metadata of one symbol sublibrary.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.svg.symbol.SymbolMetaData;

import org.w3c.dom.Document;

public interface SVGSymbolDAO {

    public Document getSymbolDefinition(String skinId);
    
    public Document getAsset(String skinId, String assetName);

    public SymbolMetaData getSymbolsMetaData(String libraryId, String subLibraryId);

}
