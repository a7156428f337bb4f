/*
 * Serves skin documents from the classpath and cuts symbol metadata out of a library's
 * SymbolsMetaData.xml by plain string search. Skin definitions and assets resolve to /resources/
 * plus the dotted package turned into a path, and DOMUtil parses them into a Document. Metadata
 * lookups nest: getSymbolMetaData calls getSymbolsMetaData, which reads the whole library text
 * through getSymbolLibraryMetaData and keeps one sublibrary. Nothing is cached, so every lookup
 * rereads the resource.
 */
package com.solmeno.transform.svg;

import com.solmeno.transform.svg.symbol.SymbolMetaData;
import com.solmeno.transform.util.xml.DOMUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SVGSymbolDAOResource implements SVGSymbolDAO {

    private static final Logger logger = LoggerFactory.getLogger(SVGSymbolDAOResource.class);

    private static final String SYMBOLS_METADATA_FILENAME = "SymbolsMetaData.xml";
    private static final String SYMBOL_END_TAG = "</symbol>";
    private static final String SUBLIBRARY_END_TAG = "</sublibrary>";


    private static final String ROOT = "/resources/";

    @Override
    public Document getSymbolDefinition(String skinId) {
        return getDocument(skinId, "skin-definition.xml");
    }

    @Override
    public Document getAsset(String skinId, String assetName) {
        return getDocument(skinId, assetName);
    }
    
    /**
     * A missing resource raises SVGException naming packageName.name instead of returning null.
     */
    public Document getDocument(String packageName, String name) {
        InputStream is = getResource(packageName, name);
        if (is != null) {
            return DOMUtil.toDocument(is);
        }
        throw new SVGException("No resource found " + packageName + "." + name);
    }

    public InputStream getResource(String packageName, String name) {
        // Package a.b with name skin-definition.xml resolves to
        // /resources/a/b/skin-definition.xml; the leading slash makes the classpath lookup
        // absolute.
        String location = ROOT + packageName.replace('.', '/') + "/" + name;
        return this.getClass().getResourceAsStream(location);
    }

    public SymbolMetaData getSymbolLibraryMetaData(String libraryId) {
        logger.debug("loading symbol library: " + libraryId);
        StringBuilder libraryxml = new StringBuilder();

        String spec = "classloader:///resources/symbols";

        InputStream is;
        try {
            if(spec.startsWith("classloader://")){  // paths are from the resources directory.
                // Stripping the prefix leaves /resources/symbols, so library x.y is read from
                // /resources/symbols/x/y/SymbolsMetaData.xml.
                String path = spec.substring("classloader://".length()) + "/" + getPathFromKey(libraryId) + "/" + SYMBOLS_METADATA_FILENAME;
                logger.debug("path to load file from classpath: {}",path);
                URL resUrl = this.getClass().getResource(path);
                logger.debug("Resource URL: {}", resUrl);
                is = this.getClass().getResourceAsStream(path);
            } else {
                URL url = new URL(spec + "/" + getPathFromKey(libraryId) + "/" + SYMBOLS_METADATA_FILENAME);
                logger.debug("url object:" + url);
                is = url.openStream();
            }

            // Lines are joined without separators. A missing resource leaves is null, which fails
            // here and surfaces as a RuntimeException from the catch below.
            BufferedReader in = new BufferedReader(new InputStreamReader(is));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                libraryxml.append(inputLine);
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        SymbolMetaData bean = new SymbolMetaData();
        bean.setMetaData(libraryxml.toString());
        return bean;
    }

    @Override
    public SymbolMetaData getSymbolsMetaData(String libraryId, String subLibraryId) {
        SymbolMetaData bean = this.getSymbolLibraryMetaData(libraryId);

        // The closing quote stops prefix matches, so a search for bas does not find sublibrary
        // basic. The id attribute must appear in double quotes directly after the tag name.
        String xmlFragment = "<sublibrary id=\"" + subLibraryId + "\"";

        int startIndex = bean.getMetaData().indexOf(xmlFragment);
        if(startIndex == -1) {
            logger.error("Unable to find sublibrary fragment");
            return null;
        }

        // cut out the distance between the beginning of the xmlFragment and the end of the sublibrary
        String chunk = this.getSymbolLibraryMetaData(libraryId).getMetaData().substring(startIndex);
        // The chunk comes from a second read of the library; the index from the first read still
        // fits because both reads load the same resource. The chunk ends just past the first
        // closing sublibrary tag after the start.
        int endIndex = chunk.indexOf(SUBLIBRARY_END_TAG) + SUBLIBRARY_END_TAG.length();

        // The cut sublibrary is wrapped in a library element so the result forms one rooted
        // fragment.
        StringBuilder libraryXML = new StringBuilder("<library>");
        libraryXML.append(chunk.substring(0, endIndex));
        libraryXML.append("</library>");

        bean = new SymbolMetaData();
        bean.setMetaData(libraryXML.toString());
        return bean;
    }

    /**
     * Returns null when either the sublibrary or the symbol is missing. Otherwise it returns the
     * bare symbol element up to its first closing symbol tag, with no wrapper.
     */
    public SymbolMetaData getSymbolMetaData(String libraryId, String subLibraryId, String symbolId) {
        SymbolMetaData symbolMetaData = this.getSymbolsMetaData(libraryId, subLibraryId);
        if (symbolMetaData == null) {
            return null;
        }

        String xmlFragment = "<symbol id=\"" + symbolId + "\"";

        int startIndex = symbolMetaData.getMetaData().indexOf(xmlFragment);
        if(startIndex == -1) {
            logger.error("Unable to find symbol fragment");
            return null;
        }

        // cut out the distance between the beginning of the xmlFragment and the end of the symbol
        String chunk = symbolMetaData.getMetaData().substring(startIndex);
        int endIndex = chunk.indexOf(SYMBOL_END_TAG) + SYMBOL_END_TAG.length();

        SymbolMetaData smd = new SymbolMetaData();
        smd.setMetaData(chunk.substring(0,endIndex));
        return smd;
    }

    private String getPathFromKey(String key){
        return key.replace('.','/');

    }


}
