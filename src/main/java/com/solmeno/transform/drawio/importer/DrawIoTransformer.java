/*
 * Base transformer for draw.io files: it supplies the MIME type, the full version range from
 * VersionConstants, and the shared loadGraph step used by both importer classes.
 */
package com.solmeno.transform.drawio.importer;

import com.solmeno.transform.Transformer;
import com.solmeno.transform.Version;
import com.solmeno.transform.VersionConstants;
import com.solmeno.transform.drawio.mxgraph.GraphLoader;
import com.solmeno.transform.drawio.mxgraph.mxPage;
import com.solmeno.transform.util.mime.MimeType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DrawIoTransformer implements Transformer {

  /**
   * Describes the format with a display name, a MIME type string and three file extensions:
   * drawio, mxfile and xml.
   */
  public static final MimeType MIME_TYPE = MimeType.create(
          "draw.io Diagram",
          "application/x-drawio.diagram",
          new String[]{
                  "drawio",
                  "mxfile",
                  "xml"
          }
  );

  public Version getMinimumSupportedVersion() {
    return VersionConstants.MIN;
  }

  public Version getMaximumSupportedVersion() {
    return VersionConstants.MAX;
  }

  public MimeType getMimeType() {
    return MIME_TYPE;
  }


  /**
   * A new GraphLoader is created on every call, so no parsing state carries over between imports.
   * StackOverflowError is declared explicitly, and both importers catch it.
   */
  protected List<mxPage> loadGraph(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException, StackOverflowError {
    GraphLoader loader = new GraphLoader();
    return loader.load(inputStream);
  }
}
