/*
 * Registry of embedded graphics that reuses an entry when the MIME type and data match, and gives
 * new entries sequential string ids from a counter. The resources list and the id map are kept in
 * step through addResourceDirectly. lookupId maps each document resource id to the registry id it
 * was stored under.
 */
package com.solmeno.transform.diagram;

import com.solmeno.transform.TransformUtils;
import com.solmeno.transform.gxml.document.v2.EmbeddedResource;
import com.solmeno.transform.util.mime.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;

@Data
public class EmbeddedResources {
  /**
   * Next id to hand out; it is raised past any numeric id that is kept as given.
   */
  private Integer index = 0;
  private List<EmbeddedGraphic> resources = new ArrayList<>();
  private final Map<String, EmbeddedGraphic> resourceMap = new HashMap<>(); //id to resource
  private final Map<String, String> lookupId = new HashMap<>(); //documentId --> embeddedResourceId

  public EmbeddedGraphic addResource(MimeType mimeType, String data, BoundingBox boundingBox) {
    EmbeddedGraphic graphic = new EmbeddedGraphic();
    graphic.setBoundingBox(boundingBox);
    graphic.setData(data);
    graphic.setMimeType(mimeType);
    graphic.setId(index.toString());
    // Linear scan: an existing match is returned, the new graphic is dropped and index does not
    // advance.
    for (EmbeddedGraphic g : resources) {
      if (g.getMimeType().equals(mimeType) && g.getData().equals(data)) {
        return g;
      }
    }
    addResourceDirectly(graphic);
    index++;
    return graphic;
  }

  public EmbeddedGraphic addResource(EmbeddedResource resource) {
    if (resource == null || resource.getMimeType() == null
      || resource.getData() == null
      || resource.getId() == null) {
      return null;
    }
    String data = resource.getData();
    // Data that passes the base64 check is decoded to text; other data is kept as given. Either
    // way the entry is typed as SVG, whatever the resource's own MIME type.
    if (Base64.isBase64(resource.getData().getBytes())) {
      data = new String(Base64.decodeBase64(resource.getData().getBytes()));
    }
    EmbeddedGraphic graphic = addResource(MimeType.get(MimeType.IMAGE_SVG.getContentType()), data, new BoundingBox());
    // The returned graphic may be an earlier duplicate, so the document id is mapped to that
    // graphic's id.
    this.lookupId.put(resource.getId(), graphic.getId());
    return graphic;
  }

  public EmbeddedGraphic addResourceAndPreserveId(EmbeddedResource resource) {
    if (resource == null || resource.getMimeType() == null
      || resource.getData() == null
      || resource.getId() == null) {
      return null;
    }
    // Ids that are not integers return null and store nothing. This path skips the duplicate
    // check.
    if (TransformUtils.isInteger(resource.getId())) {
      EmbeddedGraphic graphic = new EmbeddedGraphic();
      graphic.setId(resource.getId());
      graphic.setMimeType(MimeType.get(MimeType.IMAGE_SVG.getContentType()));
      String data = resource.getData();
      if (Base64.isArrayByteBase64(resource.getData().getBytes())) {
        data = new String(Base64.decodeBase64(resource.getData().getBytes()));
      }
      graphic.setData(data);
      graphic.setBoundingBox(new BoundingBox());
      this.lookupId.put(resource.getId(), resource.getId());

      Integer id = Integer.parseInt(resource.getId());
      // Example: id "7" while index is 3 sets index to 8, so later generated ids cannot collide
      // with it.
      if (id >= index) {
        setIndex(id + 1);
      }

      addResourceDirectly(graphic);
      return graphic;
    }
    return null;
  }

  public String lookupId(String id) {
    return lookupId.get(id);
  }

  public void addResourceDirectly(EmbeddedGraphic graphic) {
    resources.add(graphic);
    resourceMap.put(graphic.getId(), graphic);
  }

  public EmbeddedGraphic getResource(String id) {
    return resourceMap.get(id);
  }
}
