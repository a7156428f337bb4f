/*
 * Reads a Lucidchart JSON export, loads the default mxGraph stylesheet from the classpath, and
 * pulls the mxGraphModel out of an mxfile XML document. The JSON is accepted only if it has at
 * least one of four top-level keys. The stylesheet is read whole as text and decoded with mxCodec.
 * An mxfile's single diagram either holds the model inline or carries it as Base64, raw-deflated,
 * URI-escaped text. The class keeps no state, so its methods can be called in any order.
 */
package com.solmeno.transform.lucidchart.mxgraph;

import com.solmeno.transform.lucidchart.XmlUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.mxgraph.io.mxCodec;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxStylesheet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GraphLoader {

  /**
   * Parses the given input stream as JSON and checks that it is a Lucidchart file.
   *
   * @param inputStream the file (as a stream) to load
   * @return the (not yet interpreted) JSON document
   * @throws ParserConfigurationException if a configuration-error occurs
   * @throws SAXException in case of any XML-related errors
   * @throws IOException in case of any I/O errors
   */
  public JsonObject load(final InputStream inputStream)
          throws ParserConfigurationException, SAXException, IOException {

    // The reader is not closed here, so the caller's stream stays open after loading.
    final JsonReader jsonReader =
            new JsonReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    // Gson's getAsJsonObject throws IllegalStateException when the top-level value is an array or
    // primitive, before any key check runs.
    final JsonObject json = JsonParser.parseReader(jsonReader).getAsJsonObject();

    // some weak checks that make sure this is actually a Lucid file
    boolean isLucidFile = false;
    // One matching key is enough, so a JSON object whose only key is "thumbs" passes.
    isLucidFile = isLucidFile || json.has("svgThumbs");
    isLucidFile = isLucidFile || json.has("state");
    isLucidFile = isLucidFile || json.has("document");
    isLucidFile = isLucidFile || json.has("thumbs");
    if (!isLucidFile) {
      // This is unchecked and is not among the declared exceptions, so callers catching only those
      // will not see it.
      throw new RuntimeException("Not a Lucidchart-file.");
    }

    return json;
  }

  /**
   * The result comes from decoding the resource's root element with mxCodec and casting it to
   * mxStylesheet.
   */
  protected static mxStylesheet loadDefaultStylesheet() throws IOException {
    // getResourceAsStream returns null when the resource is not on the classpath.
    try (InputStream is =
            Thread.currentThread()
                    .getContextClassLoader()
                    .getResourceAsStream("mxStylesheets/default.xml")) {
      try (Scanner sc = new Scanner(is)) {
        // "\A" matches only at the start of input, so the next token is the entire resource; an
        // empty resource gives "".
        sc.useDelimiter("\\A");
        final String xml = sc.hasNext() ? sc.next() : "";
        final Document doc = mxXmlUtils.parseXml(xml);
        final mxCodec codec = new mxCodec(doc);
        return (mxStylesheet) codec.decode(doc.getDocumentElement());
      }
    }
  }

  /**
   * Returns a document whose root is the mxGraphModel element, taken either inline or from the
   * diagram's encoded text.
   */
  private static Document buildMxGraphModelDocument(final InputStream inputStream)
          throws ParserConfigurationException, SAXException, IOException {
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // These settings turn off external entities and external DTD loading, and any DOCTYPE
    // declaration becomes a parse error.
    factory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
    factory.setExpandEntityReferences(false);
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    final DocumentBuilder builder = factory.newDocumentBuilder();

    final Document inputDoc = builder.parse(inputStream);
    // Normalizing merges adjacent text nodes, so getTextContent below returns the encoded data as
    // one string.
    inputDoc.getDocumentElement().normalize();

    final Element rootElement = inputDoc.getDocumentElement();
    final String rootElementName = rootElement.getNodeName();
    if (!"mxfile".equals(rootElementName)) throw new RuntimeException("Unexpected root element name");

    // getElementsByTagName searches all descendants, so a nested diagram element also counts
    // towards the exactly-one check.
    final NodeList diagramElements = rootElement.getElementsByTagName("diagram");
    if (diagramElements.getLength() != 1)
      throw new RuntimeException("Expected diagram as only child of root element");

    final Element diagramElement = (Element) diagramElements.item(0);
    final NodeList mxGraphModelElements = diagramElement.getElementsByTagName("mxGraphModel");
    if (mxGraphModelElements.getLength() > 0) {
      final Document resultDoc = builder.newDocument();
      // The deep clone still belongs to inputDoc, and adoptNode moves it to resultDoc; without
      // that, appendChild would throw WRONG_DOCUMENT_ERR.
      final Node element = mxGraphModelElements.item(0).cloneNode(true);
      resultDoc.adoptNode(element);
      resultDoc.appendChild(element);
      return resultDoc;
    }

    // the diagram content is base64-encoded, raw-deflated and URI-encoded
    final String encodedData = diagramElement.getTextContent();
    try {
      // The basic Base64 decoder rejects line breaks and other whitespace with
      // IllegalArgumentException, which the catch below wraps.
      final byte[] compressedData = Base64.getDecoder().decode(encodedData);

      final byte[] buffer = new byte[1024 * 4];
      final StringBuffer escapedStringBuffer = new StringBuffer();

      // Inflater(true) expects raw deflate data with no zlib header or checksum.
      try (InflaterInputStream iis =
              new InflaterInputStream(
                      new ByteArrayInputStream(compressedData), new Inflater(true))) {
        // Reading goes in 4 KiB chunks until available() reports 0, which InflaterInputStream does
        // once the end of the compressed data is reached.
        while (iis.available() != 0) {
          int len = iis.read(buffer, 0, buffer.length);
          if (len <= 0) break;

          escapedStringBuffer.append(new String(buffer, 0, len));
        }
      }

      // The inflated text is URI-escaped XML, so it is unescaped before parsing.
      final String documentString = decodeURIComponent(escapedStringBuffer.toString());
      return XmlUtils.stringToDocument(documentString);
    } catch (Exception ex) {
      // Bad Base64, corrupt deflate data and malformed XML all surface as one unchecked exception.
      throw new RuntimeException(ex);
    }
  }

  private static String decodeURIComponent(final String input)
          throws UnsupportedEncodingException {
    // URLDecoder turns '+' into a space, so literal pluses are escaped first; for example
    // "a+b%20c" becomes "a%2Bb%20c" and then decodes to "a+b c".
    return URLDecoder.decode(input.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
  }
}
